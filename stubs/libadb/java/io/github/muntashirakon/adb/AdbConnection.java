// Replacement (stubs/) for io.github.muntashirakon:libadb-android, which no registry serves: only the members the app calls.
package io.github.muntashirakon.adb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One ADB transport over TCP: the CNXN/AUTH handshake, then OPEN/OKAY/WRTE/CLSE streams multiplexed on the socket.
 */
public class AdbConnection {
    static final int CNXN = 0x4e584e43;
    static final int AUTH = 0x48545541;
    static final int OPEN = 0x4e45504f;
    static final int OKAY = 0x59414b4f;
    static final int CLSE = 0x45534c43;
    static final int WRTE = 0x45545257;
    static final int STLS = 0x534c5453;
    static final int AUTH_TOKEN = 1;
    static final int AUTH_SIGNATURE = 2;
    static final int AUTH_RSAPUBLICKEY = 3;
    static final int VERSION_MIN = 0x01000000;
    static final int VERSION_SKIP_CHECKSUM = 0x01000001;
    static final int MAX_PAYLOAD = 1024 * 1024;
    static final int KEY_WORDS = 2048 / 32;
    private static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int HANDSHAKE_TIMEOUT = 30000;

    private final String host;
    private final int port;
    private final String deviceName;
    private final int api;
    private final KeyPair keyPair;
    private final Map<Integer, AdbStream> streams = new ConcurrentHashMap<>();
    private final AtomicInteger lastLocalId = new AtomicInteger();
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;
    private volatile boolean connected;
    private volatile boolean established;
    int maxData = MAX_PAYLOAD;

    private AdbConnection(Builder builder) {
        this.host = builder.host;
        this.port = builder.port;
        this.deviceName = builder.deviceName;
        this.api = builder.api;
        this.keyPair = Objects.requireNonNull(builder.keyPair, "keyPair");
    }

    public static class Builder {
        private final String host;
        private final int port;
        private String deviceName = "adb";
        private int api;
        private KeyPair keyPair;

        public Builder(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public Builder setDeviceName(String deviceName) {
            this.deviceName = deviceName;
            return this;
        }

        public Builder setApi(int api) {
            this.api = api;
            return this;
        }

        Builder setKeyPair(KeyPair keyPair) {
            this.keyPair = keyPair;
            return this;
        }

        public AdbConnection build() {
            return new AdbConnection(this);
        }
    }

    /** Connects and authenticates; returns once the device has sent its CNXN. */
    public void connect() throws IOException {
        if (established) return;
        socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(HANDSHAKE_TIMEOUT);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new BufferedOutputStream(socket.getOutputStream());
            connected = true;
            int version = api >= 28 ? VERSION_SKIP_CHECKSUM : VERSION_MIN;
            send(CNXN, version, MAX_PAYLOAD, "host::features=cmd\0".getBytes(StandardCharsets.UTF_8));
            boolean signed = false;
            boolean keySent = false;
            while (true) {
                Message m = read();
                if (m.command == CNXN) {
                    maxData = Math.min(m.arg1, MAX_PAYLOAD);
                    break;
                } else if (m.command == AUTH && m.arg0 == AUTH_TOKEN) {
                    if (!signed) {
                        send(AUTH, AUTH_SIGNATURE, 0, sign(m.data));
                        signed = true;
                    } else if (!keySent) {
                        String line = encodePublicKey((RSAPublicKey) keyPair.getPublic()) + " " + deviceName + "\0";
                        send(AUTH, AUTH_RSAPUBLICKEY, 0, line.getBytes(StandardCharsets.UTF_8));
                        keySent = true;
                    } else {
                        throw new IOException("Authentication refused by " + host + ":" + port);
                    }
                } else if (m.command == STLS) {
                    throw new IOException("The device asks for TLS (STLS), which this connection does not speak");
                }
            }
            socket.setSoTimeout(0);
            established = true;
        } catch (IOException | RuntimeException e) {
            shutdown();
            throw e;
        }
        Thread reader = new Thread(this::readLoop, "adb-" + host + ":" + port);
        reader.setDaemon(true);
        reader.start();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnectionEstablished() {
        return established;
    }

    /** Opens a stream to a service such as "shell:ls" or "exec:pm install -S 1234". */
    public AdbStream open(String destination) throws IOException {
        if (!established) throw new IOException("Not connected to " + host + ":" + port);
        int localId = lastLocalId.incrementAndGet();
        AdbStream stream = new AdbStream(this, localId);
        streams.put(localId, stream);
        send(OPEN, localId, 0, (destination + "\0").getBytes(StandardCharsets.UTF_8));
        stream.awaitOpen(destination);
        return stream;
    }

    void closeStream(AdbStream stream, boolean notifyPeer) throws IOException {
        streams.remove(stream.localId);
        if (notifyPeer && established) send(CLSE, stream.localId, stream.remoteId);
    }

    private void readLoop() {
        try {
            while (true) {
                Message m = read();
                AdbStream stream = streams.get(m.arg1);
                if (m.command == OKAY && stream != null) {
                    stream.onOkay(m.arg0);
                } else if (m.command == WRTE) {
                    if (stream != null) {
                        stream.onData(m.data);
                        send(OKAY, m.arg1, m.arg0);
                    } else {
                        send(CLSE, 0, m.arg0);
                    }
                } else if (m.command == CLSE && stream != null) {
                    streams.remove(m.arg1);
                    stream.onRemoteClose();
                }
            }
        } catch (IOException ignored) {
        } finally {
            shutdown();
        }
    }

    private void shutdown() {
        connected = false;
        established = false;
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        for (AdbStream stream : streams.values()) stream.onRemoteClose();
        streams.clear();
    }

    private byte[] sign(byte[] token) throws IOException {
        try {
            Signature signature = Signature.getInstance("NONEwithRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(SHA1_DIGEST_INFO);
            signature.update(token);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot sign the AUTH token", e);
        }
    }

    /** adb's public key format: Base64 of {len, n0inv, n[len], rr[len], e} as little-endian 32-bit words. */
    static String encodePublicKey(RSAPublicKey key) {
        BigInteger n = key.getModulus();
        BigInteger r32 = BigInteger.ONE.shiftLeft(32);
        BigInteger n0inv = n.mod(r32).modInverse(r32).negate().mod(r32);
        BigInteger rr = BigInteger.ONE.shiftLeft(KEY_WORDS * 32 * 2).mod(n);
        ByteBuffer buffer = ByteBuffer.allocate(4 + 4 + KEY_WORDS * 8 + 4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(KEY_WORDS).putInt(n0inv.intValue());
        for (int i = 0; i < KEY_WORDS; i++) buffer.putInt(n.shiftRight(i * 32).intValue());
        for (int i = 0; i < KEY_WORDS; i++) buffer.putInt(rr.shiftRight(i * 32).intValue());
        buffer.putInt(key.getPublicExponent().intValue());
        return Base64.getEncoder().encodeToString(buffer.array());
    }

    void send(int command, int arg0, int arg1) throws IOException {
        send(command, arg0, arg1, new byte[0], 0, 0);
    }

    void send(int command, int arg0, int arg1, byte[] data) throws IOException {
        send(command, arg0, arg1, data, 0, data.length);
    }

    void send(int command, int arg0, int arg1, byte[] data, int offset, int length) throws IOException {
        int checksum = 0;
        for (int i = offset; i < offset + length; i++) checksum += data[i] & 0xff;
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(command).putInt(arg0).putInt(arg1).putInt(length).putInt(checksum).putInt(~command);
        synchronized (this) {
            if (!connected) throw new IOException("Connection closed");
            out.write(header.array());
            out.write(data, offset, length);
            out.flush();
        }
    }

    private Message read() throws IOException {
        byte[] header = new byte[24];
        in.readFully(header);
        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        Message m = new Message(buffer.getInt(), buffer.getInt(), buffer.getInt());
        int length = buffer.getInt();
        buffer.getInt();
        if (buffer.getInt() != ~m.command || length < 0 || length > MAX_PAYLOAD) {
            throw new IOException("Malformed ADB message from " + host + ":" + port);
        }
        m.data = new byte[length];
        in.readFully(m.data);
        return m;
    }

    private static final class Message {
        final int command;
        final int arg0;
        final int arg1;
        byte[] data;

        Message(int command, int arg0, int arg1) {
            this.command = command;
            this.arg0 = arg0;
            this.arg1 = arg1;
        }
    }
}
