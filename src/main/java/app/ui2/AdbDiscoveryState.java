/*
 * Shared holder for ADB discovery results. It creates two mDNS watchers, one for the TLS pairing
 * service type and one for the TLS connect service type, and each reports back into this object.
 * Both ports stay -1 until a watcher reports.
 */
package app.ui2;

import com.dallera.wearstore.AdbPairingMethodActivity;

import io.github.muntashirakon.adb.android.AdbMdns;

public final class AdbDiscoveryState {
    public PairingNotifier listener;
    public final AdbMdns pairingMdns;
    public final AdbMdns connectMdns;
    public String host = "127.0.0.1";
    public int pairingPort = -1;
    public int connectPort = -1;

    public AdbDiscoveryState(AdbPairingMethodActivity activity) {
        AdbDiscoveryListener listener = new AdbDiscoveryListener(this, 0);
        this.pairingMdns = new AdbMdns(activity, "adb-tls-pairing", listener);
        AdbDiscoveryListener other = new AdbDiscoveryListener(this, 1);
        this.connectMdns = new AdbMdns(activity, "adb-tls-connect", other);
    }
}
