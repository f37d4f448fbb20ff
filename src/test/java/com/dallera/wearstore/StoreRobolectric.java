/*
 * startHost must run once at the start of each test, before the Host is used: it clears
 * FileProvider's static root cache, points the shadowed Wi-Fi connection at the loopback address
 * and then starts the Host. waitFor is how the tests let time pass: it idles the main looper
 * between polls so that posted callbacks run while background threads make progress. topWindow and
 * visibleTexts only read views.
 */
package com.dallera.wearstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.host.Host;

/** What the tests and the start share: the stand-ins up, Wi-Fi on 127.0.0.1, waiting on the main looper, reading the screen. */
final class StoreRobolectric {
    private StoreRobolectric() {
    }

    static Host startHost() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // FileProvider keeps its roots in a static cache, which outlives each test's external files folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The private static field is reached by reflection; once cleared, FileProvider builds its
        // roots again against this test's folders.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The adb port comes from the system property stubs.adb.port, 5555 when it is unset.
        return Host.start(Host.dataDir(), 0, Integer.getInteger("stubs.adb.port", 5555));
    }

    /** Runs the main looper until the condition holds; background threads and the stand-ins work meanwhile. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 s; a condition that already holds returns after a single idle.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // The 20 ms sleep gives background threads time to work between polls.
            Thread.sleep(20);
        }
    }

    /** The window on top: the latest showing dialog, else the activity's. */
    static View topWindow(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog counts only while it is still showing; a dismissed latest dialog falls back to
        // the activity's window.
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    static List<String> visibleTexts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not shown, itself or through an ancestor, is skipped with its whole
        // subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // TextViews with null or empty text add nothing to the list.
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
