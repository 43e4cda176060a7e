/*
 * Runs the real screens under Robolectric against the hosts' replies and checks what they list and
 * send. Each test starts from TestSupport.freshApp, opens an activity, finds its fragment and
 * waits for the list. The sent helper hooks a RequestQueue's events to record each queued request
 * and, when asked, cancels it so no reply arrives; the tests then deliver replies or errors by
 * hand. failAndExpectOneRetry and failAsTheScreenCloses check the retry timing, and drag scrolls a
 * list to its end to trigger the next page.
 */
package com.prisanex.propix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

import com.prisanex.propix.model.WallpaperItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The feeds as the app shows them: explore paging, live, trending, search, community, upload. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {

    /**
     * The application Robolectric runs, used as the context of every intent the tests build.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Before each test the app is reset to the "oneplus" device type; tests for the second
        // device call freshApp again with "onepluspro".
        TestSupport.freshApp("oneplus", false);
    }

    @Test
    public void exploreShowsPagesWithAdRowAndStopsAtTheLastPage() {
        MainActivity main = TestSupport.open(MainActivity.class, new Intent(app, MainActivity.class));
        ExploreGridFragment explore = TestSupport.fragment(main, ExploreGridFragment.class);
        TestSupport.waitUntil(() -> explore.wallpapers.size() > 0 && explore.recyclerView.getChildCount() > 0);
        // The first page gives 11 entries, with the ad row at index 6 and cards around it.
        assertEquals(11, explore.wallpapers.size());
        for (int i = 0; i < 11; i++) {
            assertEquals("entry " + i, i == 6 ? 2 : 1, explore.wallpapers.get(i).getViewType());
        }
        // The ad row takes span 2, while the card after it takes 1.
        assertEquals(2, explore.gridLayoutManager.getSpanSizeLookup().getSpanSize(6));
        assertEquals(1, explore.gridLayoutManager.getSpanSizeLookup().getSpanSize(7));

        // A card opens the preview with its item's extras.
        explore.recyclerView.getChildAt(0).performClick();
        Intent preview = TestSupport.started(main);
        assertEquals(WallpaperPreview.class.getName(), preview.getComponent().getClassName());
        assertEquals(explore.wallpapers.get(0).getId(), preview.getStringExtra("id"));
        assertEquals(explore.wallpapers.get(0).getImg(), preview.getStringExtra("img"));

        // Dragging to the end loads page 2, which is the last page; its rows are all cards, with
        // no second ad row.
        drag(explore.recyclerView);
        TestSupport.waitUntil(() -> explore.wallpapers.size() > 11);
        assertEquals(2, explore.currentPage);
        assertEquals(2, explore.totalPages);
        int all = explore.wallpapers.size();
        for (int i = 11; i < all; i++) {
            assertEquals(1, explore.wallpapers.get(i).getViewType());
        }

        // The end of the last page asks for nothing more.
        drag(explore.recyclerView);
        // Waits 1.5 s, so a page request sent by mistake would have time to return and grow the
        // list.
        settle();
        assertEquals(2, explore.currentPage);
        assertEquals(all, explore.wallpapers.size());
    }

    @Test
    public void aReplyWithoutThePagesHeaderAddsNothingAndDoesNotCrash() {
        MainActivity main = TestSupport.open(MainActivity.class, new Intent(app, MainActivity.class));
        ExploreGridFragment explore = TestSupport.fragment(main, ExploreGridFragment.class);
        TestSupport.waitUntil(() -> explore.wallpapers.size() > 0);
        // Requests are cancelled here, so only the hand-built reply below reaches the fragment.
        List<Request<?>> sent = sent(explore.requestQueue, false);
        explore.fetchExplore();
        ExploreRequest.ExploreResponse reply = new ExploreRequest.ExploreResponse();
        // An empty header map and an empty explore array: the list stays at its 11 entries and
        // nothing throws.
        reply.headers = new HashMap<>();
        reply.body = "{\"explore\": []}";
        ((ExploreRequest) sent.get(0)).deliverResponse(reply);
        assertEquals(11, explore.wallpapers.size());
    }

    @Test
    public void aFailedRequestIsSentAgainAfterAPauseAndNotOnceItsScreenIsGone() {
        // setup() runs the activity through to resumed, so its fragments exist and their queues
        // can be hooked.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ExploreGridFragment explore = TestSupport.fragment(main.get(), ExploreGridFragment.class);
        LiveFragment live = TestSupport.fragment(main.get(), LiveFragment.class);
        TrendingFragment trending = TestSupport.fragment(main.get(), TrendingFragment.class);
        List<List<Request<?>>> sent = List.of(sent(explore.requestQueue, true), sent(live.requestQueue, true),
                sent(trending.requestQueue, true));
        // Each feed is asked for its list directly, so the last recorded request is the one that
        // fails.
        explore.fetchExplore();
        live.loadItems();
        trending.loadItems();
        // Each feed fails once and retries once; then a second failure, followed by destroying
        // MainActivity, must send nothing.
        sent.forEach(FeedsTest::failAndExpectOneRetry);
        failAsTheScreenCloses(main, sent);

        ActivityController<Community> community = Robolectric.buildActivity(Community.class).setup();
        CommunityExploreFragment feed = TestSupport.fragment(community.get(), CommunityExploreFragment.class);
        List<Request<?>> feedSent = sent(feed.requestQueue, true);
        feed.fetchExplore();
        failAndExpectOneRetry(feedSent);
        failAsTheScreenCloses(community, List.of(feedSent));

        ActivityController<search_activity> search = Robolectric.buildActivity(search_activity.class).setup();
        search.get().fetchResults();
        // Hooked after the first fetchResults, so only the second call's request is recorded.
        List<Request<?>> searchSent = sent(search.get().requestQueue, true);
        search.get().fetchResults();
        failAndExpectOneRetry(searchSent);
        failAsTheScreenCloses(search, List.of(searchSent));
    }

    @Test
    public void trendingsProEntryOpensTheProScreenAlone() {
        MainActivity main = TestSupport.open(MainActivity.class, new Intent(app, MainActivity.class));
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(2);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        TestSupport.waitUntil(() -> toolbar.getMenu().findItem(R.id.search_button) == null);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.pro_button, 0));
        assertEquals(Pro_details.class.getName(), TestSupport.started(main).getComponent().getClassName());
        // The pro item opens Pro_details with no dialog in between.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void liveShowsThumbsAndTrendingIsSortedByDownloads() {
        MainActivity main = TestSupport.open(MainActivity.class, new Intent(app, MainActivity.class));
        LiveFragment live = TestSupport.fragment(main, LiveFragment.class);
        TrendingFragment trending = TestSupport.fragment(main, TrendingFragment.class);
        // Waits until live has exactly four items and trending has at least one before anything is
        // compared.
        TestSupport.waitUntil(() -> live.items.size() == 4 && trending.items.size() > 0);
        List<String> thumbs = new ArrayList<>();
        for (WallpaperItem item : live.items) {
            thumbs.add(item.getThumb());
        }
        assertEquals(List.of("op_live_rain_thumb.jpg", "op_live_stars_thumb.jpg", "op_live_waves_thumb.jpg",
                "op_live_road_thumb.jpg"), thumbs);
        // Each live child is itself an ImageView; a BitmapDrawable there shows the thumb url
        // loaded.
        TestSupport.waitUntil(() -> live.recyclerView.getChildCount() > 0
                && ((ImageView) live.recyclerView.getChildAt(0)).getDrawable() instanceof BitmapDrawable);

        // Starts at Long.MAX_VALUE so the first card passes; equal counts may sit side by side,
        // and ad rows are skipped.
        long last = Long.MAX_VALUE;
        int shown = 0;
        for (WallpaperItem item : trending.items) {
            if (item.getViewType() == 1) {
                long downloads = Long.parseLong(item.getDownloads());
                assertTrue(downloads <= last);
                last = downloads;
                shown++;
            }
        }
        // Ten cards, not counting ad rows.
        assertEquals(10, shown);
    }

    @Test
    public void searchShowsOnlyMatchesAndANewQueryReplacesThem() {
        search_activity search = TestSupport.open(search_activity.class, new Intent(app, search_activity.class));
        SearchView view = search.findViewById(R.id.app_bar_search);
        // Submitting the query runs the search; "red car" matches 103 and 107, in that order.
        view.setQuery("red car", true);
        TestSupport.waitUntil(() -> search.items.size() > 0);
        assertEquals(List.of("103", "107"), ids(search.items));
        view.setQuery("nebula", true);
        // Waits until 103 is gone, then settles so that a late reply for the first query would
        // still show; only 108 may remain, so results are replaced, not appended.
        TestSupport.waitUntil(() -> !ids(search.items).contains("103") && search.items.size() > 0);
        settle();
        assertEquals(List.of("108"), ids(search.items));
    }

    @Test
    public void communityListsTheFeedInOneColumn() {
        Community community = TestSupport.open(Community.class, new Intent(app, Community.class));
        CommunityExploreFragment feed = TestSupport.fragment(community, CommunityExploreFragment.class);
        TestSupport.waitUntil(() -> feed.wallpapers.size() > 0 && feed.recyclerView.getChildCount() > 0);
        // Compares the exact class, since GridLayoutManager is also a LinearLayoutManager.
        assertSame(LinearLayoutManager.class, feed.recyclerView.getLayoutManager().getClass());
        assertEquals(11, feed.wallpapers.size());
    }

    @Test
    public void anUploadIsListedByTheNextExploreFetch() throws Exception {
        // The second device's folder, so the other feeds' tests keep their data.
        TestSupport.freshApp("onepluspro", false);
        Community community = TestSupport.open(Community.class, new Intent(app, Community.class));
        CommunityExploreFragment feed = TestSupport.fragment(community, CommunityExploreFragment.class);
        TestSupport.waitUntil(() -> feed.wallpapers.size() > 0);
        List<String> before = images(feed.wallpapers);

        // The fab starts UploadWallpaper; the test then opens that same intent itself.
        community.findViewById(R.id.fab).performClick();
        Intent next = TestSupport.started(community);
        assertEquals(UploadWallpaper.class.getName(), next.getComponent().getClassName());
        UploadWallpaper upload = TestSupport.open(UploadWallpaper.class, next);
        upload.findViewById(R.id.pick_image).performClick();
        Intent pick = TestSupport.started(upload);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File image = File.createTempFile("upload", ".png");
        image.deleteOnExit();
        // A 9×16 RGB PNG in a temp file is returned as the pick's result, with a file Uri.
        ImageIO.write(new BufferedImage(9, 16, BufferedImage.TYPE_INT_RGB), "png", image);
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        upload.findViewById(R.id.upload).performClick();
        // UploadWallpaper finishes only on a successful reply, so this waits for the host's
        // answer.
        TestSupport.waitUntil(upload::isFinishing);
        // The toast holds the message from the host's reply.
        assertEquals("Wallpaper uploaded", ShadowToast.getTextOfLatestToast());

        Community again = TestSupport.open(Community.class, new Intent(app, Community.class));
        CommunityExploreFragment fresh = TestSupport.fragment(again, CommunityExploreFragment.class);
        TestSupport.waitUntil(() -> fresh.wallpapers.size() > 0);
        WallpaperItem first = fresh.wallpapers.get(0);
        // A new Community fetch lists the upload first: its image name was not there before, it
        // has the "opp_upload" prefix and the Community category.
        assertFalse(before.contains(first.getImg()));
        assertTrue(first.getImg().startsWith("opp_upload"));
        assertEquals("Community", first.getCategory());
    }

    @Test
    public void communityAsksForNoFurtherPageWhileOneIsOnItsWay() {
        // The second device's explore list has three pages.
        TestSupport.freshApp("onepluspro", false);
        Community community = TestSupport.open(Community.class, new Intent(app, Community.class));
        CommunityExploreFragment feed = TestSupport.fragment(community, CommunityExploreFragment.class);
        TestSupport.waitUntil(() -> feed.wallpapers.size() > 0 && feed.recyclerView.getChildCount() > 0);
        assertEquals(3, feed.totalPages);
        // The host is slow: page 2 is still on its way when the user drags again.
        List<Request<?>> sent = sent(feed.requestQueue, false);
        // The first drag sends the page-2 request, which is cancelled and never answered.
        drag(feed.recyclerView);
        assertEquals(1, sent.size());
        // A second drag while page 2 is pending sends nothing, yet currentPage has already moved
        // to 2.
        drag(feed.recyclerView);
        assertEquals(1, sent.size());
        assertEquals(2, feed.currentPage);
    }

    /** Each request the queue takes from now on; unless answered, the host's answers never come back. */
    private static List<Request<?>> sent(RequestQueue queue, boolean answered) {
        // Entries are added by the queue's listener, in the order the requests are queued.
        List<Request<?>> sent = new ArrayList<>();
        queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                if (!answered) {
                    // Volley drops a cancelled request's reply, so the test can answer it by hand.
                    request.cancel();
                }
                sent.add(request);
            }
        });
        return sent;
    }

    /** The last request fails: nothing is sent at once, the same url five seconds later. */
    private static void failAndExpectOneRetry(List<Request<?>> sent) {
        Request<?> failed = sent.get(sent.size() - 1);
        failed.deliverError(new NoConnectionError());
        // After 4.9 s of main-looper time the retry is not yet due, so the last request is still
        // the failed one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertSame(failed, sent.get(sent.size() - 1));
        // At 5.1 s a new request object with the same url has been queued, which pins the delay
        // between 4.9 and 5.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(failed.getUrl(), sent.get(sent.size() - 1).getUrl());
        assertNotSame(failed, sent.get(sent.size() - 1));
    }

    /** The last requests fail, then their screen closes before the retries are due: none is sent. */
    private static void failAsTheScreenCloses(ActivityController<?> screen, List<List<Request<?>>> sent) {
        List<Integer> before = new ArrayList<>();
        for (List<Request<?>> each : sent) {
            before.add(each.size());
            each.get(each.size() - 1).deliverError(new NoConnectionError());
        }
        // Pauses, stops and destroys the screen before the 5 s retry is due; idling 10 s then
        // shows that no list grew.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        for (int i = 0; i < sent.size(); i++) {
            assertEquals(before.get(i).intValue(), sent.get(i).size());
        }
    }

    /** From the top of the list, a finger swipe up far enough to reach its end. */
    private static void drag(RecyclerView list) {
        list.scrollToPosition(0);
        // Waits until the first row shows, so every drag starts from the top.
        TestSupport.waitUntil(() -> ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() == 0);
        long t = SystemClock.uptimeMillis();
        // Starts one pixel above the bottom edge, centred; 40 moves of 200 px each, 20 ms apart,
        // carry the finger 8000 px up.
        float x = list.getWidth() / 2f, y = list.getHeight() - 1;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 40; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - i * 200, 0));
        }
        // The finger lifts 2 s after touching down, at the last move's point.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y - 8000, 0));
        settle();
    }

    /** Runs the main looper for a while, so a request sent by mistake would come back. */
    private static void settle() {
        // Uses wall-clock time, not looper time, so replies from Volley's own threads get real
        // time to arrive.
        long end = System.currentTimeMillis() + 1500;
        TestSupport.waitUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * Ids in list order, so the search checks cover order as well as content.
     */
    private static List<String> ids(List<WallpaperItem> items) {
        List<String> ids = new ArrayList<>();
        for (WallpaperItem item : items) {
            ids.add(item.getId());
        }
        return ids;
    }

    /**
     * Image names of the feed before an upload, used to tell the new entry from earlier ones.
     */
    private static List<String> images(List<WallpaperItem> items) {
        List<String> images = new ArrayList<>();
        for (WallpaperItem item : items) {
            images.add(item.getImg());
        }
        return images;
    }
}
