/*
 * Drives the splash launcher through Robolectric and checks what it leaves behind: the activities
 * it starts, the preference and static AppFile values it writes, and the messaging topics it
 * subscribes to. Each test builds the launcher with chosen extras through launch, which waits for
 * the activity to finish. It then reads the started intents back one at a time from
 * TestSupport.started. A purchase marked on the billing stub partway through a test changes what
 * the next launch in that test starts.
 */
package com.prisanex.propix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The launcher's checks, its extras and the hand-over to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        // Every test starts from the "onepluspro" app state with adCount seeded at 7 and
        // Notification1 off. The first test expects adCount to be 1 after a launch, so a launcher
        // that left the counter alone would fail. commit writes at once, so the launcher reads
        // these values.
        TestSupport.freshApp("onepluspro", false).edit()
                .putInt("adCount", 7).putBoolean("Notification1", false).commit();
    }

    private splashScreen launch(Intent intent) {
        // setup() runs create, start and resume so the launcher's own logic begins. The wait
        // returns only once it has called finish, and after that its started intents can be read.
        splashScreen splash = Robolectric.buildActivity(splashScreen.class, intent).setup().get();
        TestSupport.waitUntil(splash::isFinishing);
        return splash;
    }

    @Test
    public void launchAppliesTheSettingsThenOpensMainActivity() {
        splashScreen splash = launch(new Intent());

        assertEquals(MainActivity.class.getName(), TestSupport.started(splash).getComponent().getClassName());
        assertEquals(1, TestSupport.prefs().getInt("adCount", 0));
        assertEquals("https://www.site.example/app/OPP/", AppFile.baseUrl);
        assertEquals("placeholder-natbanner", AppFile.nativeBannerPlacementId);
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("b"));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("a"));
    }

    @Test
    public void buyProAndSaleOpenTheirScreensOnlyWhileUnpaid() {
        // Both extras are strings, yet OfferActivity is expected to receive sale as the int 30, so
        // the launcher converts the value on the way.
        Intent intent = new Intent().putExtra("buypro", "1").putExtra("sale", "30");
        splashScreen splash = launch(intent);
        // Started activities come back newest first.
        assertEquals(MainActivity.class.getName(), TestSupport.started(splash).getComponent().getClassName());
        Intent sale = TestSupport.started(splash);
        assertEquals(OfferActivity.class.getName(), sale.getComponent().getClassName());
        assertEquals(30, sale.getIntExtra("sale", 0));
        // The third intent read back is Pro_details. The launcher therefore started Pro_details
        // first, OfferActivity second and MainActivity last.
        assertEquals(Pro_details.class.getName(), TestSupport.started(splash).getComponent().getClassName());

        // Once proversion is marked bought, the same extras start only MainActivity. The null read
        // afterwards shows that no offer screen or Pro screen was queued.
        BillingProcessor.markPurchasedForTest("proversion");
        splash = launch(new Intent().putExtra("buypro", "1").putExtra("sale", "30"));
        assertEquals(MainActivity.class.getName(), TestSupport.started(splash).getComponent().getClassName());
        assertNull(TestSupport.started(splash));
    }

    @Test
    public void rateOpensTheStoreAndProSetsTheUpgradePrompt() {
        splashScreen splash = launch(new Intent().putExtra("rate", "yes"));
        // This read discards the newest intent, the MainActivity hand-over, so the next read is
        // the store link that rate opened.
        TestSupport.started(splash);
        assertEquals("market://details?id=com.prisanex.propix", TestSupport.started(splash).getDataString());

        // The pro extra "5" is expected to turn into showUpgradePrompt true with an
        // upgradePromptInterval of 5.
        launch(new Intent().putExtra("pro", "5"));
        assertTrue(AppFile.showUpgradePrompt);
        assertEquals(5, AppFile.upgradePromptInterval);
    }

    @Test
    public void aPatcherPackageStopsTheLaunch() {
        PackageInfo patcher = new PackageInfo();
        patcher.packageName = "com.dimonvideo.luckypatcher";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(patcher);

        splashScreen splash = launch(new Intent());
        // The launcher has already finished, but the test waits a further second of wall-clock
        // time. A delayed start would have time to appear before the test asserts that none did.
        long end = System.currentTimeMillis() + 1000;
        TestSupport.waitUntil(() -> System.currentTimeMillis() > end);

        assertNull(TestSupport.started(splash));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Error Code - 50"));
    }
}
