package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class in its method
 * signatures; android-all 35 lacks it, so WallpaperManager can't load without this empty one.
 */
public final class WallpaperDescription {
}
