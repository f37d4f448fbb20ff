/*
 * Watches the network over mDNS for the two wireless-debugging ADB services, pairing and connect,
 * and keeps the last address and ports they report. Call startDiscovery to begin and stop to end.
 * Only a pairing hit is pushed to the listener, while the connect port has to be read from its
 * field.
 */
package com.dallera.wearstore

import android.content.Context
import io.github.muntashirakon.adb.android.AdbMdns

class AdbDiscoveryHelper(val context: Context) {

    // 发现配对服务时回调 IP 和 Port
    var onPairingSignalFound: ((ip: String, port: Int) -> Unit)? = null

    /**
     * Ports stay -1 until a service is found. Both listeners overwrite deviceIp, so it holds
     * whichever service reported last, and a null host falls back to loopback.
     */
    var deviceIp: String = "127.0.0.1"
    var pairingPort: Int = -1
    var connectPort: Int = -1

    private lateinit var adbMdnsPairing: AdbMdns
    private lateinit var adbMdnsConnect: AdbMdns

    init {
        // 监听配对服务 (adb-tls-pairing)
        adbMdnsPairing = AdbMdns(context, "adb-tls-pairing") { hostAddress, port ->
            deviceIp = hostAddress?.hostAddress ?: "127.0.0.1"
            pairingPort = port
            // 回调发现的 IP 和 Port
            onPairingSignalFound?.invoke(deviceIp, pairingPort)
        }

        // 监听连接服务 (adb-tls-connect)
        adbMdnsConnect = AdbMdns(context, "adb-tls-connect") { hostAddress, port ->
            deviceIp = hostAddress?.hostAddress ?: "127.0.0.1"
            connectPort = port
        }
    }

    fun startDiscovery() {
        try {
            adbMdnsPairing.start()
            adbMdnsConnect.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stop() {
        try {
            adbMdnsPairing.stop()
            adbMdnsConnect.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
