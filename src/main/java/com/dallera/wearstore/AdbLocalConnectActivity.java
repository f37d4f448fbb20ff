/*
 * Status page for the shared ADB connection in AdbHelper. It shows connected or not connected and
 * refreshes on create, on every resume, and whenever statusReceiver gets a status-changed or
 * pairing-failed broadcast. Three buttons share AdbClickListener, told apart by the index 0, 1 or
 * 2. The receiver registered in onCreate is released in onDestroy.
 */
package com.dallera.wearstore;

import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import app.ui.ScreenEventReceiver;

import io.github.muntashirakon.adb.AdbConnection;

import app.ui2.AdbClickListener;
import app.ui2.AdbHelper;
import app.ui2.ScalableActivity;

public final class AdbLocalConnectActivity extends ScalableActivity {
    public static final int $flag_inject;
    public TextView statusView;
    public final ScreenEventReceiver statusReceiver = new ScreenEventReceiver(2, this);

    static {
        $flag_inject = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adb_local_connect);
        this.statusView = (TextView) findViewById(R.id.tv_adb_status);

        View findViewById = findViewById(R.id.adb_header);
        View findViewById2 = findViewById(R.id.tv_adb_title);
        ViewUtils.formatGreenHeader(findViewById, (TextView) findViewById2);
        View findViewById3 = findViewById(R.id.adb_local_inner);
        ViewUtils.applyRoundEdgePadding(findViewById3, 80);

        findViewById(R.id.btn_refresh_status).setOnClickListener(new AdbClickListener(this, 0));
        findViewById(R.id.btn_wearos_2).setOnClickListener(new AdbClickListener(this, 1));
        findViewById(R.id.btn_wearos_3).setOnClickListener(new AdbClickListener(this, 2));

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dallera.wearstore.ADB_STATUS_CHANGED");
        intentFilter.addAction("com.dallera.wearstore.ADB_PAIRING_FAILED");
        // On API 33 and later the overload that takes an export flag is used. Older versions have
        // only the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            // 4 = RECEIVER_NOT_EXPORTED
            registerReceiver(this.statusReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.statusReceiver, intentFilter);
        }
        refreshStatus();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // This call has no try/catch, unlike the other screens. It relies on onCreate having
        // registered the receiver.
        unregisterReceiver(statusReceiver);
    }

    @Override // android.app.Activity
    public final void onResume() {
        super.onResume();
        refreshStatus();
    }

    @Override
    public final NestedScrollView getRootScroll() {
        return (NestedScrollView) findViewById(R.id.adb_local_scroll);
    }

    public final void refreshStatus() {
        AdbConnection connection = AdbHelper.adbConnection;
        // The connection counts as connected only when it is non-null and both isConnected and
        // isConnectionEstablished are true. A missing connection shows as not connected.
        boolean connected = connection != null && connection.isConnected() && connection.isConnectionEstablished();
        TextView textView = this.statusView;
        textView.setText(connected ? "状态：已连接" : "状态：未连接");
        TextView textView2 = this.statusView;
        // Two fixed ARGB ints pick the text color: one for connected, one for not connected.
        textView2.setTextColor(connected ? -16718218 : -44462);
    }
}
