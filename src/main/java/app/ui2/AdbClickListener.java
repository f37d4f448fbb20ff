/*
 * Routes clicks for several buttons of the local ADB connect screen through one listener class,
 * where the index fixed at construction picks the action each time onClick runs.
 */
package app.ui2;

import android.content.Intent;
import android.view.View;

import com.dallera.wearstore.AdbConsoleActivity;
import com.dallera.wearstore.AdbLocalConnectActivity;
import com.dallera.wearstore.AdbPairingMethodActivity;

public final class AdbClickListener implements android.view.View.OnClickListener {
    public final int index;
    public final AdbLocalConnectActivity activity;

    public AdbClickListener(AdbLocalConnectActivity activity, int i) {
        this.index = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.index;
        AdbLocalConnectActivity adbLocalConnectActivity = this.activity;
        // Index 0 refreshes the screen's status, 1 opens the console with MODE set to AUTO_CONNECT
        // for that screen to read, and any other value, negatives included, opens the
        // pairing-method screen.
        switch (i) {
            case 0:
                adbLocalConnectActivity.refreshStatus();
                break;
            case 1:
                Intent intent = new Intent(adbLocalConnectActivity, AdbConsoleActivity.class);
                intent.putExtra("MODE", "AUTO_CONNECT");
                adbLocalConnectActivity.startActivity(intent);
                break;
            default:
                adbLocalConnectActivity.startActivity(new Intent(adbLocalConnectActivity, AdbPairingMethodActivity.class));
                break;
        }
    }
}
