/*
 * Covers the retry and back behaviour of the no_internet screen, and how WallpaperUtils handles a
 * plain bitmap wallpaper, all through Robolectric shadows. Connectivity is faked by putting
 * NetworkInfo values from network into the shadow ConnectivityManager. The wallpaper test swaps in
 * a shadow that adds getDrawable. Unlike the other test classes, these tests reset no app
 * preferences.
 */
package com.prisanex.propix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWallpaperManager;

@RunWith(RobolectricTestRunner.class)
public class NoInternetTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tryAgainClosesTheScreenOnlyWithAConnection() {
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        // Wi-Fi and mobile both exist but are disconnected, so a retry must leave the screen open.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
        no_internet screen = Robolectric.setupActivity(no_internet.class);

        screen.findViewById(R.id.try_again).performClick();
        assertFalse(screen.isFinishing());

        // Only the mobile entry is switched to connected, and that alone is enough for the retry
        // to finish the screen.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, true));
        screen.findViewById(R.id.try_again).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backClosesTheTask() {
        no_internet screen = Robolectric.setupActivity(no_internet.class);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    /** The shadow keeps the set bitmap but has no getDrawable; a device returns it as a drawable. */
    @Implements(WallpaperManager.class)
    public static class StaticWallpaperShadow extends ShadowWallpaperManager {
        @Implementation
        protected Drawable getDrawable() {
            // Wraps the bitmap stored for the system wallpaper, which is the one setBitmap fills
            // in the test below.
            return new BitmapDrawable(getBitmap(WallpaperManager.FLAG_SYSTEM));
        }
    }

    @Test
    @Config(shadows = StaticWallpaperShadow.class)
    public void aStaticWallpaperHasNoLiveWallpaperInfo() throws Exception {
        // Setting an 8x8 bitmap makes the current wallpaper a static image. For a static image,
        // WallpaperUtils is expected to report no live wallpaper info, so the result must be null.
        WallpaperManager.getInstance(app).setBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        assertNull(WallpaperUtils.getWallpaperInfo(app));
    }

    private static NetworkInfo network(int type, boolean connected) {
        // Builds a NetworkInfo whose detailed state and coarse state agree, both CONNECTED or both
        // DISCONNECTED, with subtype 0 and marked as available.
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }
}
