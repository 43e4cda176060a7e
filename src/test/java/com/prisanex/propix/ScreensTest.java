/*
 * Tests the MainActivity fragments and the smaller screens around them: the favourites list and
 * its empty view, the ad row spans in the explore grid, the community entry before and after
 * sign-in, wallpaper upload, the Pro purchase, the download-done screen and the full image viewer.
 * Favourites are written straight into the DeviceHelper database before MainActivity opens. Tabs
 * are switched by setting the ViewPager's current item through select. Each test starts from
 * freshApp("oneplus", false).
 */
package com.prisanex.propix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.freshApp("oneplus", false);
    }

    @Test
    public void favouritesTabListsNewestFirstAndShowsEmptyViewWhenNone() {
        DeviceHelper db = new DeviceHelper(app);
        // Row 101 is added before row 102, and the list must come back with 102 first, so the
        // fragment orders newest first.
        db.addFavourite("a.jpg", "Nature", "forest", "10", "1 MB", 101, 0, "1080x2400");
        db.addFavourite("b.jpg", "Space", "moon", "20", "2 MB", 102, 1, "1440x3120");
        MainActivity main = main();
        FavouriteFragment favourites = TestSupport.fragment(main, FavouriteFragment.class);
        // Index 3 is the favourites tab. While it has rows, the fav empty view stays hidden.
        select(main, 3);
        View root = favourites.getView();
        assertEquals(View.GONE, root.findViewById(R.id.fav).getVisibility());
        assertEquals(2, ((RecyclerView) root.findViewById(R.id.recentRecycler)).getAdapter().getItemCount());
        assertEquals("102", favourites.favourites.get(0).getId());
        assertEquals("101", favourites.favourites.get(1).getId());

        // After both rows are deleted, the test leaves tab 3 and comes back so the fragment
        // reloads. The same root view then shows the empty view and an adapter with no items.
        db.deleteFavourite("101");
        db.deleteFavourite("102");
        select(main, 0);
        select(main, 3);
        assertEquals(View.VISIBLE, root.findViewById(R.id.fav).getVisibility());
        assertEquals(0, ((RecyclerView) root.findViewById(R.id.recentRecycler)).getAdapter().getItemCount());
    }

    @Test
    public void thePagerMarkingFavouritesVisibleBeforeTheirViewIsBuiltLoadsThemOnce() {
        new DeviceHelper(app).addFavourite("a.jpg", "Nature", "forest", "10", "1 MB", 101, 0, "1080x2400");
        // Only create has run, so the pager's current item can be set before the first layout.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // Before the first layout, so the pager builds the favourites page as its current one.
        ((ViewPager) controller.get().findViewById(R.id.viewPager)).setCurrentItem(3);
        MainActivity main = controller.start().postCreate(null).resume().visible().get();
        // Exactly one entry is expected, so the favourites were loaded once even though the page
        // was marked visible before its view existed. Loading them twice would give 2.
        assertEquals(1, TestSupport.fragment(main, FavouriteFragment.class).favourites.size());
    }

    @Test
    public void tappingAGridItemOpensThePreviewWithItsDetails() {
        new DeviceHelper(app).addFavourite("b.jpg", "Space", "moon", "20", "2 MB", 102, 1, "1440x3120");
        MainActivity main = main();
        select(main, 3);
        RecyclerView grid = TestSupport.fragment(main, FavouriteFragment.class).getView().findViewById(R.id.recentRecycler);
        // The card is built and bound by hand, with view type 1 at position 0, which is the only
        // seeded favourite.
        RecyclerView.ViewHolder card = grid.getAdapter().createViewHolder(grid, 1);
        grid.getAdapter().bindViewHolder(card, 0);
        card.itemView.findViewById(R.id.wallpaper_image).performClick();

        Intent preview = TestSupport.started(main);
        assertEquals(WallpaperPreview.class.getName(), preview.getComponent().getClassName());
        Bundle extras = preview.getExtras();
        // All extras are joined into one string so that a mismatch shows every field at once. pro
        // is read as an int and the rest as strings, while color is only checked for presence.
        assertEquals("102|1|b.jpg|Space|20|moon|2 MB|1440x3120", extras.getString("id") + "|" + extras.getInt("pro")
                + "|" + extras.getString("img") + "|" + extras.getString("category") + "|" + extras.getString("downloads")
                + "|" + extras.getString("desc") + "|" + extras.getString("size") + "|" + extras.getString("res"));
        assertTrue(extras.containsKey("color"));
    }

    @Test
    public void theAdRowSpansBothColumnsForNonProUsersOnly() {
        ExploreGridFragment explore = TestSupport.fragment(main(), ExploreGridFragment.class);
        // The test waits for at least 11 entries, so that index 6 (the ad row, view type 2) and
        // its neighbours on each side exist.
        TestSupport.waitUntil(() -> explore.wallpapers.size() >= 11);
        GridLayoutManager.SpanSizeLookup spans = explore.gridLayoutManager.getSpanSizeLookup();
        assertEquals(2, explore.wallpapers.get(6).getViewType());
        // In the two-column grid, the ad row at 6 spans both columns, while rows 5 and 7 take one
        // column each.
        assertEquals("1 2 1", spans.getSpanSize(5) + " " + spans.getSpanSize(6) + " " + spans.getSpanSize(7));

        // With isPro set, the explore grid of a new MainActivity must give every loaded item a
        // single column.
        AppFile.isPro = true;
        ExploreGridFragment pro = TestSupport.fragment(main(), ExploreGridFragment.class);
        TestSupport.waitUntil(() -> pro.wallpapers.size() >= 10);
        for (int i = 0; i < pro.wallpapers.size(); i++) {
            assertEquals(1, pro.gridLayoutManager.getSpanSizeLookup().getSpanSize(i));
        }
    }

    @Test
    public void signingInTurnsTheCommunityEntryFromSignInIntoCommunity() {
        MainActivity main = main();
        // Before sign-in, the community entry is expected to start SignIn.
        Intent signIn = community(main);
        assertEquals(SignIn.class.getName(), signIn.getComponent().getClassName());

        SignIn screen = TestSupport.open(SignIn.class, signIn);
        // A tap on sign_in finishes SignIn and starts Community. A MainActivity opened afterwards
        // routes its community entry straight to Community, so the sign-in state outlives the
        // SignIn screen.
        screen.findViewById(R.id.sign_in).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Community.class.getName(), TestSupport.started(screen).getComponent().getClassName());

        assertEquals(Community.class.getName(), community(main()).getComponent().getClassName());
    }

    @Test
    public void anUploadClosesOnSuccessAndShowsTheMessageOnFailure() throws Exception {
        // The app is reset again with "onepluspro", so the upload screen runs on that app state
        // instead of the one from setUp.
        TestSupport.freshApp("onepluspro", false);
        UploadWallpaper upload = TestSupport.open(UploadWallpaper.class, new Intent(app, UploadWallpaper.class));
        upload.findViewById(R.id.pick_image).performClick();
        File picture = File.createTempFile("pick", ".png");
        Files.write(picture.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        // Answers the picker request that pick_image started, returning RESULT_OK with the temp
        // file's URI.
        shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        String key = AppFile.apiKey;
        // An empty apiKey must make the upload show "Missing API key" and keep the screen open.
        // The finally block puts the key back, so the next upload sees the original value.
        AppFile.apiKey = "";
        try {
            upload.findViewById(R.id.upload).performClick();
            TestSupport.waitUntil(() -> "Missing API key".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(upload.isFinishing());
        } finally {
            AppFile.apiKey = key;
        }
        // With the key restored, the upload succeeds, finishes the screen and shows "Wallpaper
        // uploaded".
        upload.findViewById(R.id.upload).performClick();
        TestSupport.waitUntil(upload::isFinishing);
        assertEquals("Wallpaper uploaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buyingProReportsTheBillingError() {
        Pro_details screen = TestSupport.open(Pro_details.class, new Intent(app, Pro_details.class));
        screen.findViewById(R.id.buy).performClick();
        // The billing stub fails the purchase, and isPro stays false.
        assertEquals("Billing Failed ", ShadowToast.getTextOfLatestToast());
        assertFalse(AppFile.isPro);
    }

    @Test
    public void afterADownloadDoneClosesAndTheFullImageLoads() {
        Intent done = new Intent(app, download_loading.class).putExtra("pro", 0).putExtra("id", "101");
        download_loading saved = TestSupport.open(download_loading.class, done);
        // The done screen, opened with pro 0 and id 101, finishes when done is tapped.
        saved.findViewById(R.id.done).performClick();
        assertTrue(saved.isFinishing());

        ViewImage full = TestSupport.open(ViewImage.class, new Intent(app, ViewImage.class)
                .putExtra("img", "https://site.example/ProPix/CpanelPix/upop/op_nature1.jpg"));
        ImageView image = full.findViewById(R.id.full_image);
        // Only the arrival of the drawable is checked; the wait itself serves as the assertion
        // that the full image loaded.
        TestSupport.waitUntil(() -> image.getDrawable() != null);
    }

    private MainActivity main() {
        return TestSupport.open(MainActivity.class, new Intent(app, MainActivity.class));
    }

    private static void select(MainActivity main, int tab) {
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(tab);
        // The wait condition is already true, so this call only lets the work queued by the page
        // change run before the caller checks views.
        TestSupport.waitUntil(() -> true);
    }

    /** Picks the explore menu's community entry the way the toolbar does; returns what it started. */
    private static Intent community(MainActivity main) {
        // The test waits for the community item because the toolbar menu is filled in after the
        // activity opens. performIdentifierAction runs the item as a tap would, and returns true
        // when the item was handled.
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        TestSupport.waitUntil(() -> toolbar.getMenu().findItem(R.id.community) != null);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.community, 0));
        return TestSupport.started(main);
    }
}
