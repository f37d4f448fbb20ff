/*
 * Handles taps on the install-method choices, with one listener per choice numbered by the
 * constructor. Each choice stores its method code through ViewUtils and refreshes the highlight.
 * It then installs the pending file, except choice 2, which opens the local ADB connect screen
 * instead. The last choice first checks that a particular external app package is installed; if
 * not, it shows a full-screen hint dialog and stores nothing.
 */
package app.ui2;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.core.widget.NestedScrollView;

import com.dallera.wearstore.AdbLocalConnectActivity;
import com.dallera.wearstore.DownloadService;
import com.dallera.wearstore.InstallMethodActivity;
import com.dallera.wearstore.R;
import com.dallera.wearstore.ViewUtils;

import java.util.ArrayList;

public final class InstallMethodClickListener implements View.OnClickListener {
    public final int method;
    public final InstallMethodActivity activity;

    public InstallMethodClickListener(InstallMethodActivity installMethodActivity, int i) {
        this.method = i;
        this.activity = installMethodActivity;
    }

    @Override
    public final void onClick(View view) {
        InstallMethodActivity activity = this.activity;
        switch (this.method) {
            case 0:
                ArrayList arrayList = DownloadService.downloadTasks;
                // Choices and stored codes differ: choice 0 stores 0, 1 stores 2, 2 stores 3, and
                // any other choice stores 1.
                ViewUtils.setInstallMethod(activity, 0);
                activity.updateMethodHighlight();
                activity.installPendingFile();
                return;
            case 1:
                ArrayList arrayList2 = DownloadService.downloadTasks;
                ViewUtils.setInstallMethod(activity, 2);
                activity.updateMethodHighlight();
                activity.installPendingFile();
                return;
            case 2:
                ArrayList arrayList3 = DownloadService.downloadTasks;
                ViewUtils.setInstallMethod(activity, 3);
                activity.updateMethodHighlight();
                // No install starts here; this choice only opens the local ADB connect screen.
                activity.startActivity(new Intent(activity, AdbLocalConnectActivity.class));
                return;
            default:
                try {
                    // getPackageInfo throws when the package is missing, so reaching the catch
                    // means it is not installed.
                    activity.getPackageManager().getPackageInfo("dev.dworks.apps.anexplorer", 0);
                } catch (Exception e) {
                    // Uses a full-screen black theme, and the window is also stretched to match
                    // its parent below.
                    Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    View inflate = activity.getLayoutInflater().inflate(R.layout.dialog_an_not_found, (ViewGroup) null);
                    dialog.setContentView(inflate);
                    NestedScrollView nestedScrollView = (NestedScrollView) inflate.findViewById(R.id.an_hint_scroll);
                    View findViewById = inflate.findViewById(R.id.an_hint_container);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
                    ViewUtils.applyDialogScale(findViewById, false);
                    ((Button) inflate.findViewById(R.id.btn_an_hint_ok)).setOnClickListener(new DismissClickListener(dialog, 1));
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        window.setBackgroundDrawableResource(android.R.color.black);
                        // Generic motion events on the dialog's window are handed to a
                        // ScrollMotionListener with the hint scroll view, for non-touch scroll
                        // input.
                        window.getDecorView().setOnGenericMotionListener(new ScrollMotionListener(nestedScrollView, 1));
                    }
                    dialog.show();
                    // Posted so that it runs after the dialog is shown.
                    nestedScrollView.post(new FocusRunnable(nestedScrollView, 1));
                    return;
                }
                // Only reached when the package lookup succeeded.
                ArrayList arrayList4 = DownloadService.downloadTasks;
                ViewUtils.setInstallMethod(activity, 1);
                activity.updateMethodHighlight();
                activity.installPendingFile();
                return;
        }
    }
}
