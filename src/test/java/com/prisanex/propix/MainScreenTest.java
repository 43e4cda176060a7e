/*
 * Exercises MainActivity and the screens reached from it: the tab titles, ad loading against the
 * pro purchase, the redirect when there is no network, each drawer entry, back handling with an
 * open drawer, and the purchase button on the sale offer. Each test starts from
 * freshApp("oneplus", false), opens activities through TestSupport.open and reads what they
 * started through TestSupport.started, newest first. Pro status is switched on by marking
 * proversion bought on the billing stub, and is read back through the static AppFile.isPro.
 */
package com.prisanex.propix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Main screen, drawer, disclaimer and coffee, sale offer. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        TestSupport.freshApp("oneplus", false);
    }

    @Test
    public void fourTabsSetTheToolbarTitle() {
        MainActivity main = TestSupport.open(MainActivity.class, new Intent());
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        TextView title = main.findViewById(R.id.toolbar_title);
        String[] titles = {"EXPLORE", "LIVE", "TRENDING", "FAVORITES"};

        assertEquals(4, tabs.getTabCount());
        // The loop walks from the last tab to the first, so every select moves to a different tab.
        // Selecting a tab that is already selected is reported as a reselection rather than a
        // selection, so it would not test the title change.
        for (int i = 3; i >= 0; i--) {
            tabs.getTabAt(i).select();
            assertEquals(titles[i], title.getText().toString());
        }
    }

    @Test
    public void adsLoadOnlyWhileProIsUnpaid() {
        MainActivity main = TestSupport.open(MainActivity.class, new Intent());
        // The interstitial loads asynchronously, so the test waits for its flag before checking
        // anything. For an unpaid user the ad frame must be visible.
        TestSupport.waitUntil(() -> main.interstitialLoaded);
        assertEquals(View.VISIBLE, main.findViewById(R.id.frame).getVisibility());
        assertFalse(AppFile.isPro);

        // After the purchase, a second MainActivity is opened. The test can only wait a fixed 500
        // ms before asserting, because it is checking that no interstitial arrives, and there is
        // no event to wait for.
        BillingProcessor.markPurchasedForTest("proversion");
        MainActivity pro = TestSupport.open(MainActivity.class, new Intent());
        NavigationView nav = pro.findViewById(R.id.nav_view);
        long end = System.currentTimeMillis() + 500;
        TestSupport.waitUntil(() -> System.currentTimeMillis() > end);
        assertTrue(AppFile.isPro);
        assertFalse(pro.interstitialLoaded);
        assertEquals(View.GONE, pro.findViewById(R.id.frame).getVisibility());
        assertFalse(nav.getMenu().findItem(R.id.nav_gopro).isVisible());
    }

    @Test
    public void withoutANetworkTheNoInternetScreenOpens() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Clearing the mobile and the Wi-Fi entries leaves no network info at all. MainActivity is
        // expected to respond by starting no_internet.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);

        MainActivity main = TestSupport.open(MainActivity.class, new Intent());
        assertEquals(no_internet.class.getName(), TestSupport.started(main).getComponent().getClassName());
    }

    @Test
    public void eachDrawerEntryOpensItsTarget() {
        MainActivity main = TestSupport.open(MainActivity.class, new Intent());
        // Discards whatever opening the activity started, so that each later read returns the
        // intent from the menu item just selected.
        TestSupport.started(main);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Each row holds a menu item id, then either the expected activity class or the expected
        // intent action, and optionally a string resource that the opened screen must show.
        Object[][] entries = {
                {R.id.nav_share, Intent.ACTION_CHOOSER}, {R.id.nav_setting, settingsActivity.class},
                {R.id.nav_disclaimer, disclaimer.class, R.string.disclaimer_text}, {R.id.nav_privacyPolicy, Intent.ACTION_CHOOSER},
                {R.id.nav_gopro, Pro_details.class}, {R.id.nav_rate, Intent.ACTION_VIEW},
                {R.id.nav_coffee, DeveloperCoffe.class, R.string.coffee_text}};
        for (Object[] entry : entries) {
            main.onNavigationItemSelected(nav.getMenu().findItem((Integer) entry[0]));
            Intent next = TestSupport.started(main);
            // Class entries are compared by explicit component. Action entries are compared by
            // action, because share, privacy policy and rate build implicit intents.
            if (entry[1] instanceof Class) {
                assertEquals(((Class<?>) entry[1]).getName(), next.getComponent().getClassName());
                if (entry.length > 2) {
                    // The disclaimer and coffee screens show their text.
                    Activity screen = TestSupport.open(((Class<?>) entry[1]).asSubclass(Activity.class), next);
                    ArrayList<View> shown = new ArrayList<>();
                    // findViewsWithText collects views whose text contains the string, ignoring
                    // case. An empty list means the text never reached the opened screen.
                    screen.getWindow().getDecorView().findViewsWithText(shown, screen.getString((Integer) entry[2]), View.FIND_VIEWS_WITH_TEXT);
                    assertFalse(shown.isEmpty());
                }
            } else {
                assertEquals(entry[1], next.getAction());
            }
        }
    }

    @Test
    public void backClosesAnOpenDrawerFirst() {
        MainActivity main = TestSupport.open(MainActivity.class, new Intent());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);

        main.onBackPressed();
        View decor = main.getWindow().getDecorView();
        // Drawing the decor onto a canvas backed by a bitmap, on each poll, drives the drawer's
        // close animation, which advances during draw passes. createBitmap rejects a width or
        // height of zero, so the decor must already be laid out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        TestSupport.waitUntil(() -> {
            decor.draw(canvas);
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
        assertFalse(main.isFinishing());

        // The first back press only closed the drawer. With the drawer shut, this second press
        // finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theSaleOfferShowsItsDiscountAndGoProReportsTheBillingError() {
        // Here sale is passed as an int, unlike the string the launcher receives, and the label is
        // expected to read "30% Off".
        OfferActivity offer = TestSupport.open(OfferActivity.class, new Intent().putExtra("sale", 30));
        assertEquals("30% Off", ((TextView) offer.findViewById(R.id.txtb)).getText().toString());

        // In this setup the billing stub fails the purchase. The expected toast keeps its trailing
        // space, and the offer stays open.
        offer.findViewById(R.id.goPro).performClick();
        assertEquals("Billing Failed ", ShadowToast.getTextOfLatestToast());
        assertFalse(offer.isFinishing());
    }
}
