// Stand-in (stubs/): a local replacement of the store backend and the QR image service.
package stubs.host;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * The store backend and the QR image service: serves the files of a data folder by URL path (404 when missing)
 * and renders /v1/create-qr-code/?data=... as a PNG.
 */
public final class StoreServer {
    private final File dataDir;
    private final Map<String, byte[]> overrides = new ConcurrentHashMap<>();
    /** Paths answered 404 whatever the data folder holds. */
    public final Set<String> missing = ConcurrentHashMap.newKeySet();
    /** Path and query of every request served, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private int port;

    public StoreServer(File dataDir) {
        this.dataDir = dataDir.getAbsoluteFile();
    }

    /** Starts on 127.0.0.1:port (0 = a free port) and returns the port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "store-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        this.port = server.getAddress().getPort();
        return this.port;
    }

    public synchronized int getPort() {
        return port;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Down: the port refuses connections, as when offline. Up again: served on the same port. */
    public synchronized void setDown(boolean down) throws IOException {
        if (down) stop();
        else if (server == null) start(port);
    }

    /** Serves body at path instead of the data folder's file; null removes the override. */
    public void put(String path, byte[] body) {
        if (body == null) overrides.remove(path);
        else overrides.put(path, body);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(query == null ? path : path + "?" + query);
            byte[] body = overrides.get(path);
            String type = contentType(path);
            if (body == null && path.startsWith("/v1/create-qr-code")) {
                try {
                    body = qrPng(query == null ? "" : query);
                    type = "image/png";
                } catch (IOException e) {
                    send(exchange, 400, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            if (body == null && !missing.contains(path)) {
                File file = new File(dataDir, path).getCanonicalFile();
                if (file.isFile() && file.getPath().startsWith(dataDir.getCanonicalPath() + File.separator)) {
                    body = Files.readAllBytes(file.toPath());
                }
            }
            if (body == null) {
                send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, type, body);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String contentType(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.endsWith(".json")) return "application/json; charset=utf-8";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (p.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }

    /** The QR of the "data" parameter; "size=WxH", "ecc" (L/M/Q/H) and "margin" are honoured. */
    static byte[] qrPng(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String value = pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {
            }
            params.put(pair.substring(0, eq), value);
        }
        String[] size = params.getOrDefault("size", "200x200").split("x");
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, Integer.parseInt(params.getOrDefault("margin", "1")));
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.valueOf(params.getOrDefault("ecc", "L").toUpperCase(Locale.ROOT)));
            int width = Integer.parseInt(size[0]);
            int height = size.length > 1 ? Integer.parseInt(size[1]) : width;
            BitMatrix matrix = new QRCodeWriter().encode(params.getOrDefault("data", ""), BarcodeFormat.QR_CODE, width, height, hints);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (WriterException | IllegalArgumentException e) {
            throw new IOException("Cannot make the QR code", e);
        }
    }
}
