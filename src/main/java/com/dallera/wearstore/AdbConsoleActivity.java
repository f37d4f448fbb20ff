/*
 * Console screen for an ADB pairing or connection attempt. It reads MODE, IP, PORT and CODE from
 * the intent, filling in defaults when they are missing. In SHOW_ERROR mode it only shows the
 * passed error. In any other mode it starts an AdbPairingTask on a new thread. While the screen is
 * alive, AdbHelper log output reaches it through a static listener, which is cleared in onDestroy.
 */
package com.dallera.wearstore;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import app.ui2.AdbHelper;
import app.ui2.AdbPairingTask;
import app.ui2.AdbQrTask;
import app.ui2.CallbackDispatcher;
import app.ui2.DispatchClickListener;
import app.ui2.ScalableActivity;
import app.ui2.ScreenPaddingRunnable;

public final class AdbConsoleActivity extends ScalableActivity {
    public static final int $flag_inject;
    public TextView outputView;
    public NestedScrollView scrollView;

    public ImageView errorQrView;
    public View qrLayout;
    public String title = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adb_console);

        scrollView = findViewById(R.id.console_scroll);
        outputView = findViewById(R.id.tv_terminal_output);
        qrLayout = findViewById(R.id.layout_console_qr);
        errorQrView = findViewById(R.id.iv_error_qr);
        LinearLayout linearLayout = findViewById(R.id.console_container);
        ScreenPaddingRunnable screenPaddingRunnable = new ScreenPaddingRunnable(linearLayout, 80, true);
        linearLayout.post(screenPaddingRunnable);
        findViewById(R.id.btn_console_exit).setOnClickListener(new DispatchClickListener(5, this));
        // This is a static field, so it must be nulled in onDestroy. Otherwise it keeps pointing
        // at a destroyed activity.
        AdbHelper.logListener = new CallbackDispatcher(0, this);
        String stringExtra = getIntent().getStringExtra("MODE");
        if (stringExtra == null) {
            stringExtra = "CONNECT";
        }
        String stringExtra2 = getIntent().getStringExtra("IP");
        if (stringExtra2 == null) {
            stringExtra2 = "127.0.0.1";
        }
        int intExtra = getIntent().getIntExtra("PORT", 5555);
        String stringExtra3 = getIntent().getStringExtra("CODE");
        String str = stringExtra3 != null ? stringExtra3 : "";

        // PAIR and AUTO_CONNECT each get their own title. Every other mode, including the CONNECT
        // default, gets the direct-connect title. SHOW_ERROR then replaces the title with
        // CURRENT_MODE_NAME, or "ADB Error" when that extra is missing.
        if (stringExtra.equals("PAIR")) {
            this.title = "配对模式";
        } else {
            this.title = stringExtra.equals("AUTO_CONNECT") ? "自动连接" : "直接连接";
        }

        if (stringExtra.equals("SHOW_ERROR")) {
            String stringExtra4 = getIntent().getStringExtra("ERROR_STACK");
            String stringExtra5 = getIntent().getStringExtra("CURRENT_MODE_NAME");
            this.title = stringExtra5 == null ? "ADB Error" : stringExtra5;
            showError(stringExtra4);
        } else {
            // The pairing or connecting work runs off the main thread, so onCreate returns without
            // waiting for it.
            new Thread(new AdbPairingTask(this, stringExtra, stringExtra2, intExtra, str)).start();
        }
    }

    static {
        $flag_inject = 0;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        AdbHelper.logListener = null;
    }

    public final void showError(String msg) {
        // Posting through runOnUiThread lets worker threads such as the pairing task call
        // showError.
        runOnUiThread(new AdbQrTask(msg, this));
    }

    @Override
    public final NestedScrollView getRootScroll() {
        return this.scrollView;
    }
}
