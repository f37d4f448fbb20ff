/*
 * Supplies the RSA private key and self-signed X.509 certificate that the ADB connection manager
 * base class asks for through getPrivateKey and getCertificate. The constructor first tries to
 * read both from the app's files directory. If either file is missing or reading fails, it
 * generates a new 2048-bit key pair, builds a certificate for it with createCertificate, and
 * writes both files so a later construction reuses the same identity. The getters return whatever
 * the constructor left in the fields.
 */
package app.ui2;

import android.content.Context;
import android.util.Log;

import io.github.muntashirakon.adb.AbsAdbConnectionManager;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;

public final class AdbKeyManager extends AbsAdbConnectionManager {
    public static volatile AdbKeyManager instance;
    public static final Object lock = new Object();
    /**
     * Bouncy Castle provider handed to the signer builder and the certificate converter in
     * createCertificate, so both use this provider instance.
     */
    public final BouncyCastleProvider provider;
    /**
     * Null until the constructor loads or generates a key; if both paths fail, the getters throw
     * NullPointerException through checkNotNull.
     */
    public PrivateKey privateKey;
    public Certificate certificate;

    public AdbKeyManager(Context context) {
        this.provider = new BouncyCastleProvider();

        PrivateKey localKey;
        Certificate localCert;

        File privFile = new File(context.getFilesDir(), "adb_v6.priv");
        File certFile = new File(context.getFilesDir(), "adb_v6.crt");

        try {
            // Both files must be present; a lone key or a lone certificate is ignored, and a new
            // pair is generated that overwrites both files.
            if (privFile.exists() && certFile.exists()) {
                // The key file holds raw PKCS#8 DER bytes, which is the format getEncoded produces
                // for an RSA private key when the generation branch writes the file.
                byte[] keyBytes = FilesKt.readBytes(privFile);
                PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");

                localKey = keyFactory.generatePrivate(keySpec);

                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                localCert = certFactory.generateCertificate(new FileInputStream(certFile));

                this.privateKey = localKey;
                this.certificate = localCert;
                return;
            }
        } catch (Exception ex) {
            Log.e("ADB_RAW_DEBUG", "本地读取失败", ex);
        }

        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            KeyPair keyPair = kpg.generateKeyPair();

            this.privateKey = keyPair.getPrivate();
            // The fields are set before the files are written, so if a write fails afterwards the
            // key and certificate still work for this instance.
            this.certificate = this.createCertificate(keyPair);

            Key key = this.privateKey;
            Intrinsics.checkNotNull(key);

            byte[] keyData = key.getEncoded();
            Intrinsics.checkNotNullExpressionValue(keyData, "getEncoded(...)");
            FilesKt.writeBytes(privFile, keyData);

            Certificate cert = this.certificate;
            Intrinsics.checkNotNull(cert);

            byte[] certData = cert.getEncoded();
            Intrinsics.checkNotNullExpressionValue(certData, "getEncoded(...)");
            FilesKt.writeBytes(certFile, certData);

            Log.i("ADB_RAW_DEBUG", "证书生成并保存成功");
        } catch (Exception ex) {
            Log.e("ADB_RAW_DEBUG", "!!! 证书生成阶段发生崩溃 !!!", ex);
        }
    }

    public final X509Certificate createCertificate(KeyPair keyPair) throws CertificateException, OperatorCreationException {
        X500Name subject = new X500Name("CN=WearStore");
        // The serial is the current time in milliseconds, so certificates generated at different
        // moments get different serials.
        BigInteger serial = BigInteger.valueOf(System.currentTimeMillis());

        // notBefore is 86,400,000 ms (24 hours) in the past, so the certificate is already valid
        // on a device whose clock lags by up to a day; notAfter is 157,680,000,000 ms, which is
        // 1,825 days ahead.
        Date now = new Date(System.currentTimeMillis() - 86400000);
        Date end = new Date(System.currentTimeMillis() + 157680000000L); // 约5年

        // Subject and issuer are the same name, and the builder is signed with the pair's own
        // private key, so the certificate is self-signed.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
            subject, serial, now, end, subject, keyPair.getPublic()
        );

        JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder("SHA256WithRSA");
        signerBuilder.setProvider(this.provider);
        ContentSigner signer = signerBuilder.build(keyPair.getPrivate());

        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        converter.setProvider(this.provider);

        X509Certificate cert = converter.getCertificate(builder.build(signer));
        Intrinsics.checkNotNullExpressionValue(cert, "getCertificate(...)");
        return cert;
    }

    @Override
    public Certificate getCertificate() {
        Certificate cert = this.certificate;
        Intrinsics.checkNotNull(cert);
        return cert;
    }

    @Override
    public String getDeviceName() {
        return "WearStore";
    }

    @Override
    public PrivateKey getPrivateKey() {
        PrivateKey key = this.privateKey;
        Intrinsics.checkNotNull(key);
        return key;
    }
}
