/*
 * Keeps one process-wide ADB connection and key manager in static fields and runs connect, pair,
 * shell and split-install operations on them. getKeyManager installs security providers once and
 * returns the shared key manager, whose private key and certificate connectDirect and pairDevice
 * use. autoConnect tries loopback port 5555, then the device's own IPv4 address on 5555, then the
 * manager's mDNS discovery, stopping at the first success. runShell and installSplits use the
 * shared connection, and installSplits calls runShell to create and commit a pm session around its
 * own stream writes. Messages go through log to logcat and the optional logListener.
 */
package app.ui2;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import io.github.muntashirakon.adb.AbsAdbConnectionManager;
import io.github.muntashirakon.adb.AdbBridge;
import io.github.muntashirakon.adb.AdbConnection;
import io.github.muntashirakon.adb.AdbStream;

import java.io.File;
import java.io.FileInputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

import kotlin.text.StringsKt;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.conscrypt.Conscrypt;

public abstract class AdbHelper {
    private static final String TAG = "ADB_RAW_DEBUG";
    public static AdbKeyManager keyManager = null;
    /**
     * Connection used by runShell and installSplits. connectDirect sets it on success and sets it
     * to null on any failure, even if an earlier connection was live. The mDNS step of autoConnect
     * replaces it with the manager's connection.
     */
    public static AdbConnection adbConnection = null;

    public static CallbackDispatcher logListener = null;

    public static void log(String msg) {
        Log.i(TAG, msg);
        CallbackDispatcher l = logListener;
        if (l != null) l.invoke(msg);
    }

    /**
     * Falls back from the exception's message to the cause's message, then to the cause's
     * toString. It lists at most three causes and three frames whose class name contains
     * "com.dallera". The trailing newline is trimmed.
     */
    public static String formatException(Exception e) {
        StringBuilder sb = new StringBuilder();
        String top = e.getMessage();
        // Without a cause the message line reads No message. When the cause's message is used
        // here, that cause also appears again below as Caused[1].
        if (top == null) top = e.getCause() != null ? e.getCause().getMessage() : null;
        if (top == null) top = e.getCause() != null ? e.getCause().toString() : "No message";
        
        sb.append("Exception: ").append(e.getClass().getSimpleName()).append("\n");
        sb.append("Message: ").append(top).append("\n");

        Throwable cause = e.getCause();
        int level = 1;
        // Levels count from e's cause, so a chain of five causes prints levels 1 to 3 and drops
        // the last two.
        while (cause != null && level <= 3) {
            String m = cause.getMessage();
            if (m == null) m = cause.toString();
            sb.append("Caused[").append(level).append("]: ").append(cause.getClass().getSimpleName()).append(": ").append(m).append("\n");
            cause = cause.getCause();
            level++;
        }

        StackTraceElement[] stackTrace = e.getStackTrace();
        ArrayList<StackTraceElement> userFrames = new ArrayList<>();
        // Frames come only from e's own stack trace, not from its causes, and keep their order
        // with the innermost call first.
        for (StackTraceElement s : stackTrace) {
            if (s.getClassName().contains("com.dallera")) userFrames.add(s);
        }

        if (!userFrames.isEmpty()) {
            sb.append("At:\n");
            // 最多列出前 3 个应用自身的调用位置
            for (StackTraceElement s : userFrames.subList(0, Math.min(userFrames.size(), 3))) {
                sb.append(" -> ").append(s.getFileName()).append(":").append(s.getLineNumber()).append("\n");
            }
        }
        return StringsKt.trim((CharSequence) sb.toString()).toString();
    }

    public static boolean driverLoaded = false;

    public static AdbKeyManager getKeyManager(Context context) {
        // driverLoaded turns true only after both provider calls return, so a throw leaves it
        // false and the next call tries again. Conscrypt at position 1 is the first provider
        // consulted when none is named.
        if (!driverLoaded) {
            try {
                log("INIT: \u52a0\u8f7d\u5b89\u5168\u9a71\u52a8...");
                Security.insertProviderAt(Conscrypt.newProvider(), 1);
                Security.addProvider(new BouncyCastleProvider());
                driverLoaded = true;
            } catch (Exception e) {
                Log.e(TAG, "\u9a71\u52a8\u52a0\u8f7d\u5931\u8d25", e);
            }
        }

        if (keyManager == null) {
            // 双重检查加锁，获取全局唯一的密钥管理器
            Object lock = AdbKeyManager.lock;
            // The manager is built from the application context, so it holds no caller activity,
            // and callers passing different contexts get the same instance.
            Context appContext = context.getApplicationContext();
            AdbKeyManager instance = AdbKeyManager.instance;
            if (instance == null) {
                synchronized (lock) {
                    instance = AdbKeyManager.instance;
                    if (instance == null) {
                        instance = new AdbKeyManager(appContext.getApplicationContext());
                        AdbKeyManager.instance = instance;
                    }
                }
            }
            keyManager = instance;
        }
        return keyManager;
    }

    /**
     * Returns null once any step connects, otherwise a message that joins the errors of every step
     * that ran.
     */
    public static String autoConnect(android.content.Context ctx) {
        log("AUTO_CONNECT: \u5f00\u59cb\u8fde\u63a5\u6d41\u7a0b...");

        // === 第1步：尝试 127.0.0.1:5555 直连 ===
        log("AUTO_CONNECT: [1/3] \u5c1d\u8bd5 127.0.0.1:5555 \u76f4\u8fde...");
        String err = connectDirect(5555, ctx, "127.0.0.1");
        if (err == null) {
            log("SUCCESS: 127.0.0.1:5555 \u76f4\u8fde\u6210\u529f");
            return null;
        }
        // Holds only the loopback error unless step 2 runs and fails, in which case it is
        // rewritten to name both addresses with their errors.
        String error1Str = err;

        // === 第2步：尝试 WLAN IP:5555 直连 ===
        String wlanIp = null;
        try {
            Object service = ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            android.net.wifi.WifiManager wm = (service instanceof android.net.wifi.WifiManager)
                    ? (android.net.wifi.WifiManager) service
                    : null;
            android.net.wifi.WifiInfo wi = (wm != null) ? wm.getConnectionInfo() : null;
            // WifiInfo gives 0 when there is no Wi-Fi address, which sends the search to the
            // interface scan below. formatIpAddress reads the int in the little-endian byte order
            // WifiInfo uses.
            int ip = (wi != null) ? wi.getIpAddress() : 0;
            if (ip != 0) {
                wlanIp = android.text.format.Formatter.formatIpAddress(ip);
            } else {
                java.util.Enumeration<java.net.NetworkInterface> interfaces = java.net.NetworkInterface.getNetworkInterfaces();
                if (interfaces != null) {
                    // The inner break stops at the first non-loopback IPv4 address and the outer
                    // one at the first interface that had one. The result may therefore belong to
                    // any interface, not only Wi-Fi.
                    for (Iterator ifaceIter = Collections.list(interfaces).iterator(); ifaceIter.hasNext(); ) {
                        Iterator addrIter = Collections.list(((java.net.NetworkInterface) ifaceIter.next()).getInetAddresses()).iterator();
                        while (true) {
                            if (!addrIter.hasNext()) {
                                break;
                            }
                            InetAddress address = (InetAddress) addrIter.next();
                            if (!address.isLoopbackAddress() && (address instanceof Inet4Address)) {
                                wlanIp = ((Inet4Address) address).getHostAddress();
                                break;
                            }
                        }
                        if (wlanIp != null) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            wlanIp = null;
        }
        
        // Step 2 is skipped when no address was found or when the address is the loopback one step
        // 1 already tried.
        if (wlanIp != null && !wlanIp.isEmpty() && !wlanIp.equals("127.0.0.1")) {
            log("AUTO_CONNECT: [2/3] \u5c1d\u8bd5 WLAN IP (" + wlanIp + ":5555) \u76f4\u8fde...");
            String wlanErr = connectDirect(5555, ctx, wlanIp);
            if (wlanErr == null) {
                log("SUCCESS: WLAN IP (" + wlanIp + ":5555) \u76f4\u8fde\u6210\u529f\uff01");
                return null;
            }
            error1Str = "127.0.0.1[" + err + "] & " + wlanIp + "[" + wlanErr + "]";
        }

        try {
            log("AUTO_CONNECT: [3/3] 5555\u7aef\u53e3\u65e0\u54cd\u5e94\uff0c\u5c1d\u8bd5 mDNS \u641c\u5bfb...");
            AbsAdbConnectionManager manager = getKeyManager(ctx);

            // On success the manager's connection becomes the shared one; 3000 is the wait limit
            // handed to the manager's discovery.
            if (manager.autoConnect(ctx, 3000)) {
                adbConnection = manager.getAdbConnection();
                log("SUCCESS: mDNS \u81ea\u52a8\u641c\u5bfb\u8fde\u63a5\u6210\u529f\uff01");
                return null;
            } else {
                return "\u76f4\u8fde5555\u5931\u8d25: " + error1Str + " | mDNS\u672a\u641c\u5bfb\u5230\u7aef\u53e3";
            }
        } catch (Exception e2) {
            String error3Str = formatException(e2);
            log("AUTO_FAIL:\n" + error3Str);
            return "5555\u76f4\u8fde\u5931\u8d25[" + error1Str + "]\nmDNS\u5931\u8d25: " + error3Str;
        }
    }

    public static String connectDirect(int port, Context context, String ip) {
        // Only non-positive ports are rejected before any work; other values go to the builder
        // unchecked.
        if (port <= 0) return "\u53c2\u6570\u9519\u8bef: \u65e0\u6548\u7aef\u53e3(" + port + ")";
        try {
            AdbKeyManager manager = getKeyManager(context);
            AdbConnection.Builder builder = new AdbConnection.Builder(ip, port)
                    .setDeviceName("WearStore")
                    .setApi(Build.VERSION.SDK_INT);

            // A missing private key or certificate throws NullPointerException here, which the
            // catch below turns into the returned error text like any connection failure.
            Object kp = AdbBridge.INSTANCE.createKeyPair(
                    Objects.requireNonNull(manager.privateKey),
                    Objects.requireNonNull(manager.certificate));
            AdbBridge.INSTANCE.applyKeyPair(builder, kp);

            AdbConnection connection = builder.build();
            log("CONNECT: \u6b63\u5728\u5efa\u7acb\u96a7\u9053 -> " + ip + ":" + port);

            connection.connect();
            adbConnection = connection;
            log("SUCCESS: \u8fde\u63a5\u5df2\u6fc0\u6d3b");
            return null;
        } catch (Exception e) {
            String err = formatException(e);
            log("ERROR: \u8fde\u63a5\u5d29\u6e83:\n" + err);
            adbConnection = null;
            return err;
        }
    }

    public static String runShell(Context context, String command) {
        try {
            // Falls back to the key manager's own connection when the shared one is missing or
            // disconnected. If that one is also null, the caller gets "Offline" rather than an
            // exception.
            AdbConnection connection = (adbConnection != null && adbConnection.isConnected())
                    ? adbConnection
                    : getKeyManager(context).getAdbConnection();
            if (connection == null) return "Offline";
            AdbStream stream = connection.open(command.startsWith("shell:") ? command : "shell:" + command);
            String result = readStream(stream);
            stream.close();
            return result;
        } catch (Exception e) {
            return "Error: " + e.getMessage();
        }
    }

    /**
     * Returns null on success, otherwise pm's output, a fixed message or a stack trace. It needs
     * an established shared connection and, unlike runShell, never falls back to the key manager's
     * connection.
     */
    public static String installSplits(Context context, ArrayList<File> splitFiles) {
        AdbConnection connection = adbConnection;
        if (connection == null || !connection.isConnectionEstablished()) {
            return "ADB \u672a\u8fde\u63a5";
        }
        String sid = "";
        AdbStream s = null;
        try {
            log("SPLIT: \u542f\u52a8\u591a\u5305\u5b89\u88c5\u4f1a\u8bdd...");

            long totalSize = 0;
            // The session is created with -S set to the sum of all split sizes, e.g. files of 1000
            // and 250 bytes give -S 1250.
            for (File f : splitFiles) totalSize += f.length();

            String createResult = runShell(context, "shell:pm install-create -r -t -S " + totalSize);

            // 会话 ID 取自 "session [123]" 方括号中的数字
            StringBuilder digits = new StringBuilder();
            // Example: "Success: created install session [1234]" yields 1234. Without "session ["
            // or the closing bracket, the substring helpers return their empty default, sid stays
            // empty, and the create output is returned as the error.
            for (char c : StringsKt.substringBefore(StringsKt.substringAfter(createResult, "session [", ""), "]", "").toCharArray()) {
                if (Character.isDigit(c)) {
                    digits.append(c);
                }
            }
            sid = digits.toString();

            if (sid.isEmpty()) {
                return "\u65e0\u6cd5\u521b\u5efa\u5b89\u88c5\u4f1a\u8bdd: " + createResult;
            }

            for (File splitFile : splitFiles) {
                log("WRITE: \u63a8\u9001\u5206\u7247 -> " + splitFile.getName());
                // The exec service gives a raw stream. With no file path, pm install-write reads
                // the split's bytes from that stream, with the length declared by -S, and the file
                // name names the split inside the session.
                s = connection.open(
                        "exec:pm install-write -S " + splitFile.length() + " " + sid + " " + splitFile.getName());
                FileInputStream fis = new FileInputStream(splitFile);
                try {
                    byte[] buf = new byte[65536];
                    int len;
                    while ((len = fis.read(buf)) != -1) {
                        s.write(buf, 0, len);
                    }
                } catch (Throwable th) {
                    try {
                        fis.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
                fis.close();
                s.flush();
                s.close();
            }

            log("COMMIT: \u63d0\u4ea4\u4f1a\u8bdd\u6267\u884c\u5b89\u88c5...");
            String result = runShell(context, "shell:pm install-commit " + sid);

            String lowerResult = result.toLowerCase(Locale.ROOT);
            // Success is matched without regard to case. Blank output means pm did not answer in
            // time, so the result is unknown.
            if (lowerResult.contains("success")) {
                return null;
            }

            return StringsKt.isBlank(result) ? "pm \u65e0\u8f93\u51fa\uff0c\u5b89\u88c5\u7ed3\u679c\u672a\u77e5" : result;

        } catch (Exception e) {
            // A part whose stream closed or failed is not installed: the stream is closed and the
            // session abandoned.
            try {
                if (s != null) s.close();
            } catch (Exception ignored) {
            }
            // The session is abandoned only if an id was parsed. The returned text is the full
            // stack trace, not the formatException summary.
            if (!sid.isEmpty()) runShell(context, "shell:pm install-abandon " + sid);
            return Log.getStackTraceString(e);
        }
    }

    /**
     * Polls instead of blocking: each empty poll on an open stream sleeps 150 ms and uses one of
     * 20 retries. The count never resets after data, so idle time totals at most about 3000 ms.
     * Reading stops early on Success or Failure in the text, or on a closed stream.
     */
    public static String readStream(AdbStream stream) {
        StringBuilder sb = new StringBuilder();
        byte[] buffer = new byte[2048];
        try {
            int retry = 0;
            while (retry < 20) {
                if (stream.available() > 0) {
                    int n = stream.read(buffer, 0, buffer.length);
                    if (n > 0) {
                        sb.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                        if (sb.indexOf("Success") >= 0 || sb.indexOf("Failure") >= 0) break;
                    }
                } else if (stream.isClosed()) {
                    break;
                } else {
                    Thread.sleep(150);
                    retry++;
                }
            }
        } catch (Exception ignored) {
        }
        return StringsKt.trim((CharSequence) sb.toString()).toString();
    }

    public static String pairDevice(int port, Context context, String ip, String code) {
        // The code must be exactly six characters, e.g. "123456". A wrong length returns the same
        // parameter-error text as a bad port.
        if (port <= 0 || code.length() != 6)
            return "\u53c2\u6570\u9519\u8bef: IP=" + ip + ", Port=" + port;
        try {
            AdbKeyManager manager = getKeyManager(context);
            Object kp = AdbBridge.INSTANCE.createKeyPair(
                    Objects.requireNonNull(manager.privateKey),
                    Objects.requireNonNull(manager.certificate));
            log("PAIR: \u53d1\u8d77 TLS \u914d\u5bf9 -> " + ip + ":" + port);

            // The code's UTF-8 bytes serve as the pairing password. Pairing leaves adbConnection
            // unchanged; connecting is a separate call.
            byte[] pwdBytes = code.getBytes(StandardCharsets.UTF_8);
            AdbBridge.INSTANCE.startPairing(ip, port, pwdBytes, kp, "WearStore");
            log("SUCCESS: \u914d\u5bf9\u5b8c\u6210\uff0c\u8bc1\u4e66\u5df2\u6388\u6743");
            return null;
        } catch (Exception e) {
            String err = formatException(e);
            log("ERROR: \u914d\u5bf9\u5d29\u6e83:\n" + err);
            return err;
        }
    }
}
