// Stand-in (stubs/): routes the app's fixed http(s) hosts to the local store stand-in.
package stubs.host;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Sends every http and https URL the app opens to http://127.0.0.1:&lt;store port&gt; with the same path and query.
 * Loopback URLs pass through. The factory can be set once per JVM, so the port lives in the system property
 * {@value #PORT_PROPERTY}, which a factory set from another class loader (another Robolectric sandbox) reads too.
 */
public final class Routing {
    public static final String PORT_PROPERTY = "stubs.store.port";

    private Routing() {
    }

    /** Routes to port from now on; 0 refuses every routed URL. */
    public static synchronized void install(int port) {
        System.setProperty(PORT_PROPERTY, Integer.toString(port));
        URLStreamHandler http;
        try {
            Field field = URL.class.getDeclaredField("handler");
            field.setAccessible(true);
            http = (URLStreamHandler) field.get(new URL("http://127.0.0.1/"));
        } catch (ReflectiveOperationException | IOException | RuntimeException e) {
            throw new IllegalStateException("Routing needs --add-opens java.base/java.net=ALL-UNNAMED", e);
        }
        URLStreamHandler routed = new Handler(http);
        try {
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") || protocol.equals("https") ? routed : null);
        } catch (Error alreadySet) {
            try {
                Field field = URL.class.getDeclaredField("factory");
                field.setAccessible(true);
                if (!field.get(null).getClass().getName().startsWith(Routing.class.getName())) throw alreadySet;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final class Handler extends URLStreamHandler {
        private final URLStreamHandler http;

        Handler(URLStreamHandler http) {
            this.http = http;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return openConnection(url, Proxy.NO_PROXY);
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            String host = url.getHost();
            if (url.getProtocol().equals("http") && (host.equals("127.0.0.1") || host.equals("localhost"))) {
                return new URL("http", host, url.getPort(), url.getFile(), http).openConnection(Proxy.NO_PROXY);
            }
            int port = Integer.getInteger(PORT_PROPERTY, 0);
            if (port <= 0) throw new IOException("No route to " + url + ": the store stand-in is not running");
            return new URL("http", "127.0.0.1", port, url.getFile(), http).openConnection(Proxy.NO_PROXY);
        }
    }
}
