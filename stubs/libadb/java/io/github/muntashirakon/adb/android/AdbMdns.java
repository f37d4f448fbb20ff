// Replacement (stubs/) for io.github.muntashirakon:libadb-android, which no registry serves: only the members the app calls.
package io.github.muntashirakon.adb.android;

import android.content.Context;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Looks for an ADB daemon service ("adb-tls-pairing", "adb-tls-connect") with multicast DNS queries, repeated
 * every second until stopped. Queries go out on the loopback interface only.
 */
public class AdbMdns {
    public interface OnAdbDaemonDiscoveredListener {
        void onPortChanged(@Nullable InetAddress hostAddress, int port);
    }

    private static final int TYPE_A = 1;
    private static final int TYPE_PTR = 12;
    private static final int TYPE_SRV = 33;

    private final String serviceName;
    private final OnAdbDaemonDiscoveredListener listener;
    private volatile boolean running;
    private volatile MulticastSocket socket;
    private InetAddress lastAddress;
    private int lastPort = -1;

    /**
     * The context argument is ignored in this stub, whereas the library's AdbMdns takes Android's
     * NsdManager from it and lets the platform run service discovery; here the lookup is done by
     * hand on a background thread with raw multicast DNS packets.
     */
    public AdbMdns(Context context, String serviceType, OnAdbDaemonDiscoveredListener listener) {
        String type = serviceType.startsWith("_") ? serviceType : "_" + serviceType + "._tcp";
        this.serviceName = (type + ".local").toLowerCase(Locale.ROOT);
        this.listener = listener;
    }

    public synchronized void start() {
        if (running) return;
        running = true;
        Thread thread = new Thread(this::run, "mdns-" + serviceName);
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        running = false;
        MulticastSocket s = socket;
        if (s != null) s.close();
    }

    private void run() {
        try (MulticastSocket s = new MulticastSocket(0)) {
            socket = s;
            if (!running) return;
            s.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
            s.setTimeToLive(255);
            s.setSoTimeout(250);
            byte[] query = query();
            InetSocketAddress group = new InetSocketAddress(InetAddress.getByAddress(new byte[]{(byte) 224, 0, 0, (byte) 251}), 5353);
            DatagramPacket packet = new DatagramPacket(new byte[9000], 9000);
            while (running) {
                s.send(new DatagramPacket(query, query.length, group));
                long until = System.currentTimeMillis() + 1000;
                while (running && System.currentTimeMillis() < until) {
                    try {
                        packet.setLength(9000);
                        s.receive(packet);
                        answer(packet);
                    } catch (SocketTimeoutException | RuntimeException ignored) {
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private byte[] query() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        for (String label : serviceName.split("\\.")) {
            byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
            out.write(bytes.length);
            out.writeBytes(bytes);
        }
        out.writeBytes(new byte[]{0, 0, TYPE_PTR, 0, 1});
        return out.toByteArray();
    }

    /** Reads the SRV record of an instance of the service, and the A record of its target when present. */
    private void answer(DatagramPacket packet) {
        ByteBuffer b = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
        if (packet.getLength() < 12 || (b.getShort(2) & 0x8000) == 0) return;
        int questions = b.getShort(4) & 0xffff;
        int records = (b.getShort(6) & 0xffff) + (b.getShort(8) & 0xffff) + (b.getShort(10) & 0xffff);
        b.position(12);
        for (int i = 0; i < questions; i++) {
            name(b);
            b.position(b.position() + 4);
        }
        int port = -1;
        String target = null;
        Map<String, InetAddress> addresses = new HashMap<>();
        for (int i = 0; i < records; i++) {
            String name = name(b);
            int type = b.getShort() & 0xffff;
            b.position(b.position() + 6);
            int length = b.getShort() & 0xffff;
            int end = b.position() + length;
            if (type == TYPE_SRV && name.endsWith("." + serviceName)) {
                b.position(b.position() + 4);
                port = b.getShort() & 0xffff;
                target = name(b);
            } else if (type == TYPE_A && length == 4) {
                byte[] ip = new byte[4];
                b.get(ip);
                try {
                    addresses.put(name, InetAddress.getByAddress(ip));
                } catch (IOException ignored) {
                }
            }
            b.position(end);
        }
        if (port <= 0) return;
        InetAddress address = addresses.getOrDefault(target, packet.getAddress());
        if (port != lastPort || !address.equals(lastAddress)) {
            lastPort = port;
            lastAddress = address;
            listener.onPortChanged(address, port);
        }
    }

    private static String name(ByteBuffer b) {
        StringBuilder sb = new StringBuilder();
        int resume = -1;
        for (int jumps = 0; jumps < 32; ) {
            int length = b.get() & 0xff;
            if (length == 0) break;
            if ((length & 0xc0) == 0xc0) {
                int pointer = ((length & 0x3f) << 8) | (b.get() & 0xff);
                if (resume < 0) resume = b.position();
                b.position(pointer);
                jumps++;
                continue;
            }
            byte[] label = new byte[length];
            b.get(label);
            if (sb.length() > 0) sb.append('.');
            sb.append(new String(label, StandardCharsets.UTF_8));
        }
        if (resume >= 0) b.position(resume);
        return sb.toString().toLowerCase(Locale.ROOT);
    }
}
