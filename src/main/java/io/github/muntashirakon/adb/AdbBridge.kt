// The app's own bridge into the ADB library; its pairing is a plain stand-in line protocol, not TLS + SPAKE2.
package io.github.muntashirakon.adb

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.security.KeyPair
import java.security.PrivateKey
import java.security.cert.Certificate
import java.security.interfaces.RSAPublicKey

/**
 * The app's access to the connection library: the key pair made from the stored key and certificate, and pairing.
 */
object AdbBridge {
    /**
     * The KeyPair pairs the certificate's public key with the stored private key, so the two must
     * belong together.
     */
    fun createKeyPair(privateKey: PrivateKey, certificate: Certificate): KeyPair = KeyPair(certificate.publicKey, privateKey)

    fun applyKeyPair(builder: AdbConnection.Builder, keyPair: Any) {
        // Anything other than a KeyPair fails here with a ClassCastException.
        builder.setKeyPair(keyPair as KeyPair)
    }

    /**
     * Sends the pairing code and this key to the device's pairing port as one line and waits for "OK"; any other
     * answer throws.
     */
    @Throws(IOException::class)
    fun startPairing(host: String, port: Int, password: ByteArray, keyPair: Any, deviceName: String) {
        // The key is cast the same way applyKeyPair casts it, so callers pass the object made by
        // createKeyPair.
        val publicKey = AdbConnection.encodePublicKey((keyPair as KeyPair).public as RSAPublicKey)
        // use closes the socket on every path, including the throw on a refused answer.
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), 10000)
            // Both the connect and each read wait at most 10 seconds. A silent peer causes a
            // SocketTimeoutException, which is an IOException.
            socket.soTimeout = 10000
            // The code bytes are read as UTF-8 text and sent as one space-separated line: "PAIR
            // <code> <key> <name>" followed by a newline.
            val line = "PAIR " + String(password, StandardCharsets.UTF_8) + " " + publicKey + " " + deviceName + "\n"
            socket.getOutputStream().write(line.toByteArray(StandardCharsets.UTF_8))
            // readLine returns null when the peer closes without answering, which the message
            // reports as no answer.
            val answer = socket.getInputStream().bufferedReader(StandardCharsets.UTF_8).readLine()
            if (answer != "OK") throw IOException("Pairing refused by $host:$port: " + (answer ?: "no answer"))
        }
    }
}
