/*
 * Runs one ADB operation chosen by the mode string and reports its outcome to the console
 * activity. A null result from the helper counts as success, and in pair mode that success leads
 * to a second, direct connect. Any exception is turned into its stack-trace text and shown the
 * same way.
 */
package app.ui2;

import android.util.Log;

import com.dallera.wearstore.AdbConsoleActivity;

public final class AdbPairingTask implements Runnable {
    public final AdbConsoleActivity activity;
    public final String mode;
    public final String pairingCode;
    public final String host;
    public final int port;

    public AdbPairingTask(AdbConsoleActivity activity, String mode, String host, int port, String pairingCode) {
        this.activity = activity;
        this.mode = mode;
        this.host = host;
        this.port = port;
        this.pairingCode = pairingCode;
    }

    @Override
    public final void run() {
        String host = this.host;
        AdbConsoleActivity activity = this.activity;
        String mode = this.mode;

        String pairingCode = this.pairingCode;
        int port = this.port;

        try {
            AdbHelper.getKeyManager(activity);
            // Any mode other than "AUTO_CONNECT" or "PAIR" falls through to a direct connect on
            // host and port.
            String str = mode.equals("AUTO_CONNECT") ? AdbHelper.autoConnect(activity) : mode.equals("PAIR") ? AdbHelper.pairDevice(port, activity, host, pairingCode) : AdbHelper.connectDirect(port, activity, host);

            // A successful pairing is followed by a connect on the connection port
            if (str == null && mode.equals("PAIR")) {
                Thread.sleep(1500L);
                // The connection port comes from the launching intent's "CONN_PORT" extra, or 5555
                // if that extra is absent.
                str = AdbHelper.connectDirect(activity.getIntent().getIntExtra("CONN_PORT", 5555), activity, host);
            }
            activity.showError(str);

        } catch (Exception e) {
            activity.showError(Log.getStackTraceString(e));
        }

    }
}
