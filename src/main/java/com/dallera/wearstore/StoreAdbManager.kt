/*
 * Supplies the RSA private key and self-signed certificate that the ADB connection library uses to
 * identify this app, under the device name WearStore. A single instance is created lazily. Its
 * constructor reads the key and certificate from two files in the app's files directory. If either
 * file is missing or unreadable, it generates a new 2048-bit pair, signs a certificate with Bouncy
 * Castle and writes both files, so later runs reuse the same identity while the files stay
 * readable.
 */
package com.dallera.wearstore

import android.content.Context
import android.util.Log
import io.github.muntashirakon.adb.AbsAdbConnectionManager
import java.io.File
import java.io.FileInputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import kotlin.io.readBytes
import kotlin.io.writeBytes
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class StoreAdbManager private constructor(private val context: Context) : AbsAdbConnectionManager() {

    /**
     * Null until loading or generation succeeds; the getters below assert non-null with !!, so
     * they throw NullPointerException if both steps failed.
     */
    private var mPrivateKey: PrivateKey? = null
    private var mCertificate: Certificate? = null

    /**
     * Passed directly to the signer and converter, so Bouncy Castle does not need to be registered
     * as a global security provider.
     */
    private val bcProvider = BouncyCastleProvider()

    companion object {
        @Volatile
        private var INSTANCE: StoreAdbManager? = null

        fun getInstance(context: Context): StoreAdbManager {
            // Double-checked locking: the volatile read skips the lock once the instance is set,
            // and the second check inside synchronized stops two threads from both constructing.
            // Using applicationContext keeps the singleton from holding on to an Activity.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: StoreAdbManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    init {
        loadOrGenerateKeys()
    }

    private fun loadOrGenerateKeys() {
        val privFile = File(context.filesDir, "adb_v6.priv")
        val certFile = File(context.filesDir, "adb_v6.crt")

        try {
            // Both files are required; if only one exists, a fresh pair is generated and both
            // files are overwritten.
            if (privFile.exists() && certFile.exists()) {
                val keySpec = PKCS8EncodedKeySpec(privFile.readBytes())
                mPrivateKey = KeyFactory.getInstance("RSA").generatePrivate(keySpec)
                mCertificate = CertificateFactory.getInstance("X.509")
                    .generateCertificate(FileInputStream(certFile))
                return
            }
        } catch (e: Exception) {
            // Any parse failure, such as a truncated file, is only logged and falls through to
            // regeneration, which replaces the stored identity.
            Log.e("ADB_RAW_DEBUG", "本地读取失败", e)
        }
        generateAndSaveNewKeys(privFile, certFile)
    }

    private fun generateAndSaveNewKeys(privFile: File, certFile: File) {
        try {
            val kpg = KeyPairGenerator.getInstance("RSA")
            kpg.initialize(2048)
            val keyPair = kpg.generateKeyPair()
            mPrivateKey = keyPair.private
            mCertificate = generateSelfSignedCertificate(keyPair)
            // An RSA private key's encoded form is PKCS#8 and a certificate's is DER, which are
            // the two formats the load path parses back.
            privFile.writeBytes(mPrivateKey!!.encoded)
            certFile.writeBytes(mCertificate!!.encoded)
            Log.i("ADB_RAW_DEBUG", "证书生成并保存成功")
        } catch (e: Exception) {
            // Failure is only logged. If the key was set before the certificate step failed,
            // getCertificate throws later.
            Log.e("ADB_RAW_DEBUG", "!!! 证书生成阶段发生崩溃 !!!", e)
        }
    }

    public override fun getPrivateKey(): PrivateKey = mPrivateKey!!
    public override fun getCertificate(): Certificate = mCertificate!!
    public override fun getDeviceName(): String = "WearStore"

    private fun generateSelfSignedCertificate(keyPair: KeyPair): X509Certificate {
        // 1. 设置标准的证书主体 (CN=WearStore)
        val issuer = X500Name("CN=WearStore")

        // 2. 以当前时间戳作为序列号
        val serial = BigInteger.valueOf(System.currentTimeMillis())

        // 3. 设置有效期: 从 24 小时前开始, 有效 5 年
        val start = Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000)
        // The 5L makes the product a Long: 5 × 365 × 24 × 60 × 60 × 1000 = 157,680,000,000 ms,
        // which would overflow Int, whereas the 24-hour offset above (86,400,000 ms) fits. Using
        // 365-day years ignores leap days.
        val end = Date(System.currentTimeMillis() + 5L * 365 * 24 * 60 * 60 * 1000)

        // 4. 构建证书
        // JcaX509v3CertificateBuilder(签发者, 序列号, 开始时间, 结束时间, 主体, 主体公钥)
        val certBuilder = JcaX509v3CertificateBuilder(
            issuer,
            serial,
            start,
            end,
            issuer,
            keyPair.public
        )

        // 5. 签名内容
        val signer = JcaContentSignerBuilder("SHA256WithRSA")
            .setProvider(bcProvider)
            .build(keyPair.private)

        // 6. 转换为 X509Certificate 对象
        val holder = certBuilder.build(signer)
        // Subject and issuer are the same name, and the certificate is signed with the pair's own
        // private key, which makes it self-signed.
        return JcaX509CertificateConverter()
            .setProvider(bcProvider)
            .getCertificate(holder)
    }
}
