// Stand-in (stubs/): a plain watch adbd on 127.0.0.1 for runs and tests; not the device.
package stubs.host;

import java.io.BufferedReader;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A watch's adbd on 127.0.0.1: the device side of the ADB protocol (AUTH, then shell:/exec: streams with pm install
 * and install sessions), the plain pairing line protocol of AdbBridge, and mDNS answers for both services on the
 * loopback interface. It records what it received.
 */
public final class AdbdStandIn {
    private static final int CNXN = 0x4e584e43;
    private static final int AUTH = 0x48545541;
    private static final int OPEN = 0x4e45504f;
    private static final int OKAY = 0x59414b4f;
    private static final int CLSE = 0x45534c43;
    private static final int WRTE = 0x45545257;
    private static final int MAX_PAYLOAD = 256 * 1024;
    private static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
    private static final String BANNER = "device::ro.product.name=standin;ro.product.model=Wear Stand-in;ro.product.device=standin;features=cmd";

    /** Every stream destination opened, e.g. "shell:getprop ro.build.version.sdk". */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /** Byte counts of the installs that succeeded (a committed session counts as its total). */
    public final List<Long> installed = new CopyOnWriteArrayList<>();
    /** Byte counts of the installs refused as not an APK. */
    public final List<Long> rejected = new CopyOnWriteArrayList<>();
    /** Device names that paired with the right code. */
    public final List<String> paired = new CopyOnWriteArrayList<>();
    private final List<PublicKey> keys = new CopyOnWriteArrayList<>();
    private final Map<Integer, List<Part>> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger lastSession = new AtomicInteger(1000);
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    /** The watch's free storage: an install stream that would pass it fails and closes. */
    public volatile long freeBytes = Long.MAX_VALUE;
    /** How long pm takes to install before it answers Success. */
    public volatile long pmMillis;
    private volatile String pairingCode;
    private ServerSocket adbServer;
    private ServerSocket pairingServer;
    private MulticastSocket mdns;

    /** Listens for ADB on 127.0.0.1:port (0 = a free port) and for pairing on a free port. */
    public AdbdStandIn start(int port) throws IOException {
        adbServer = listen(port);
        pairingServer = listen(0);
        loop("adbd-accept", () -> {
            while (true) {
                Socket socket = adbServer.accept();
                clients.add(socket);
                thread("adbd-connection", () -> serve(socket));
            }
        });
        loop("adbd-pairing", () -> {
            while (true) {
                Socket socket = pairingServer.accept();
                thread("adbd-pair", () -> pair(socket));
            }
        });
        try {
            mdns = new MulticastSocket(5353);
            mdns.joinGroup(new InetSocketAddress(InetAddress.getByAddress(new byte[]{(byte) 224, 0, 0, (byte) 251}), 5353),
                    NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
            loop("adbd-mdns", this::answerMdns);
        } catch (IOException e) {
            mdns = null;
        }
        return this;
    }

    public int getPort() {
        return adbServer.getLocalPort();
    }

    public int getPairingPort() {
        return pairingServer.getLocalPort();
    }

    /** The code the pairing port accepts; while it is set the pairing service is announced. Null closes pairing. */
    public void setPairingCode(String code) {
        pairingCode = code;
    }

    public void stop() {
        for (Closeable c : new Closeable[]{adbServer, pairingServer, mdns}) {
            try {
                if (c != null) c.close();
            } catch (IOException ignored) {
            }
        }
        for (Socket socket : clients) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        clients.clear();
    }

    private static ServerSocket listen(int port) throws IOException {
        for (int attempt = 0; ; attempt++) {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            try {
                server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                return server;
            } catch (BindException e) {
                server.close();
                // A port closed a moment ago is released only when its accept thread has left.
                if (attempt == 100) throw e;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
    }

    private interface IoTask {
        void run() throws IOException;
    }

    private static void loop(String name, IoTask task) {
        thread(name, () -> {
            try {
                task.run();
            } catch (IOException ignored) {
            }
        });
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static final class Part {
        final long size;
        final boolean apk;

        Part(long size, boolean apk) {
            this.size = size;
            this.apk = apk;
        }
    }

    /** One open stream: the bytes it still expects, what to do with them, or a ready answer. */
    private final class Stream {
        final int local;
        final int remote;
        long expected;
        long received;
        final byte[] head = new byte[4];
        Integer session;
        String answer;

        Stream(int local, int remote) {
            this.local = local;
            this.remote = remote;
        }

        void feed(byte[] data) {
            for (int i = 0; i < data.length && received < expected; i++, received++) {
                if (received < 4) head[(int) received] = data[i];
            }
            if (received < expected) return;
            // Only the first four bytes decide whether a stream is an APK, and a zip signature is
            // enough for Success here, while a real package manager parses the whole package and
            // fails a broken one.
            boolean apk = received >= 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4;
            if (session != null) {
                List<Part> parts = sessions.get(session);
                if (parts != null) parts.add(new Part(received, apk));
                answer = "Success: streamed " + received + " bytes\n";
            } else if (apk) {
                installed.add(received);
                answer = "Success\n";
            } else {
                rejected.add(received);
                answer = "Failure [INSTALL_FAILED_INVALID_APK: Failed to parse the package]\n";
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            Map<Integer, Stream> streams = new HashMap<>();
            byte[] token = null;
            boolean online = false;
            int lastId = 0;
            while (true) {
                byte[] header = new byte[24];
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int command = h.getInt();
                int arg0 = h.getInt();
                int arg1 = h.getInt();
                byte[] data = new byte[h.getInt()];
                h.getInt();
                if (h.getInt() != ~command) throw new IOException("bad magic");
                in.readFully(data);
                if (command == CNXN) {
                    token = new byte[20];
                    random.nextBytes(token);
                    send(out, AUTH, 1, 0, token);
                } else if (command == AUTH && token != null) {
                    // A public key (arg0 3) is accepted at once here and brings the connection
                    // online, whereas a real adbd first asks on the device whether to allow that
                    // key.
                    if ((arg0 == 2 && verifies(token, data)) || arg0 == 3) {
                        if (arg0 == 3) addKey(new String(data, StandardCharsets.UTF_8));
                        online = true;
                        send(out, CNXN, 0x01000001, MAX_PAYLOAD, BANNER.getBytes(StandardCharsets.UTF_8));
                    } else {
                        random.nextBytes(token);
                        send(out, AUTH, 1, 0, token);
                    }
                } else if (command == OPEN && online) {
                    String destination = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                    commands.add(destination);
                    Stream stream = new Stream(++lastId, arg0);
                    open(stream, destination);
                    send(out, OKAY, stream.local, stream.remote, new byte[0]);
                    if (stream.answer != null) finish(out, stream);
                    else streams.put(stream.local, stream);
                } else if (command == WRTE && online) {
                    Stream stream = streams.get(arg1);
                    if (stream == null) {
                        send(out, CLSE, 0, arg0, new byte[0]);
                        continue;
                    }
                    if (stream.received + data.length > freeBytes) {
                        stream.answer = "Failure [INSTALL_FAILED_INSUFFICIENT_STORAGE]\n";
                    } else {
                        send(out, OKAY, stream.local, stream.remote, new byte[0]);
                        stream.feed(data);
                    }
                    if (stream.answer != null) {
                        streams.remove(stream.local);
                        finish(out, stream);
                    }
                } else if (command == CLSE) {
                    streams.remove(arg1);
                }
            }
        } catch (IOException ignored) {
        } finally {
            clients.remove(socket);
        }
    }

    private void finish(OutputStream out, Stream stream) throws IOException {
        if (stream.answer.equals("Success\n")) {
            try {
                Thread.sleep(pmMillis);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        if (!stream.answer.isEmpty()) send(out, WRTE, stream.local, stream.remote, stream.answer.getBytes(StandardCharsets.UTF_8));
        send(out, CLSE, stream.local, stream.remote, new byte[0]);
    }

    /** Sets what the stream expects, or its answer right away. */
    private void open(Stream stream, String destination) {
        String command = destination.replaceFirst("^(shell|exec):", "").trim();
        String[] args = command.split("\\s+");
        List<String> words = new ArrayList<>();
        long size = -1;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-S") && i + 1 < args.length) size = parseLong(args[++i]);
            else if (!args[i].startsWith("-")) words.add(args[i]);
        }
        String verb = words.size() > 1 && words.get(0).equals("pm") ? words.get(1) : "";
        if (verb.equals("install") && size > 0) {
            stream.expected = size;
        } else if (verb.equals("install")) {
            stream.answer = "Error: APK content must be streamed with -S <size>\n";
        } else if (verb.equals("install-create")) {
            int session = lastSession.incrementAndGet();
            sessions.put(session, new CopyOnWriteArrayList<>());
            stream.answer = "Success: created install session [" + session + "]\n";
        } else if (verb.equals("install-write")) {
            Integer session = words.size() > 2 ? (int) parseLong(words.get(2)) : null;
            if (session == null || !sessions.containsKey(session) || size <= 0) {
                stream.answer = "Error: unable to open session " + (words.size() > 2 ? words.get(2) : "") + "\n";
            } else {
                stream.session = session;
                stream.expected = size;
            }
        } else if (verb.equals("install-commit") || verb.equals("install-abandon")) {
            List<Part> parts = words.size() > 2 ? sessions.remove((int) parseLong(words.get(2))) : null;
            long total = 0;
            boolean apks = parts != null && !parts.isEmpty();
            for (Part part : parts == null ? List.<Part>of() : parts) {
                total += part.size;
                apks &= part.apk;
            }
            if (parts == null) {
                stream.answer = "Error: unable to open session\n";
            } else if (verb.equals("install-abandon")) {
                stream.answer = "Success\n";
            } else if (apks) {
                installed.add(total);
                stream.answer = "Success\n";
            } else {
                rejected.add(total);
                stream.answer = "Failure [INSTALL_FAILED_INVALID_APK: Failed to parse the package]\n";
            }
        } else if (args[0].equals("getprop")) {
            stream.answer = getprop(args.length > 1 ? args[1] : "");
        } else if (args[0].equals("echo")) {
            // The rest of the line is echoed exactly as typed; a real shell would strip quotes and
            // expand variables first.
            stream.answer = command.substring(4).trim() + "\n";
        } else if (args[0].equals("pm") && verb.equals("list")) {
            // Every pm list gets this one fixed package line, whatever was installed or asked for,
            // unlike a device's real pm, which lists its packages.
            stream.answer = "package:com.dallera.wearstore\n";
        } else {
            // Any other command fails here as not found, where a real shell would run it.
            stream.answer = "/system/bin/sh: " + args[0] + ": inaccessible or not found\n";
        }
    }

    private static String getprop(String key) {
        // Only these keys answer, with fixed values, and any other key gives an empty line, where
        // a device reads its actual system properties.
        switch (key) {
            case "ro.build.version.sdk": return "30\n";
            case "ro.build.version.release": return "11\n";
            case "ro.product.model": return "Wear Stand-in\n";
            case "ro.product.manufacturer": return "Stand-in\n";
            case "ro.build.characteristics": return "nosdcard,watch\n";
            default: return "\n";
        }
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void send(OutputStream out, int command, int arg0, int arg1, byte[] data) throws IOException {
        int checksum = 0;
        for (byte b : data) checksum += b & 0xff;
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(checksum).putInt(~command);
        out.write(header.array());
        out.write(data);
        out.flush();
    }

    private boolean verifies(byte[] token, byte[] signature) {
        for (PublicKey key : keys) {
            try {
                Signature s = Signature.getInstance("NONEwithRSA");
                s.initVerify(key);
                s.update(SHA1_DIGEST_INFO);
                s.update(token);
                if (s.verify(signature)) return true;
            } catch (GeneralSecurityException ignored) {
            }
        }
        return false;
    }

    /** Adds a key given in adb's format ("base64 name"); anything unreadable is accepted without being kept. */
    private void addKey(String line) {
        try {
            ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(line.split("[ \\x00]")[0].trim())).order(ByteOrder.LITTLE_ENDIAN);
            int words = b.getInt();
            b.getInt();
            BigInteger n = BigInteger.ZERO;
            for (int i = 0; i < words; i++) n = n.or(BigInteger.valueOf(b.getInt() & 0xffffffffL).shiftLeft(32 * i));
            b.position(b.position() + words * 4);
            BigInteger e = BigInteger.valueOf(b.getInt());
            keys.add(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e)));
        } catch (GeneralSecurityException | RuntimeException ignored) {
        }
    }

    private void pair(Socket socket) {
        try (socket) {
            socket.setSoTimeout(5000);
            // Pairing here is one plain text line holding the code and the key, answered OK or
            // FAIL; real wireless-debugging pairing runs over TLS with a key exchange derived from
            // the code.
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            String[] parts = line == null ? new String[0] : line.split(" ", 4);
            String code = pairingCode;
            boolean ok = parts.length >= 3 && parts[0].equals("PAIR") && code != null && parts[1].equals(code);
            if (ok) {
                addKey(parts[2]);
                paired.add(parts.length > 3 ? parts[3] : "");
            }
            socket.getOutputStream().write((ok ? "OK\n" : "FAIL\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    /** Answers PTR queries for _adb-tls-connect._tcp.local and, while pairing is open, _adb-tls-pairing._tcp.local. */
    private void answerMdns() throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[9000], 9000);
        while (true) {
            packet.setLength(9000);
            mdns.receive(packet);
            if (!packet.getAddress().isLoopbackAddress()) continue;
            try {
                ByteBuffer b = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
                if ((b.getShort(2) & 0x8000) != 0) continue;
                int questions = b.getShort(4) & 0xffff;
                b.position(12);
                for (int i = 0; i < questions; i++) {
                    String name = readName(b);
                    b.position(b.position() + 4);
                    int port = name.equals("_adb-tls-connect._tcp.local") ? getPort()
                            : name.equals("_adb-tls-pairing._tcp.local") && pairingCode != null ? getPairingPort() : -1;
                    if (port <= 0) continue;
                    byte[] reply = mdnsReply(b.getShort(0), name, port);
                    mdns.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static byte[] mdnsReply(short id, String service, int port) {
        String instance = "adb-standin." + service;
        String target = "standin.local";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer header = ByteBuffer.allocate(12).putShort(id).putShort((short) 0x8400).putShort((short) 0)
                .putShort((short) 1).putShort((short) 0).putShort((short) 2);
        out.writeBytes(header.array());
        record(out, service, 12, name(instance));
        ByteArrayOutputStream srv = new ByteArrayOutputStream();
        srv.writeBytes(new byte[]{0, 0, 0, 0, (byte) (port >> 8), (byte) port});
        srv.writeBytes(name(target));
        record(out, instance, 33, srv.toByteArray());
        record(out, target, 1, new byte[]{127, 0, 0, 1});
        return out.toByteArray();
    }

    private static void record(ByteArrayOutputStream out, String name, int type, byte[] data) {
        out.writeBytes(name(name));
        out.writeBytes(ByteBuffer.allocate(10).putShort((short) type).putShort((short) 1).putInt(120).putShort((short) data.length).array());
        out.writeBytes(data);
    }

    private static byte[] name(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String label : name.split("\\.")) {
            byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
            out.write(bytes.length);
            out.writeBytes(bytes);
        }
        out.write(0);
        return out.toByteArray();
    }

    private static String readName(ByteBuffer b) {
        StringBuilder sb = new StringBuilder();
        for (int length = b.get() & 0xff; length != 0; length = b.get() & 0xff) {
            byte[] label = new byte[length];
            b.get(label);
            if (sb.length() > 0) sb.append('.');
            sb.append(new String(label, StandardCharsets.UTF_8));
        }
        return sb.toString().toLowerCase(Locale.ROOT);
    }
}
