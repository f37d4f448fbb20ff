/*
 * Receives PackageInstaller status broadcasts and turns each one into an action. A
 * pending-user-action status opens the system confirmation screen. Any other status leads to a
 * result report and then a progress update. sendInstallReport broadcasts INSTALL_GUI_REPORT to
 * this app's package only, with a success flag and a reason text. sendProgressUpdate broadcasts
 * PROGRESS_UPDATE with the appId and isDone set to true. On every final outcome the report is sent
 * before the progress update.
 */
package com.dallera.wearstore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class InstallResultReceiver extends BroadcastReceiver {

    /**
     * No target package is set here, unlike sendInstallReport. isDone is always true, so this call
     * can only signal that an app's install has finished.
     */
    public static void sendProgressUpdate(Context context, long appId) {
        Intent intent = new Intent("com.dallera.wearstore.PROGRESS_UPDATE");
        intent.putExtra("appId", appId);
        intent.putExtra("isDone", true);
        context.sendBroadcast(intent);
    }

    public static void sendInstallReport(Context context, boolean success, String reason) {
        Intent intent = new Intent("com.dallera.wearstore.INSTALL_GUI_REPORT");
        intent.putExtra("success", success);
        intent.putExtra("reason", reason);
        // setPackage limits delivery to this app's receivers, such as the one
        // PackageInstallerActivity registers for this action.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");

        // A missing STATUS reads as STATUS_FAILURE, so an intent without a status ends in the
        // failure branch. A missing appId reads as -1 and is passed on unchanged.
        int status = intent.getIntExtra("android.content.pm.extra.STATUS", PackageInstaller.STATUS_FAILURE);
        String statusMessage = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
        int legacyStatus = intent.getIntExtra("android.content.pm.extra.LEGACY_STATUS", 0);
        long appId = intent.getLongExtra("appId", -1L);

        // Pending user action: show the system confirmation screen
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmIntent;
            // From API 33 the untyped getParcelableExtra is deprecated, so the typed one reads the
            // extra instead.
            if (Build.VERSION.SDK_INT >= 33) {
                confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            } else {
                confirmIntent = intent.getParcelableExtra("android.intent.extra.INTENT");
            }
            if (confirmIntent != null) {
                confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // This branch returns without a report or progress update, so nothing reaches the UI
            // for this status.
            context.startActivity(confirmIntent);
            return;
        }

        if (status != PackageInstaller.STATUS_SUCCESS) {
            // Abort is checked before the message matching, so a cancelled install always gets its
            // own reason and is never classified by its message text.
            if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                sendInstallReport(context, false, "用户取消了安装");
                sendProgressUpdate(context, appId);
                return;
            }

            String reason;
            // Each branch matches either a substring of the status message or a legacy code, and
            // the first match wins. For example, a null message with legacyStatus -4 fails the
            // first test and picks the second reason. PERMISSION_DENIED can only be matched
            // through the message.
            if ((statusMessage != null && statusMessage.contains("NO_MATCHING_ABIS")) || legacyStatus == -113) {
                reason = "设备处理器架构不匹配\n(请检查ZIP包内是否包含适合手表的ABI)";
            } else if ((statusMessage != null && statusMessage.contains("INSUFFICIENT_STORAGE")) || legacyStatus == -4) {
                reason = "手表存储空间不足";
            } else if ((statusMessage != null && statusMessage.contains("INVALID_APK")) || legacyStatus == -2) {
                reason = "安装包已损坏或格式不正确";
            } else if ((statusMessage != null && statusMessage.contains("UPDATE_INCOMPATIBLE")) || legacyStatus == -7) {
                reason = "签名冲突\n(请先卸载旧版本应用)";
            } else if (statusMessage != null && statusMessage.contains("PERMISSION_DENIED")) {
                reason = "安装权限被拒绝";
            } else {
                // The fallback appends the raw status message. If there is no message it shows the
                // legacy code instead, e.g. legacy 0 ends the text with "(0)".
                reason = "安装失败\n原因: " +
                        (statusMessage == null ? "未知错误(" + legacyStatus + ")" : statusMessage);
            }

            // The full status, message and legacy code go to the log, while the user sees only the
            // mapped reason.
            Log.e("InstallSystem", "安装失败详情: Status=" + status + ", Msg=" + statusMessage + ", Legacy=" + legacyStatus);
            sendInstallReport(context, false, reason);
            sendProgressUpdate(context, appId);
            return;
        }

        // Success branch
        sendInstallReport(context, true, "安装成功");
        sendProgressUpdate(context, appId);
    }
}
