/*
 * Checks the favourites database and the settings flows, starting each test from a fresh app
 * state. The database tests call DeviceHelper directly: they add, count, list and delete
 * favourites, check that no cursor is left open, and open files written in the two older schemas.
 * The other tests drive MainActivity and settingsActivity under Robolectric and click the device,
 * colour and notification controls. They then read back the default shared preferences,
 * AppFile.baseUrl, the started intents and the subscribed topics.
 */
package com.prisanex.propix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.RadioButton;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.prisanex.propix.model.WallpaperItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import dalvik.system.CloseGuard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StoreAndSettingsTest {

    /**
     * Robolectric's application for the current test; the database and default preferences used
     * below belong to it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each test starts on the oneplus device with the first-run flag off; the first-run test
        // sets the flag back on itself.
        TestSupport.freshApp("oneplus", false);
        // colorChanged is static, so without this reset a value left by an earlier test in the
        // same run would carry over.
        settingsActivity.colorChanged = false;
    }

    @Test
    public void favouritesStoreAddsCountsListsNewestFirstAndDeletesByImageId() throws Exception {
        // Cursors left open are reported when they are collected.
        List<String> leaks = new ArrayList<>();
        // The previous reporter is kept so it can be put back before the assertion, and later
        // tests get normal reporting.
        CloseGuard.Reporter reporter = CloseGuard.getReporter();
        CloseGuard.setReporter((message, site) -> {
            String trace = Log.getStackTraceString(site);
            // Only reports whose trace mentions both the cursor close and DeviceHelper are kept,
            // so leaks from other code do not fail this test.
            if (trace.contains("AbstractCursor.close") && trace.contains("DeviceHelper")) {
                leaks.add(message);
            }
        });
        DeviceHelper db = new DeviceHelper(app);
        db.addFavourite("a.jpg", "Nature", "forest", "10", "1 MB", 101, 0, "1080x2400");
        db.addFavourite("b.jpg", "Space", "moon", "20", "2 MB", 102, 1, "1440x3120");
        // Image id 101 again: the count staying at 2 shows that a repeated add makes no second
        // row.
        db.addFavourite("a.jpg", "Nature", "forest", "10", "1 MB", 101, 0, "1080x2400");
        assertEquals(2, db.countFavourites());
        assertEquals(1, db.countByImageId(101));

        List<WallpaperItem> list = db.getFavourites();
        // b.jpg was added after a.jpg yet sits at index 0, so the list is newest first.
        WallpaperItem newest = list.get(0);
        assertEquals(102, newest.getImageId());
        // All columns are joined with "|" so one assertion checks that each one round-trips,
        // including pro 1 and the resolution.
        assertEquals("b.jpg|Space|moon|20|2 MB|1|1440x3120", newest.getImg() + "|" + newest.getCategory() + "|"
                + newest.getDescription() + "|" + newest.getDownloads() + "|" + newest.getSize() + "|"
                + newest.getPro() + "|" + newest.getRes());
        assertEquals(101, list.get(1).getImageId());

        // The key is the image id as a string, not the row ID; removing 101 leaves only b.jpg.
        db.deleteFavourite("101");
        assertEquals(0, db.countByImageId(101));
        assertEquals(1, db.countFavourites());

        // CloseGuard reports an unclosed cursor only when it is finalized, so three rounds of
        // collection and finalization give such cursors the chance to be reported.
        for (int i = 0; i < 3; i++) {
            System.gc();
            System.runFinalization();
            Thread.sleep(20);
        }
        CloseGuard.setReporter(reporter);
        // An empty list means no DeviceHelper cursor was reported.
        assertEquals(List.of(), leaks);
    }

    @Test
    public void upgradeFromVersionsOneAndTwoKeepsRowsAndAddsColumns() {
        // Version 1 lacks the pro column and version 2 has it, while neither has res, so each
        // round opens a different old schema.
        for (int version = 1; version <= 2; version++) {
            // Deleting first keeps the previous round's upgraded file from being reused.
            app.deleteDatabase("ProPix.db");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("ProPix.db"), null);
            old.execSQL("create table Fav (ID INTEGER PRIMARY KEY AUTOINCREMENT, img VARCHAR, category VARCHAR,"
                    + " descr VARCHAR, downloads VARCHAR, size VARCHAR, imgid INTEGER UNIQUE"
                    + (version == 2 ? ", pro INTEGER DEFAULT 0)" : ")"));
            ContentValues row = new ContentValues();
            row.put("img", "old.jpg");
            row.put("category", "Cars");
            row.put("imgid", 7);
            old.insert("Fav", null, row);
            // Stores SQLite's user_version, the number the helper compares with its own version
            // when it opens the file.
            old.setVersion(version);
            old.close();

            DeviceHelper db = new DeviceHelper(app);
            List<WallpaperItem> list = db.getFavourites();
            assertEquals(1, list.size());
            assertEquals("old.jpg", list.get(0).getImg());
            // The old row comes back with pro 0 and the resolution 4096x2160 as its defaults.
            assertEquals(0, list.get(0).getPro());
            assertEquals("4096x2160", list.get(0).getRes());
            // A row added after the upgrade keeps its own resolution and, being newest, is listed
            // first.
            db.addFavourite("new.jpg", "Art", "d", "1", "1 MB", 8, 1, "1080x2400");
            assertEquals("1080x2400", db.getFavourites().get(0).getRes());
            assertEquals(1, db.countByImageId(8));
            // Closed so the next round can delete and recreate the file.
            db.close();
        }
    }

    @Test
    public void firstRunAsksTheDeviceOnceAndTheChoiceSetsTheBaseUrl() {
        // Overrides the value from setUp, so MainActivity treats this start as a first run.
        TestSupport.prefs().edit().putBoolean("first", true).commit();
        MainActivity main = TestSupport.open(MainActivity.class, new Intent(app, MainActivity.class));
        // Before any choice, baseUrl follows the stored oneplus type.
        assertTrue(AppFile.baseUrl.endsWith("/OP/"));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With oneplus stored, device1 starts checked.
        assertTrue(((RadioButton) dialog.findViewById(R.id.device1)).isChecked());

        // Picking device2 stores onepluspro, finishes this MainActivity and starts a new one.
        dialog.findViewById(R.id.device2).performClick();
        assertEquals("onepluspro", TestSupport.prefs().getString("type", null));
        assertTrue(main.isFinishing());
        Intent restart = TestSupport.started(main);
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        TestSupport.open(MainActivity.class, restart);
        assertTrue(AppFile.baseUrl.endsWith("/OPP/"));
        // getShownDialogs counts every dialog shown in the test, so 1 here means the restarted
        // activity shows no chooser and has switched to the /OPP/ path.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aTabsEditMenuEntryOpensTheDeviceDialog() {
        MainActivity main = TestSupport.open(MainActivity.class, new Intent(app, MainActivity.class));
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(3);
        // Moving to page 3 changes the toolbar menu; the wait ends once search_button is gone, so
        // the edit action below targets page 3's menu.
        TestSupport.waitUntil(() -> ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search_button) == null);
        // performIdentifierAction returns true only when the edit item is found and handled.
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.edit, 0));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.device2).performClick();
        assertEquals("onepluspro", TestSupport.prefs().getString("type", null));
        assertTrue(main.isFinishing());
        // The same restart as on a first run.
        assertEquals(MainActivity.class.getName(), TestSupport.started(main).getComponent().getClassName());
    }

    @Test
    public void aColourChoiceIsStoredAndRestartsSettingsAndMain() {
        // Main is set up and then paused, as when settings opens over it; only when resumed later
        // does it see the colour change.
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        mainController.pause();
        settingsActivity settings = TestSupport.open(settingsActivity.class, new Intent(app, settingsActivity.class));
        // This row opens the colour dialog.
        settings.findViewById(R.id.relativeLayout2).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Nothing stored means the black theme, so the dialog must show black, and blue can be picked.
        assertTrue(((RadioButton) dialog.findViewById(R.id.radio3)).isChecked());

        dialog.findViewById(R.id.radio2).performClick();
        assertEquals("blue", TestSupport.prefs().getString("color", null));
        assertTrue(settings.isFinishing());
        // Settings finishes and starts itself again to apply the new colour.
        assertEquals(settingsActivity.class.getName(), TestSupport.started(settings).getComponent().getClassName());

        // Resuming main after the change makes it finish and start a new MainActivity.
        MainActivity main = mainController.resume().get();
        assertTrue(main.isFinishing());
        MainActivity restarted = TestSupport.open(MainActivity.class, TestSupport.started(main));
        // The restarted main colours its navigation bar with the blue primary colour.
        assertEquals(app.getResources().getColor(R.color.colorPrimaryBlue), restarted.getWindow().getNavigationBarColor());
        // The new instance does not finish again, so the restart happens once.
        assertFalse(restarted.isFinishing());
    }

    @Test
    public void notificationSwitchesAreSavedWithTheirTopicsAndCreditsOpen() {
        // Topic a starts subscribed and b unsubscribed, the opposite of where the switches end up.
        FirebaseMessaging.getInstance().subscribeToTopic("a");
        FirebaseMessaging.getInstance().unsubscribeFromTopic("b");
        TestSupport.prefs().edit().putBoolean("Notification2", false).commit();
        ActivityController<settingsActivity> controller = Robolectric.buildActivity(settingsActivity.class).setup();
        settingsActivity settings = controller.get();
        Switch second = settings.findViewById(R.id.switch2);
        // The switch shows the stored false.
        assertFalse(second.isChecked());
        ((Switch) settings.findViewById(R.id.switch1)).setChecked(false);
        second.setChecked(true);

        // This module opens a dialog.
        settings.findViewById(R.id.module5).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The assertions come only after pause, stop and destroy, so the switch values and topics
        // need only be written by the end of teardown.
        controller.pause().stop().destroy();
        assertFalse(TestSupport.prefs().getBoolean("Notification1", true));
        assertTrue(TestSupport.prefs().getBoolean("Notification2", false));
        Set<String> topics = FirebaseMessaging.getInstance().getSubscribedTopics();
        // a is dropped and b added, in line with switch1 off and switch2 on.
        assertFalse(topics.contains("a"));
        assertTrue(topics.contains("b"));
    }
}
