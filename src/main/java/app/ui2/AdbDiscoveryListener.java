/*
 * Receives mDNS discovery results and writes them into a shared AdbDiscoveryState. Kind 0 records
 * the pairing port and passes host and port to the state's optional notifier. Any other kind
 * records only the connect port. Both kinds overwrite the single shared host field, so whichever
 * service reported last decides it.
 */
package app.ui2;

import io.github.muntashirakon.adb.android.AdbMdns;

import java.net.InetAddress;

public final class AdbDiscoveryListener implements AdbMdns.OnAdbDaemonDiscoveredListener {
    public final int kind;
    public final AdbDiscoveryState state;

    public AdbDiscoveryListener(AdbDiscoveryState adbDiscoveryState, int kind) {
        this.kind = kind;
        this.state = adbDiscoveryState;
    }

    @Override
    public final void onPortChanged(InetAddress inetAddress, int port) {
        switch (this.kind) {
            case 0: {
                String hostAddress;
                // A null address, or one whose text form is null, falls back to the loopback
                // address, which is also the state's starting default.
                if (inetAddress == null || (hostAddress = inetAddress.getHostAddress()) == null) {
                    hostAddress = "127.0.0.1";
                }
                AdbDiscoveryState adbDiscoveryState = this.state;
                adbDiscoveryState.host = hostAddress;
                adbDiscoveryState.pairingPort = port;
                PairingNotifier pairingNotifier = adbDiscoveryState.listener;
                if (pairingNotifier != null) {
                    pairingNotifier.invoke(hostAddress, port);
                    break;
                }
                break;
            }
            default: {
                String hostAddress;
                if (inetAddress == null || (hostAddress = inetAddress.getHostAddress()) == null) {
                    hostAddress = "127.0.0.1";
                }
                AdbDiscoveryState adbDiscoveryState2 = this.state;
                adbDiscoveryState2.host = hostAddress;
                adbDiscoveryState2.connectPort = port;
                break;
            }
        }
    }
}
