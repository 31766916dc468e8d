/*
 * Provides the TLS material for the local server: load builds a server context from the device
 * key, while hostCsr, installHostChain and loadHost manage the shop-network key and its CA-signed
 * chain. Every public entry goes through keyAndCert, which picks the Keystore or file source and
 * creates the key pair and its self-signed certificate on first use. Chains are checked against
 * the current shop-network public key by checked, both when installed and on every load, so a
 * chain for a key that has since been replaced is rejected rather than served. The public methods
 * are synchronized on the object, so key creation and file writes made through them do not
 * interleave.
 */
package app.bratavik.kiosk

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.io.File
import java.io.IOException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import javax.net.ssl.SSLContext

/**
 * The local server's TLS keys, from one of two sources:
 * - "keystore": EC P-256 keys in the AndroidKeyStore, each with its self-signed
 *   certificate stored in the same Keystore entry;
 * - "file": EC P-256 keys made in software, kept with their certificates in the
 *   app's no-backup directory.
 *
 * Each source holds a device key (one per device id, CN = device id) and one
 * shop-network key, whose CA-signed chain is stored per device and source.
 * Keys are made on first use and then kept, so certSha256 stays the same from
 * one start to the next.
 */
object LocalTls {
    private const val TAG = "YeyaLocalTls"
    private const val DIR = "local-tls"
    private const val HOST_KEY = "host"
    // The shop-network key's own certificate only keeps its public key; the CA-signed chain is
    // what gets served.
    private const val HOST_CN = "yeya-shop-network"

    /** A loaded device identity: the server's context and the key manager behind it. */
    class Loaded(
        val sslContext: SSLContext,
        val certSha256: String,
        val source: String,
        val keys: LocalCert.SniKeyManager,
    )

    /** The device's TLS identity for [source]; throws when that source can't give a key. */
    @Synchronized
    fun load(app: Context, deviceId: String, source: String): Loaded {
        /**
         * The key name and the CN both carry the device id, so device 42 gets key name "device-42"
         * with CN=42, and a new id means a new key.
         */
        val (kp, cert) = keyAndCert(app, source, "device-$deviceId", deviceId)
        val keys = LocalCert.SniKeyManager("yeya-device", kp.private, arrayOf(cert))
        /**
         * The fingerprint is taken over the DER encoding of the certificate, so a new self-signed
         * certificate changes it even when the Keystore key itself is reused.
         */
        return Loaded(LocalCert.serverContext(keys), LocalCert.sha256Hex(cert.encoded), source, keys)
    }

    /** A DER CSR for [host], signed with the shop-network key of [source]. */
    @Synchronized
    fun hostCsr(app: Context, host: String, source: String): ByteArray {
        // Only the key pair is used here; host is passed on to LocalCert.csr.
        val (kp, _) = keyAndCert(app, source, HOST_KEY, HOST_CN)
        // The signing lambda gets the encoded request info and signs it with SHA256withECDSA,
        // which matches the Keystore key's PURPOSE_SIGN and DIGEST_SHA256 as well as a software
        // key.
        return LocalCert.csr(kp.public, host) { cri ->
            Signature.getInstance("SHA256withECDSA").run { initSign(kp.private); update(cri); sign() }
        }
    }

    /**
     * Checks a PEM chain for [host] against the shop-network key and stores it for the device:
     * (the identity, null) when it passes, else (null, the reason).
     */
    @Synchronized
    fun installHostChain(
        app: Context,
        deviceId: String,
        host: String,
        pem: String,
        source: String,
    ): Pair<LocalCert.HostIdentity?, String?> {
        // Text with no certificate in it counts as not parsing too.
        val chain = try { LocalCert.parseChain(pem).ifEmpty { null } } catch (e: Exception) { null }
            ?: return null to "pem"
        // The chain is written only when the check passed; a failing chain leaves any stored chain
        // as it was.
        val checked = checked(app, host, chain, source)
        if (checked.first != null) {
            // The host name goes on the first line, the chain re-encoded as PEM after it.
            val text = host + "\n" + chain.joinToString("") { pemOf(it.encoded) }
            // There is one file per device id and source, so installing for "keystore" does not
            // replace the chain stored for "file".
            write(chainFile(app, deviceId, source), text.toByteArray(Charsets.US_ASCII))
        }
        return checked
    }

    /** The stored shop-network identity of the device, when it still passes its checks. */
    @Synchronized
    fun loadHost(app: Context, deviceId: String, source: String): LocalCert.HostIdentity? =
        try {
            val file = chainFile(app, deviceId, source)
            if (!file.exists()) {
                null
            } else {
                // The layout is the one installHostChain writes: the first line is the host, and
                // the PEM chain follows.
                val text = file.readText(Charsets.US_ASCII)
                val host = text.substringBefore('\n')
                // The stored chain is checked again on every load, so if the shop-network key was
                // made anew, the old chain fails here and null is returned.
                val (identity, problem) = checked(app, host, LocalCert.parseChain(text.substringAfter('\n')), source)
                if (problem != null) Log.w(TAG, "stored shop-network certificate not used ($problem)")
                identity
            }
        } catch (e: Exception) {
            // Any exception ends as null rather than reaching the caller, including a parse error
            // or an unknown source thrown from keyAndCert.
            Log.w(TAG, "no stored shop-network certificate (${e.javaClass.simpleName})")
            null
        }

    /** [chain] checked for [host] against the shop-network key: (the identity, null) or (null, the reason). */
    private fun checked(
        app: Context,
        host: String,
        chain: List<X509Certificate>,
        source: String,
    ): Pair<LocalCert.HostIdentity?, String?> {
        val (kp, _) = keyAndCert(app, source, HOST_KEY, HOST_CN)
        // A non-null problem is a reason string that is passed straight back to the caller.
        val problem = LocalCert.checkHostChain(chain, host, kp.public)
        // The identity pairs the checked chain with the shop-network private key.
        return if (problem != null) null to problem else LocalCert.HostIdentity(host, kp.private, chain.toTypedArray()) to null
    }

    /**
     * Only "keystore" and "file" are accepted; any other source throws, and load, hostCsr and
     * installHostChain pass that on to their caller.
     */
    private fun keyAndCert(app: Context, source: String, name: String, cn: String): Pair<KeyPair, X509Certificate> =
        when (source) {
            "keystore" -> fromKeystore("yeya-local-$name", cn)
            "file" -> fromFile(app, name, cn)
            else -> throw IllegalArgumentException("unknown key source")
        }

    // The certificate is kept in the key's own Keystore entry; a key whose entry holds another
    // certificate (the Keystore's placeholder) gets its own self-signed one.
    private fun fromKeystore(alias: String, cn: String): Pair<KeyPair, X509Certificate> {
        // load(null) initialises the AndroidKeyStore provider, which takes no stream or password.
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val key = ks.getKey(alias, null) as? PrivateKey
        val stored = ks.getCertificate(alias) as? X509Certificate
        // Reuse path: a private key together with a self-issued certificate whose subject is
        // exactly CN=cn.
        if (key != null && stored != null && isOurs(stored, cn)) return KeyPair(stored.publicKey, key) to stored
        // A key exists but its certificate is not ours, so the key is kept, its public half is
        // taken from the stored certificate, and only the certificate is replaced.
        val kp = if (key != null && stored != null) {
            KeyPair(stored.publicKey, key)
        } else {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").run {
                initialize(
                    KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build(),
                )
                generateKeyPair()
            }
        }
        // Both branches end with a fresh self-signed certificate, which setKeyEntry writes back
        // into the same alias.
        val cert = LocalCert.selfSigned(kp, cn, notBefore())
        ks.setKeyEntry(alias, kp.private, null, arrayOf(cert))
        Log.i(TAG, "new Keystore certificate")
        return kp to cert
    }

    // The key (PKCS#8) and its certificate (DER), one Base64 line each, in one file of the
    // no-backup directory, so they are always replaced together.
    private fun fromFile(app: Context, name: String, cn: String): Pair<KeyPair, X509Certificate> {
        val file = File(dir(app), "$name.key")
        if (file.exists()) {
            try {
                // Destructuring needs at least two lines; a file with fewer throws, which falls
                // through to making a new key.
                val (key64, cert64) = file.readText(Charsets.US_ASCII).trim().split('\n')
                val cert = CertificateFactory.getInstance("X.509")
                    .generateCertificate(Base64.decode(cert64, Base64.DEFAULT).inputStream()) as X509Certificate
                val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.decode(key64, Base64.DEFAULT)))
                // A readable file whose certificate does not match cn is also replaced, by falling
                // through.
                if (isOurs(cert, cn)) return KeyPair(cert.publicKey, key) to cert
            } catch (e: Exception) {
                Log.w(TAG, "stored key unreadable, making a new one (${e.javaClass.simpleName})")
            }
        }
        val kp = KeyPairGenerator.getInstance("EC").run {
            initialize(ECGenParameterSpec("secp256r1"))
            generateKeyPair()
        }
        val cert = LocalCert.selfSigned(kp, cn, notBefore())
        // NO_WRAP keeps each Base64 value on one line, which the split on '\n' above relies on.
        val text = Base64.encodeToString(kp.private.encoded, Base64.NO_WRAP) + "\n" +
            Base64.encodeToString(cert.encoded, Base64.NO_WRAP) + "\n"
        write(file, text.toByteArray(Charsets.US_ASCII))
        Log.i(TAG, "new stored key")
        return kp to cert
    }

    /**
     * True only for a self-issued certificate whose subject string is exactly "CN=<cn>", so a
     * changed cn forces a new certificate.
     */
    private fun isOurs(cert: X509Certificate, cn: String): Boolean =
        cert.subjectX500Principal.name == "CN=$cn" && cert.issuerX500Principal == cert.subjectX500Principal

    // A day back, so a till whose clock is slightly behind still accepts the certificate.
    private fun notBefore() = Date(System.currentTimeMillis() - 86_400_000L)

    /**
     * mkdirs runs on every call so the directory exists before any read or write, and the
     * no-backup location keeps the keys out of device backups.
     */
    private fun dir(app: Context): File = File(app.noBackupFilesDir, DIR).apply { mkdirs() }

    /**
     * For example, source "file" and device 42 give chain-file-42.pem.
     */
    private fun chainFile(app: Context, deviceId: String, source: String) = File(dir(app), "chain-$source-$deviceId.pem")

    /**
     * Base64.DEFAULT wraps lines and ends with a newline, so the END marker starts on its own
     * line.
     */
    private fun pemOf(der: ByteArray): String =
        "-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(der, Base64.DEFAULT) + "-----END CERTIFICATE-----\n"

    // Written beside and renamed over, so a crash never leaves half a file.
    private fun write(file: File, bytes: ByteArray) {
        // The temp file sits in the same directory, so the rename stays within one filesystem.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeBytes(bytes)
        // When the rename fails it throws and the target keeps its old content; the temp file is
        // overwritten by the next write.
        if (!tmp.renameTo(file)) throw IOException("could not store ${file.name}")
    }
}
