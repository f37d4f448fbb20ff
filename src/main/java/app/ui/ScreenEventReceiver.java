/*
 * One broadcast receiver class serves several screens. The kind field picks a branch, and target
 * is cast to that branch's activity type, so the two constructor arguments must match or the cast
 * throws ClassCastException. Depending on the branch, it shows download progress or results,
 * refreshes a status screen or a list, closes a pairing screen once the shared ADB connection is
 * up, or shows an install result. Every extra read allows for a null intent and falls back to a
 * default value.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dallera.wearstore.AboutActivity;
import com.dallera.wearstore.AdbLocalConnectActivity;
import com.dallera.wearstore.AdbPairingMethodActivity;
import com.dallera.wearstore.DetailActivity;
import com.dallera.wearstore.DownloadManagerActivity;
import com.dallera.wearstore.PackageInstallerActivity;

import app.ui2.AdbHelper;
import app.ui2.ScrollToResultRunnable;

import io.github.muntashirakon.adb.AdbConnection;

public final class ScreenEventReceiver extends BroadcastReceiver {
    /**
     * Values 1 to 5 select their own branches, and any other value falls into the install-result
     * branch.
     */
    public final int kind;
    public final Object target;
    public ScreenEventReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
    @Override
    public final void onReceive(Context context, Intent intent) {
        switch(kind) {
        case 1: {
            AboutActivity activity = (AboutActivity) target;
            // A missing appId reads as 0, which never equals -100, so such broadcasts are ignored.
            long appId = intent != null ? intent.getLongExtra("appId", 0) : 0;
            long DADB_APP_ID = -100L;
            if (appId == DADB_APP_ID) {
                boolean isDone = intent != null && intent.getBooleanExtra("isDone", false);
                boolean isError = intent != null && intent.getBooleanExtra("isError", false);
                
                // Done and error end the same way: the download UI is reset first, then the finish
                // callback runs.
                if (isDone || isError) {
                    activity.resetDownloadUi();
                    activity.onDownloadFinished();
                } else {
                    // With neither flag set, the broadcast is a progress update, and a missing
                    // progress value shows as 0.
                    int progress = intent != null ? intent.getIntExtra("progress", 0) : 0;
                    activity.updateProgress(progress);
                }
            }
            break;
        }
        case 2: {
            AdbLocalConnectActivity activity = (AdbLocalConnectActivity) target;
            activity.refreshStatus();
            break;
        }
        case 3: {
            AdbPairingMethodActivity activity = (AdbPairingMethodActivity) target;
            // The connection is read from AdbHelper's static field; while it is null, the screen
            // stays open.
            AdbConnection adbConnection = AdbHelper.adbConnection;
            if (adbConnection != null) {
                // The screen closes only when both isConnected and isConnectionEstablished are
                // true.
                if (adbConnection.isConnected() && adbConnection.isConnectionEstablished()) {
                    activity.finish();
                }
            }
            break;
        }
        case 4: {
            DetailActivity activity = (DetailActivity) target;
            // 检查是否是当前下载的应用
            long appId = intent != null ? intent.getLongExtra("appId", -1) : -1;
            // A missing appId defaults to -1, so it matches only if the current app's id is also
            // -1; currentApp must be non-null here.
            if (appId == activity.currentApp.getId()) {
                boolean isDone = intent != null && intent.getBooleanExtra("isDone", false);
                boolean isCancelled = intent != null && intent.getBooleanExtra("isCancelled", false);
                boolean isError = intent != null && intent.getBooleanExtra("isError", false);

                // isDone is checked first, so a broadcast marked both done and error takes the
                // done path.
                if (isDone) {
                    // 下载完成，恢复UI状态
                    activity.layoutProgress.setVisibility(View.GONE);
                    activity.btnAction.setVisibility(View.VISIBLE);
                    activity.refreshButtonState();

                    // A done broadcast that is also marked cancelled restores the button but keeps
                    // the screen open.
                    if (!isCancelled) {
                        activity.finish();
                    }
                } else if (isError) {
                    // 下载出错，恢复UI状态
                    activity.layoutProgress.setVisibility(View.GONE);
                    activity.btnAction.setVisibility(View.VISIBLE);
                    activity.refreshButtonState();
                } else {
                    // 更新进度
                    int progress = intent != null ? intent.getIntExtra("progress", 0) : 0;
                    boolean isWaiting = intent != null && intent.getBooleanExtra("isWaiting", false);
                    activity.showProgress(progress, isWaiting);
                }
            }
            break;
        }
        case 5: {
            DownloadManagerActivity activity = (DownloadManagerActivity) target;
            // recyclerView must already be assigned; a missing adapter is skipped instead of
            // causing an error.
            RecyclerView rv = activity.recyclerView;
            RecyclerView.Adapter<?> adapter = rv.getAdapter();
            if (adapter != null) {
                // The whole list is rebound because the broadcast does not say which item changed.
                adapter.notifyDataSetChanged();
            }
            break;
        }
        default: {
             // A missing success flag counts as failure, and a missing reason becomes an empty
             // string, so setText always gets a non-null value.
             boolean success = intent != null && intent.getBooleanExtra("success", false);
             String reason = intent != null ? intent.getStringExtra("reason") : null;
             if (reason == null) {
                 reason = "";
             }

             PackageInstallerActivity activity = (PackageInstallerActivity) target;
             // 恢复UI
             activity.allowBack = true;
             activity.layoutStatus.setVisibility(View.GONE);
             activity.btnExit.setVisibility(View.VISIBLE);
             // The title is shown for both outcomes, but the reason view is made visible only on
             // failure.
             activity.tvResultTitle.setVisibility(View.VISIBLE);

             if (success) {
                 activity.tvResultTitle.setText("安装成功");
                 activity.tvResultTitle.setTextColor(Color.parseColor("#00E676"));
             } else {
                 activity.tvResultTitle.setText("安装失败");
                 activity.tvResultTitle.setTextColor(Color.parseColor("#FF5252"));
                 activity.tvResultReason.setVisibility(View.VISIBLE);
                 activity.tvResultReason.setText(reason);
             }

             // Posting defers the scroll to a later turn of the main-thread queue, so it runs
             // after the visibility and text changes above; 1 is passed through to
             // ScrollToResultRunnable as given.
             activity.scrollRoot.post(new ScrollToResultRunnable(activity, 1));
             break;
        }
        }
    }
}
