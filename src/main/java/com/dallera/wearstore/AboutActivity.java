/*
 * Shows the installed version, runs an update check on a background thread, and mirrors the
 * store's own update download. On creation it shows any progress already stored under key -100 in
 * DownloadService's progress map. It then registers a receiver for PROGRESS_UPDATE broadcasts,
 * which onDestroy removes. updateProgress swaps the check button for the progress bar, and
 * resetDownloadUi swaps them back.
 */
package com.dallera.wearstore;

import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import app.ui.ScreenEventReceiver;
import app.ui2.ScalableActivity;
import app.ui2.ScreenPaddingRunnable;
import app.ui2.UpdateChecker;

/**
 * Shows the installed store version, checks for updates, and follows the store's own update
 * download (appId -100) through PROGRESS_UPDATE broadcasts.
 */
public final class AboutActivity extends ScalableActivity {
    /**
     * Holds the long version code on API 28 and up, otherwise the int versionCode widened to long.
     */
    public long currentVersionCode;
    public NestedScrollView scrollView;
    public View header;
    public Button checkButton;
    public View checkLoading;
    public View progressLayout;
    public ProgressBar progressBar;
    public TextView progressText;

    /**
     * Created with the activity, so the same instance is registered in onCreate and unregistered
     * in onDestroy.
     */
    public final ScreenEventReceiver progressReceiver = new ScreenEventReceiver(1, this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        this.scrollView = findViewById(R.id.about_root_scroll);
        this.header = findViewById(R.id.about_header);
        LinearLayout container = findViewById(R.id.about_container);
        container.post(new ScreenPaddingRunnable(container, 60, false));
        this.checkButton = findViewById(R.id.btn_check_update);
        this.checkLoading = findViewById(R.id.about_check_loading);
        this.progressLayout = findViewById(R.id.layout_about_progress);
        this.progressBar = findViewById(R.id.about_download_pb);
        this.progressText = findViewById(R.id.tv_about_progress);

        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package stops creation with IllegalStateException.
            throw new IllegalStateException(e);
        }
        this.currentVersionCode = Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
        ((TextView) findViewById(R.id.tv_about_version)).setText("版本 " + packageInfo.versionName + "(" + this.currentVersionCode + ")");

        this.checkButton.setOnClickListener(v -> {
            // The button is disabled before the thread starts, so repeated taps cannot launch
            // parallel checks; hideLoading re-enables it.
            this.checkButton.setEnabled(false);
            this.checkButton.setText("正在检测…");
            this.checkLoading.setVisibility(View.VISIBLE);
            new Thread(new UpdateChecker(this, 0)).start();
        });

        Integer progress = DownloadService.Companion.getProgressMap().get(-100L);
        if (progress != null) {
            // A download already running before this screen opened is shown at once; negative
            // stored values are clamped, so -1 shows as 0%.
            updateProgress(Math.max(progress, 0));
        }

        IntentFilter intentFilter = new IntentFilter("com.dallera.wearstore.PROGRESS_UPDATE");
        // From API 33 the export flag is passed explicitly; older levels use the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(this.progressReceiver, intentFilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(this.progressReceiver, intentFilter);
        }
        this.header.requestFocus();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws if the receiver is not registered; that exception is
            // swallowed so destruction always completes.
            unregisterReceiver(this.progressReceiver);
        } catch (Exception ignored) {
        }
    }

    public final void hideLoading() {
        this.checkLoading.setVisibility(View.GONE);
        this.checkButton.setText("检查更新");
        this.checkButton.setEnabled(true);
    }

    public final void endUpdateCheck() {
        hideLoading();
    }

    public final void updateProgress(int progress) {
        // The check button is hidden while a download runs, so a new check cannot be started
        // mid-download; progress is a percentage, so 42 reads as 42%.
        this.checkButton.setVisibility(View.GONE);
        this.progressLayout.setVisibility(View.VISIBLE);
        this.progressBar.setProgress(progress);
        this.progressText.setText("正在下载更新 " + progress + "%");
    }

    public final void resetDownloadUi() {
        // Reverses updateProgress and, through hideLoading, also re-enables and relabels the check
        // button.
        this.progressLayout.setVisibility(View.GONE);
        this.checkButton.setVisibility(View.VISIBLE);
        hideLoading();
    }

    public final void onDownloadFinished() {
        this.checkButton.requestFocus();
    }

    @Override
    public final NestedScrollView getRootScroll() {
        return this.scrollView;
    }
}
