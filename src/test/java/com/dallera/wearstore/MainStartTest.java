/*
 * Checks the app's start against a fresh Host per test: the start sync must end with three pages
 * and dots, the apps list saved to a file and its data version saved to preferences. A store that
 * is down must bring up a dialog whose button retries the sync. A newer store build must open
 * NewVersionActivity, and the apps list must be downloaded only when its data is newer or the
 * start is forced. `startAndWait` builds `MainActivity` and waits until the pager is visible,
 * which the tests treat as the end of the sync.
 */
package com.dallera.wearstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;

/** Issue 2: the start syncs the store data, then shows the three pages; offline gives a retry dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {
    private Host host;

    /**
     * Each test gets its own Host, so a down flag, a replaced response or the request log never
     * carries over into the next test.
     */
    @Before
    public void up() throws Exception {
        host = StoreRobolectric.startHost();
    }

    @After
    public void down() {
        host.stop();
    }

    /**
     * A null intent means a plain launch; the wait is needed because the sync finishes after
     * `setup()` returns.
     */
    private static MainActivity startAndWait(Intent intent) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        StoreRobolectric.waitFor("the pager", () -> activity.pager.getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void syncShowsThreePagesWithDotsAndSavesTheAppsList() throws Exception {
        MainActivity activity = startAndWait(null);
        assertEquals(View.GONE, activity.loadingLayer.getVisibility());
        assertEquals(3, activity.pager.getAdapter().getItemCount());
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.layout_dots)).getChildCount());
        assertTrue(new File(activity.getFilesDir(), "remote_apps.json").isFile());
        // 0 is the default, so a key that was never written fails the check against the saved
        // version 1.
        assertEquals(1L, activity.getSharedPreferences("store_prefs", 0).getLong("apps_version_code", 0));
    }

    @Test
    public void offlineShowsTheRetryDialogAndRetryLoads() throws Exception {
        // The store is taken down before the activity is built, so the very first sync fails.
        host.store.setDown(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StoreRobolectric.waitFor("the offline dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(StoreRobolectric.visibleTexts(dialog.getWindow().getDecorView()).contains("重试"));
        // The store comes back before the click, so the retry can load and the pager can appear.
        host.store.setDown(false);
        // The retry action is taken to be the first Button found in the dialog's views.
        findButton(dialog.getWindow().getDecorView()).performClick();
        StoreRobolectric.waitFor("the pager after retry", () -> activity.pager.getVisibility() == View.VISIBLE);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void newerStoreBuildOpensTheNewVersionScreen() throws Exception {
        // The store build (2) is newer while the data version (1) is not, and the check at the end
        // shows the newer build stops the start before apps.json is fetched.
        host.store.put("/MAIN/update.json", ("{\"store\":{\"versionCode\":2,\"versionName\":\"2.0\"},"
                + "\"appsData\":{\"versionCode\":1,\"downloadUrl\":\"https://download.updates.example/MAIN/apps.json\"}}")
                .getBytes(StandardCharsets.UTF_8));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // `peekNextStartedActivity` leaves the intent queued, so `getNextStartedActivity` below
        // can still take it.
        StoreRobolectric.waitFor("the new version screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(NewVersionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(host.store.requests.contains("/MAIN/apps.json"));
    }

    @Test
    public void appsListIsFetchedOnlyWhenNewerOrForced() throws Exception {
        startAndWait(null);
        // Removing the path from the log lets the next check see only what the second start
        // requested.
        assertTrue(host.store.requests.remove("/MAIN/apps.json"));
        startAndWait(null);
        assertFalse("same data version: no download", host.store.requests.contains("/MAIN/apps.json"));
        // The second start found the same data version and skipped the download; only the
        // FORCE_SYNC_DATA extra makes this third start fetch it again.
        startAndWait(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("FORCE_SYNC_DATA", true));
        assertTrue("FORCE_SYNC_DATA downloads again", host.store.requests.contains("/MAIN/apps.json"));
    }

    /**
     * Depth-first search that returns the first Button in child order, or null when the tree has
     * none.
     */
    private static Button findButton(View view) {
        if (view instanceof Button) return (Button) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = findButton(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
