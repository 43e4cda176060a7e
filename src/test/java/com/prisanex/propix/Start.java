/*
 * Walks through the app's launch the way a device would, on a fixed phone-sized screen with native
 * rendering. It builds the splash screen, saves a picture of it and waits until the splash
 * finishes. It then opens MainActivity from the intent the splash started, lets the main looper
 * run for five seconds and saves a second picture.
 */
package com.prisanex.propix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: runs the launcher under Robolectric with the wallpaper host stand-in,
 * follows the hand-over to MainActivity and saves a picture of each screen in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        TestSupport.freshApp("oneplus", false);
        Activity splash = Robolectric.buildActivity(splashScreen.class).setup().get();
        save(splash, "1-splash");
        TestSupport.waitUntil(() -> splash.isFinishing());
        Intent next = TestSupport.started(splash);
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        long end = System.currentTimeMillis() + 5000;
        // The condition only watches the clock; each pass idles the main looper for 10 ms and
        // sleeps 10 ms, so posted work keeps running through the five seconds.
        TestSupport.waitUntil(() -> System.currentTimeMillis() > end);
        save(main, "2-main");
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this relies on the decor view having
        // been laid out already.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + new File(dir, name + ".png").getAbsolutePath());
    }
}
