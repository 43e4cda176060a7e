package com.prisanex.propix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.anjlab.android.iab.v3.BillingProcessor;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helpers: the wallpaper host, bounded waits on the main looper, a fresh app state. */
final class TestSupport {

    private TestSupport() {
    }

    /** Unpaid, no pro, the device type and first-run flag as given, the host running. */
    static SharedPreferences freshApp(String type, boolean firstRun) {
        BillingProcessor.clearPurchasesForTest();
        AppFile.isPro = false;
        AppFile.showUpgradePrompt = false;
        AppFile.previewCounter = 0;
        AppFile.baseUrl = "https://wallpaper-host.example/ProPix/" + ("oneplus".equals(type) ? "OP/" : "OPP/");
        wallpaperhost.WallpaperHost.start();
        SharedPreferences prefs = prefs();
        prefs.edit().clear().putString("type", type).putBoolean("first", firstRun).commit();
        return prefs;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until done holds, for at most 20 seconds. */
    static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** The activity's fragment of the given type, once its fragments are added. */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        waitUntil(() -> !activity.getSupportFragmentManager().getFragments().isEmpty());
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The newest activity started and not yet taken, or null. */
    static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
