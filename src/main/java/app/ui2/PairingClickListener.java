/*
 * Handles the two buttons of the pairing-method screen. Mode 0 opens a full-screen dialog for the
 * pairing code once discovery has found a pairing port. Its confirm button goes to
 * DialogActionListener mode 0, which receives the dialog view, the dialog and the activity. Any
 * other mode starts notification-guided discovery, first asking for the notification permission on
 * Android 13 and later.
 */
package app.ui2;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dallera.wearstore.AdbPairingMethodActivity;
import com.dallera.wearstore.R;

import androidx.core.content.ContextCompat;
import kotlin.jvm.internal.Intrinsics;

public final class PairingClickListener implements View.OnClickListener {
    public final int mode;
    public final AdbPairingMethodActivity activity;

    public PairingClickListener(AdbPairingMethodActivity adbPairingMethodActivity, int i) {
        this.mode = i;
        this.activity = adbPairingMethodActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.mode;
        AdbPairingMethodActivity adbPairingMethodActivity = this.activity;
        switch (i) {
            case 0:
                AdbDiscoveryState helper = adbPairingMethodActivity.discoveryHelper;
                if (helper == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("discoveryHelper");
                    throw null;
                } else if (helper.pairingPort == -1) {
                    Toast.makeText(adbPairingMethodActivity, "未搜寻到信号，请在手表设置中开启配对界面", Toast.LENGTH_SHORT).show();
                } else {
                    Dialog dialog = new Dialog(adbPairingMethodActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    // Inflated with a null parent because setContentView makes the dialog its
                    // container.
                    View dialogView = adbPairingMethodActivity.getLayoutInflater().inflate(R.layout.dialog_adb_pairing, null);
                    dialog.setContentView(dialogView);
                    ((Button) dialogView.findViewById(R.id.btn_confirm_pair)).setOnClickListener(new DialogActionListener(dialogView, dialog, adbPairingMethodActivity, 0));
                    dialog.show();
                }
                return;
            default:
                // From API 33 on, POST_NOTIFICATIONS is a runtime permission. Without it the click
                // stops after requesting it (request code 101), so the user has to tap again once
                // it is granted.
                if (Build.VERSION.SDK_INT >= 33) {
                    if (ContextCompat.checkSelfPermission(adbPairingMethodActivity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(adbPairingMethodActivity, "请先允许“通知权限”以使用此功能", Toast.LENGTH_LONG).show();
                        adbPairingMethodActivity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 101);
                        return;
                    }
                }
                // Setting discoveryRunning is the only state change here; the toast tells the user
                // that a notification will help them connect the watch.
                adbPairingMethodActivity.discoveryRunning = true;
                Toast.makeText(adbPairingMethodActivity, "一条来自磨损市场的通知将帮助您连接手表", Toast.LENGTH_LONG).show();
                return;
        }
    }
}
