/*
 * Runs the install screen. The header text depends on the IS_ADB extra. A receiver for
 * INSTALL_GUI_REPORT is registered before ViewUtils.runInstall starts the install of the FILE
 * path. A result-scroll runnable is posted. The back key does nothing while allowBack is false.
 * The receiver is unregistered in onDestroy.
 */
package com.dallera.wearstore;

import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import java.io.File;

import app.ui.ScreenEventReceiver;

import app.ui2.DispatchClickListener;
import app.ui2.ScalableActivity;
import app.ui2.ScreenPaddingRunnable;
import app.ui2.ScrollToResultRunnable;

import kotlin.jvm.internal.Intrinsics;

public final class PackageInstallerActivity extends ScalableActivity {
    public static final int DEFAULT_FLAG = 0;

    public NestedScrollView scrollRoot;
    public TextView tvHeader;
    public View layoutStatus;
    public TextView tvResultTitle;
    public TextView tvResultReason;
    public Button btnExit;
    /**
     * Starts false and is only read in this class, so back presses are ignored until other code
     * sets it.
     */
    public boolean allowBack = false;
    /**
     * One receiver instance per activity. The same object is registered in onCreate and
     * unregistered in onDestroy.
     */
    public final ScreenEventReceiver resultReceiver = new ScreenEventReceiver(6, this);

    @Override
    public final void onBackPressed() {
        if (this.allowBack) {
            super.onBackPressed();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_package_installer);

        this.scrollRoot = (NestedScrollView) findViewById(R.id.pi_root_scroll);
        this.tvHeader = (TextView) findViewById(R.id.tv_pi_header_title);
        this.layoutStatus = findViewById(R.id.layout_pi_status);
        this.tvResultTitle = (TextView) findViewById(R.id.tv_pi_result_title);
        this.tvResultReason = (TextView) findViewById(R.id.tv_pi_result_reason);
        this.btnExit = (Button) findViewById(R.id.btn_pi_exit);

        View rootContainer = findViewById(R.id.pi_root_container);
        Intrinsics.checkNotNullExpressionValue(rootContainer, "findViewById(...)");
        rootContainer.post(new ScreenPaddingRunnable(rootContainer, 0, false));

        // Defaults to false. The flag picks the header text and is also passed to runInstall.
        boolean isAdb = getIntent().getBooleanExtra("IS_ADB", false);
        TextView header = this.tvHeader;
        if (header != null) {
            header.setText(isAdb ? "ADB 安装" : "PackageInstaller");
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("tvHeader");
            throw null;
        }

        // The exit-button check wraps the rest of setup, so a missing btnExit throws before the
        // receiver is registered or the install starts.
        View exitButton = this.btnExit;
        if (exitButton != null) {
            exitButton.setOnClickListener(new DispatchClickListener(12, this));
            IntentFilter intentFilter = new IntentFilter("com.dallera.wearstore.INSTALL_GUI_REPORT");
            // From API 33 registerReceiver takes an explicit export flag, here RECEIVER_EXPORTED.
            // Older releases use the two-argument form.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(this.resultReceiver, intentFilter, RECEIVER_EXPORTED);
            } else {
                registerReceiver(this.resultReceiver, intentFilter);
            }
            // The install starts only now, so a report sent at once still reaches this screen.
            String file = getIntent().getStringExtra("FILE");
            // bundle is null only on first creation, so a recreated activity does not start a
            // second install. Without FILE the screen shows but nothing is installed.
            if (bundle == null && file != null) {
                ViewUtils.runInstall(getApplicationContext(), new File(file), isAdb);
            }
            NestedScrollView scroll = this.scrollRoot;
            if (scroll != null) {
                // Posting defers the runnable until after the current layout pass.
                scroll.post(new ScrollToResultRunnable(this, 0));
                return;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("scrollRoot");
                throw null;
            }
        }
        Intrinsics.throwUninitializedPropertyAccessException("btnExit");
        throw null;
    }

    @Override
    public final NestedScrollView getRootScroll() {
        NestedScrollView scrollView = this.scrollRoot;
        if (scrollView != null) {
            return scrollView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("scrollRoot");
        throw null;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException if the receiver was never registered,
        // e.g. when onCreate threw first. That exception is caught and ignored here.
        try {
            unregisterReceiver(this.resultReceiver);
        } catch (Exception e) {
        }
    }
}
