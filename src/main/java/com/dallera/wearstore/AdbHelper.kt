/*
 * Holds one process-wide ADB connection and runs pairing, connecting, shell commands and APK
 * installs over it. ensureReady loads the crypto providers and the key-holding manager that pair
 * and connect need. connect stores the connection that installApk and installSplitApks require.
 * Public calls return null on success and an error text, often a stack trace, on failure instead
 * of throwing. Install results are judged by reading pm output through readStreamResult.
 */
package com.dallera.wearstore

import android.content.Context
import android.os.Build
import android.util.Log
import io.github.muntashirakon.adb.AdbBridge
import io.github.muntashirakon.adb.AdbConnection
import io.github.muntashirakon.adb.AdbStream
import java.io.File
import java.io.FileInputStream
import java.nio.charset.StandardCharsets
import java.security.Security
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.conscrypt.Conscrypt

object AdbHelper {
    private const val TAG = "ADB_RAW_DEBUG"

    // 日志回调监听
    var onLogListener: ((String) -> Unit)? = null

    private var manager: StoreAdbManager? = null
    private var connection: AdbConnection? = null
    /**
     * Set only after both providers are added, so a failed load is retried on the next ensureReady
     * call.
     */
    private var isProviderInitialized = false

    private fun log(msg: String) {
        Log.i(TAG, msg)
        onLogListener?.invoke(msg)
    }

    fun ensureReady(context: Context): StoreAdbManager {
        if (!isProviderInitialized) {
            try {
                log("INIT: 正在按需加载安全加密驱动...")
                // Conscrypt goes in at position 1, the top priority, while BouncyCastle is added
                // after all existing providers.
                Security.insertProviderAt(Conscrypt.newProvider(), 1)
                Security.addProvider(BouncyCastleProvider())
                isProviderInitialized = true
                log("INIT: 驱动加载成功")
            } catch (e: Exception) {
                Log.e(TAG, "驱动加载失败", e)
            }
        }
        if (manager == null) {
            // Built once from the application context and cached for the life of this object.
            manager = StoreAdbManager.getInstance(context.applicationContext)
        }
        return manager!!
    }

    fun isConnected(context: Context): Boolean {
        val conn = connection
        return conn != null && conn.isConnected() && conn.isConnectionEstablished()
    }

    fun pair(ip: String, port: Int, code: String, context: Context): String? {
        // A pairing code that is not exactly six characters, or a port that is not positive, is
        // refused before any network work.
        if (port <= 0 || code.length != 6) return "无效的参数"
        return try {
            val m = ensureReady(context)
            val keyPair = AdbBridge.createKeyPair(m.getPrivateKey(), m.getCertificate())
            log("SSL: 发起配对握手 -> $ip:$port")
            AdbBridge.startPairing(ip, port, code.toByteArray(StandardCharsets.UTF_8), keyPair, m.getDeviceName())
            log("SUCCESS: 配对完成")
            null
        } catch (e: Exception) {
            val err = Log.getStackTraceString(e)
            log("ERROR: 配对失败\n$err")
            err
        }
    }

    fun connect(ip: String, port: Int, context: Context): String? {
        if (port <= 0) return "无效的端口"
        return try {
            val m = ensureReady(context)
            val builder = AdbConnection.Builder(ip, port)
                .setDeviceName(m.getDeviceName())
                .setApi(Build.VERSION.SDK_INT)
            val keyPair = AdbBridge.createKeyPair(m.getPrivateKey(), m.getCertificate())
            AdbBridge.applyKeyPair(builder, keyPair)
            val conn = builder.build()
            log("CONNECT: 建立连接 -> $ip:$port")
            conn.connect()
            // Stored only after connect() returns, so a failed attempt leaves the field cleared by
            // the catch branch.
            connection = conn
            log("SUCCESS: 连接已激活")
            null
        } catch (e: Exception) {
            val err = Log.getStackTraceString(e)
            log("ERROR: 连接失败\n$err")
            connection = null
            err
        }
    }

    fun installApk(context: Context, file: File): String? {
        val conn = connection
        if (conn == null || !conn.isConnectionEstablished) return "ADB 未连接"

        var stream: AdbStream? = null
        return try {
            // -S gives pm the exact byte count to read from the stream, so the whole file must be
            // written before the output is read.
            val cmd = "exec:pm install -r -t -S ${file.length()}"
            log("INSTALL: 正在推送 APK...")
            stream = conn.open(cmd)

            FileInputStream(file).use { input ->
                val buffer = ByteArray(65536)
                var bytesRead: Int
                // Copies the file in 64 KiB chunks, and read returning -1 at end of file ends the
                // loop.
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    stream.write(buffer, 0, bytesRead)
                }
            }
            stream.flush()
            val result = readStreamResult(stream)
            stream.close()

            val lowerRes = result.lowercase()
            // Any "success" in the text counts as success. Blank output means pm did not answer in
            // time, so the result is unknown.
            if (lowerRes.contains("success")) {
                log("DONE: 安装任务已提交并成功触发")
                null
            } else {
                log("FAIL: 系统返回错误 -> $result")
                result.ifBlank { "pm 无输出，安装结果未知" }
            }
        } catch (e: Exception) {
            val err = Log.getStackTraceString(e)
            // Closing may throw again on a broken stream, so it is wrapped to keep the original
            // error as the result.
            runCatching { stream?.close() }
            // A closed stream or EOF during the transfer means pm did not get the whole APK.
            when {
                err.contains("Stream closed") ||
                        err.contains("EOF") -> {
                    log("FAIL: 隧道在传输中被切断，安装未完成")
                    err
                }
                else -> {
                    log("FATAL: 安装线程异常中断")
                    err
                }
            }
        }
    }
    /**
     * 执行分包安装 (Install Session)
     */
    fun installSplitApks(context: Context, apkFiles: List<File>): String? {
        val conn = connection
        if (conn == null || !conn.isConnectionEstablished) return "ADB 未连接"

        var sessionId = ""
        var stream: AdbStream? = null
        return try {
            // 1. 创建安装会话
            log("SPLIT: 启动多包安装会话...")
            // install-create is given the summed size of all parts, e.g. two files of 1000 and 500
            // bytes give -S 1500.
            val totalSize = apkFiles.sumOf { it.length() }
            val createCmd = "shell:pm install-create -r -t -S $totalSize"
            // executeShell turns failures into "Offline" or "Error: ..." text. That text has no
            // bracketed session, so it lands in the early return below.
            val createRes = executeShell(createCmd, context)

            // Keeps the digits in the brackets, e.g. "Success: created install session [123]" gives
            // "123".
            sessionId = createRes.substringAfter("session [", "").substringBefore("]").filter { it.isDigit() }
            if (sessionId.isEmpty()) return "无法创建安装会话: $createRes"

            // 2. 遍历写入每个分片
            for (file in apkFiles) {
                log("WRITE: 推送分片 -> ${file.name}")
                // Each part is streamed under its own file name into the same session, and -S
                // bounds the bytes pm reads for that part.
                val cmd = "exec:pm install-write -S ${file.length()} $sessionId ${file.name}"
                stream = conn.open(cmd)

                FileInputStream(file).use { fis ->
                    val buffer = ByteArray(65536)
                    var read: Int
                    while (fis.read(buffer).also { read = it } != -1) {
                        stream.write(buffer, 0, read)
                    }
                }
                stream.flush()
                // The stream is closed after every part, so the variable holds a live stream only
                // while a part is being written.
                stream.close()
            }

            // 3. 提交会话并触发流程
            log("COMMIT: 提交会话执行安装...")
            val commitRes = executeShell("shell:pm install-commit $sessionId", context)

            if (commitRes.lowercase().contains("success")) {
                log("DONE: 分包应用安装已触发")
                null
            } else {
                log("FAIL: $commitRes")
                commitRes.ifBlank { "pm 无输出，安装结果未知" }
            }
        } catch (e: Exception) {
            val err = Log.getStackTraceString(e)
            // A part whose stream closed or failed is not installed: the stream is closed and the
            // session abandoned.
            runCatching { stream?.close() }
            // Abandon runs only once a session id has been parsed.
            if (sessionId.isNotEmpty()) executeShell("shell:pm install-abandon $sessionId", context)
            err
        }
    }

    fun executeShell(command: String, context: Context): String {
        return try {
            // Prefers the stored connection while it reports connected, and otherwise falls back
            // to whatever connection the manager holds.
            val conn = connection?.takeIf { it.isConnected() } ?: ensureReady(context).getAdbConnection()
            if (conn == null) return "Offline"
            // Adds the shell service prefix when it is missing, e.g. "pm list packages" becomes
            // "shell:pm list packages".
            val fullCmd = if (command.startsWith("shell:")) command else "shell:$command"
            val stream = conn.open(fullCmd)
            val result = readStreamResult(stream)
            stream.close()
            result
        } catch (e: Exception) {
            "Error: ${e.message}"
        }
    }

    private fun readStreamResult(stream: AdbStream): String {
        val sb = StringBuilder()
        val buffer = ByteArray(2048)
        var retry = 0
        // Allows up to 20 idle polls of 150 ms, about 3 s of waiting with no data. The counter is
        // not reset when data arrives, so the 20 polls are a total across the whole read.
        while (retry < 20) {
            try {
                if (stream.available() > 0) {
                    val read = stream.read(buffer, 0, buffer.size)
                    if (read > 0) {
                        sb.append(String(buffer, 0, read, StandardCharsets.UTF_8))
                        // Stops as soon as the accumulated text holds pm's "Success" or "Failure"
                        // marker, without waiting for the stream to close.
                        if (sb.contains("Success") || sb.contains("Failure")) break
                    }
                } else if (stream.isClosed) break
                else {
                    Thread.sleep(150)
                    retry++
                }
            } catch (e: Exception) {
                Log.d(TAG, "Read stream interrupted: ${e.message}")
                // A read error ends the loop and returns whatever text was gathered so far.
                break
            }
        }
        return sb.toString().trim()
    }
}
