/*
 * Returns the live wallpaper's WallpaperInfo from WallpaperManager, which is null when a still
 * image is set instead.
 */
package com.prisanex.propix;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class WallpaperUtils {

    /**
     * Overwritten on every call, so it holds only the latest result.
     */
    private static WallpaperInfo wallpaperInfo;

    public static WallpaperInfo getWallpaperInfo(Context context) {

        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);

        if ((wallpaperInfo = wallpaperManager.getWallpaperInfo()) == null) {

            Drawable wallpaperDrawable = wallpaperManager.getDrawable();
            Bitmap wallpaperBitmap = ((BitmapDrawable) wallpaperDrawable).getBitmap();

        }

        return wallpaperInfo;
    }
}
