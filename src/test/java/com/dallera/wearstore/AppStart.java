/*
 * Launches MainActivity under Robolectric against the host that StoreRobolectric starts, then
 * waits until either the pager shows or another window covers the activity. It then waits a
 * further fixed time and saves the top window as a PNG and its visible texts as a text file. The
 * host is stopped in the finally block, so it stops whether the waits and writes succeed or throw.
 */
package com.dallera.wearstore;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.host.Host;

/**
 * The start: MainActivity under Robolectric with the stand-ins up. Writes the screen it shows once the sync ends to
 * target/start/screen.png and its visible texts to target/start/screen.txt (README: "Start").
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = StoreRobolectric.startHost();
        // Setting the system property store.down to true puts the host's store into its down state
        // before the activity starts, which is how the offline branch of the first wait is
        // reached.
        if (Boolean.getBoolean("store.down")) host.store.setDown(true);
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            // The second condition holds when the topmost window is no longer the activity's own
            // decor view, meaning a dialog is showing over it.
            StoreRobolectric.waitFor("the pager or the offline dialog",
                    () -> activity.pager.getVisibility() == View.VISIBLE || StoreRobolectric.topWindow(activity) != activity.getWindow().getDecorView());
            // Nothing signals that the icons have loaded, so the test polls until a deadline 1500
            // ms from now has passed.
            long settled = System.currentTimeMillis() + 1500;
            StoreRobolectric.waitFor("the icons", () -> System.currentTimeMillis() > settled);
            View screen = StoreRobolectric.topWindow(activity);
            File dir = new File("target/start");
            dir.mkdirs();
            // A view that was never laid out has a width or height of 0, and createBitmap rejects
            // a zero size, so each side is clamped to at least 1.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Files.write(new File(dir, "screen.txt").toPath(),
                    String.join("\n", StoreRobolectric.visibleTexts(screen)).getBytes(StandardCharsets.UTF_8));
            System.out.println("start: wrote " + new File(dir, "screen.png").getAbsolutePath() + " and screen.txt");
        } finally {
            host.stop();
        }
    }
}
