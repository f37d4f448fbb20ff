// Stand-in (stubs/): starts the local replacements of the store backend, the QR service and the watch.
package stubs.host;

import java.io.File;
import java.io.IOException;

/**
 * The app's outside world on 127.0.0.1: the store and QR server on the data folder with every http(s) URL routed
 * to it, and the watch's adbd stand-in.
 */
public final class Host {
    public final StoreServer store;
    public final AdbdStandIn adbd;

    private Host(StoreServer store, AdbdStandIn adbd) {
        this.store = store;
        this.adbd = adbd;
    }

    /** The data folder: system property "stubs.data", else stubs/data under the working directory. */
    public static File dataDir() {
        return new File(System.getProperty("stubs.data", "stubs/data"));
    }

    public static Host start(File dataDir, int httpPort, int adbPort) throws IOException {
        StoreServer store = new StoreServer(dataDir);
        AdbdStandIn adbd = new AdbdStandIn();
        try {
            Routing.install(store.start(httpPort));
            adbd.start(adbPort);
        } catch (IOException | RuntimeException e) {
            store.stop();
            adbd.stop();
            throw e;
        }
        return new Host(store, adbd);
    }

    public void stop() {
        Routing.install(0);
        store.stop();
        adbd.stop();
    }
}
