/*
 * Screen for choosing manual or notification-based ADB pairing. While it is open, it listens for
 * status-changed broadcasts and runs two mDNS discoveries, one for pairing and one for connect,
 * through an AdbDiscoveryState whose listener is a PairingNotifier. Both discoveries start in
 * onCreate and are stopped in onDestroy, along with the receiver.
 */
package com.dallera.wearstore;

import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import app.ui.ScreenEventReceiver;

import app.ui2.AdbDiscoveryState;
import app.ui2.PairingClickListener;
import app.ui2.PairingNotifier;
import app.ui2.ScalableActivity;

public final class AdbPairingMethodActivity extends ScalableActivity {
    public static final int $flag_inject;
    public boolean discoveryRunning;
    public AdbDiscoveryState discoveryHelper;
    public final ScreenEventReceiver statusReceiver = new ScreenEventReceiver(3, this);

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_adb_pairing_method);

        View headerView = findViewById(R.id.method_header);
        TextView titleView = findViewById(R.id.tv_method_title);
        ViewUtils.formatGreenHeader(headerView, titleView);
        View contentView = findViewById(R.id.method_inner_content);
        ViewUtils.applyRoundEdgePadding(contentView, 80);

        IntentFilter intentFilter = new IntentFilter("com.dallera.wearstore.ADB_STATUS_CHANGED");
        if (Build.VERSION.SDK_INT >= 33) {
            // 4 = RECEIVER_NOT_EXPORTED
            registerReceiver(statusReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, intentFilter);
        }

        // The listener is set before start(), so discovery results arriving right after start
        // reach PairingNotifier.
        this.discoveryHelper = new AdbDiscoveryState(this);
        discoveryHelper.listener = new PairingNotifier(this);
        // If a start fails, the error is only logged. The screen stays usable, just without
        // discovery.
        try {
            discoveryHelper.pairingMdns.start();
            discoveryHelper.connectMdns.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        findViewById(R.id.btn_method_manual).setOnClickListener(new PairingClickListener(this, 0));
        findViewById(R.id.btn_method_notification).setOnClickListener(new PairingClickListener(this, 1));
        headerView.requestFocus();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        try {
            // Failures here are swallowed, so an unregister error cannot prevent the discoveries
            // below from being stopped.
            unregisterReceiver(statusReceiver);
        } catch (Exception ignored) {}

        AdbDiscoveryState discoveryHelper = this.discoveryHelper;
        try {
            discoveryHelper.pairingMdns.stop();
            discoveryHelper.connectMdns.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final NestedScrollView getRootScroll() {
        return (NestedScrollView) findViewById(R.id.method_root_scroll);
    }

    static {
        $flag_inject = 0;
    }
}
