package app.bratavik.kiosk

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.net.Socket
import java.security.KeyPair
import java.security.MessageDigest
import java.security.Principal
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.ExtendedSSLSession
import javax.net.ssl.KeyManager
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509ExtendedKeyManager

/**
 * The tablet's TLS identity: hand-rolled DER for CSRs and self-signed certificates,
 * checks on chains handed back for a host, and the server-side key managers.
 */
object LocalCert {
  // A 20-character base32 label followed by at least two domain labels.
  val HOST = Regex("^[a-z2-7]{20}\\.[a-z0-9-]+(\\.[a-z0-9-]+)+$")

  private val EC_TYPES = setOf("EC", "EC_EC", "ECDSA", "ECDHE_ECDSA")

  // Minimal DER encoder. SubjectPublicKeyInfo is passed through as the key's own encoding.
  object Der {
    fun tlv(tag: Int, content: ByteArray): ByteArray {
      val out = ByteArrayOutputStream()
      out.write(tag)
      val n = content.size
      // Short form below 128, then one or two length bytes, e.g. 300 bytes gives 82 01 2c. Content
      // of 64 KiB or more throws.
      when {
        n < 0x80 -> out.write(n)
        n < 0x100 -> { out.write(0x81); out.write(n) }
        n < 0x10000 -> { out.write(0x82); out.write(n shr 8); out.write(n and 0xff) }
        else -> throw IllegalArgumentException("too long")
      }
      out.write(content)
      return out.toByteArray()
    }

    private fun cat(p: Array<out ByteArray>) =
      ByteArrayOutputStream().apply { p.forEach { write(it) } }.toByteArray()

    fun seq(vararg p: ByteArray) = tlv(0x30, cat(p))
    fun set(vararg p: ByteArray) = tlv(0x31, cat(p))

    // toByteArray gives minimal two's complement, so a positive value with its top bit set gains a
    // leading zero byte, as DER INTEGER requires.
    fun int(v: BigInteger) = tlv(0x02, v.toByteArray())

    fun utf8(s: String) = tlv(0x0c, s.toByteArray(Charsets.UTF_8))

    // Context-specific constructed tag [n].
    fun explicit(n: Int, content: ByteArray) = tlv(0xa0 + n, content)

    // BIT STRING with zero unused bits.
    fun bitString(b: ByteArray) = tlv(0x03, byteArrayOf(0) + b)

    // UTCTime only, so the date must fall before 2050.
    fun utcTime(d: Date): ByteArray {
      // A new formatter per call, since SimpleDateFormat is not thread-safe.
      val s = SimpleDateFormat("yyMMddHHmmss'Z'", Locale.ROOT)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(d)
      return tlv(0x17, s.toByteArray(Charsets.US_ASCII))
    }

    fun oid(dotted: String): ByteArray {
      val p = dotted.split('.').map { it.toLong() }
      val body = ByteArrayOutputStream()
      // The first two arcs share one byte: "1.2.840" starts with 1*40+2 = 42 (0x2a).
      body.write((p[0] * 40 + p[1]).toInt())
      p.drop(2).forEach { n ->
        var v = n
        val enc = mutableListOf<Int>()
        // The low 7 bits go first without the continuation bit, then higher groups with 0x80, and
        // reversing puts them high first, e.g. 840 becomes 0x86 0x48.
        enc.add((v and 0x7f).toInt())
        v = v shr 7
        while (v > 0) { enc.add(((v and 0x7f) or 0x80).toInt()); v = v shr 7 }
        enc.reversed().forEach { body.write(it) }
      }
      return tlv(0x06, body.toByteArray())
    }
  }

  /**
   * One certificate chain for a host plus the private key that speaks for it,
   * keyed by the SHA-256 of the leaf certificate.
   */
  class HostIdentity(
    val host: String,
    val key: PrivateKey,
    val chain: Array<X509Certificate>,
  ) {
    /**
     * An empty chain throws here, and the leaf is always chain[0].
     */
    val certSha256: String = sha256Hex(chain[0].encoded)

    /**
     * The alias comes from the leaf's hash, so a new certificate for the same host gets a new
     * alias and never resolves to the replaced identity's chain.
     */
    val alias: String = "yeya-host-$certSha256"
    val notAfter: Date = chain[0].notAfter
  }

  fun sha256Hex(der: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(der)
      .joinToString("") { "%02x".format(it.toInt() and 0xff) }

  /**
   * One keypair, one certificate chain, SNI ignored.
   */
  class OneKeyManager(
    private val alias: String,
    private val key: PrivateKey,
    private val chain: Array<X509Certificate>,
  ) : X509ExtendedKeyManager() {

    /**
     * A null key type is accepted, and any non-EC type gets no alias.
     */
    private fun mine(keyType: String?): Boolean =
      keyType == null || keyType.uppercase(Locale.ROOT) in EC_TYPES

    override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?): String? =
      if (mine(keyType)) alias else null

    override fun chooseEngineServerAlias(keyType: String?, issuers: Array<out Principal>?, engine: SSLEngine?): String? =
      if (mine(keyType)) alias else null

    override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? =
      if (mine(keyType)) arrayOf(alias) else null

    override fun getCertificateChain(alias: String?): Array<X509Certificate>? =
      if (alias == this.alias) chain else null

    override fun getPrivateKey(alias: String?): PrivateKey? =
      if (alias == this.alias) key else null

    // Server side only: no client certificates.
    override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?): String? = null
    override fun chooseEngineClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, engine: SSLEngine?): String? = null
    override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? = null
  }

  /**
   * Serves the tablet's own certificate, or the current host identity when the
   * client's SNI names that host.
   */
  class SniKeyManager(
    private val selfAlias: String,
    private val selfKey: PrivateKey,
    private val selfChain: Array<X509Certificate>,
  ) : X509ExtendedKeyManager() {
    private val current = AtomicReference<HostIdentity?>(null)

    // The identity replaced by the last setHost; its alias still resolves to its key and chain.
    private val previous = AtomicReference<HostIdentity?>(null)

    /** Swap to a new host identity, remembering the old one. */
    fun setHost(h: HostIdentity?) { previous.set(current.getAndSet(h)) }

    /** The current host identity, or null before any pairing. */
    fun host(): HostIdentity? = current.get()

    private fun mine(keyType: String?): Boolean =
      keyType == null || keyType.uppercase(Locale.ROOT) in EC_TYPES

    /**
     * The current host's alias if any requested server name matches its host
     * (case-insensitively), otherwise the tablet's own alias.
     */
    fun aliasFor(requested: List<String>): String {
      // Before any host is set, the tablet's own certificate is served.
      val host: HostIdentity = current.get() ?: return selfAlias
      for (name in requested) {
        if (name.equals(host.host, ignoreCase = true)) return host.alias
      }
      return selfAlias
    }

    // SNI host names offered in the handshake; empty when unavailable.
    private fun requested(session: SSLSession?): List<String> =
      try {
        (session as? ExtendedSSLSession)?.requestedServerNames
          ?.filterIsInstance<SNIHostName>()
          ?.map { it.asciiName }
          ?: emptyList()
      } catch (e: Throwable) {
        // Any failure reading SNI falls back to the tablet's own certificate.
        emptyList()
      }

    /**
     * Looking in previous too lets a handshake that chose an alias just before setHost still fetch
     * that identity's key and chain, since alias choice and the chain and key lookups are separate
     * calls.
     */
    private fun byAlias(alias: String?): HostIdentity? =
      listOfNotNull(current.get(), previous.get()).firstOrNull { it.alias == alias }

    override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?): String? =
      if (mine(keyType)) aliasFor(requested((socket as? SSLSocket)?.handshakeSession)) else null

    override fun chooseEngineServerAlias(keyType: String?, issuers: Array<out Principal>?, engine: SSLEngine?): String? =
      if (mine(keyType)) aliasFor(requested(engine?.handshakeSession)) else null

    /**
     * Lists self and the current host, not the replaced one.
     */
    override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? =
      if (mine(keyType)) listOfNotNull(selfAlias, current.get()?.alias).toTypedArray() else null

    override fun getCertificateChain(alias: String?): Array<X509Certificate>? {
      if (alias == selfAlias) return selfChain
      return byAlias(alias)?.chain
    }

    override fun getPrivateKey(alias: String?): PrivateKey? {
      if (alias == selfAlias) return selfKey
      return byAlias(alias)?.key
    }

    override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?): String? = null
    override fun chooseEngineClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, engine: SSLEngine?): String? = null
    override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? = null
  }

  /** A TLS server context presenting one fixed key and chain. */
  fun serverContext(alias: String, key: PrivateKey, chain: Array<X509Certificate>): SSLContext =
    SSLContext.getInstance("TLS").also {
      it.init(arrayOf<KeyManager>(OneKeyManager(alias, key, chain)), null, SecureRandom())
    }

  /** A TLS server context whose certificate is chosen per handshake by [keys]. */
  fun serverContext(keys: SniKeyManager): SSLContext =
    SSLContext.getInstance("TLS").also {
      it.init(arrayOf<KeyManager>(keys), null, SecureRandom())
    }

  /** A DER PKCS#10 CSR: CN = host, a DNS-only SAN, no challenge password. */
  fun csr(publicKey: PublicKey, host: String, sign: (ByteArray) -> ByteArray): ByteArray {
    // The DNS SAN is an IA5String; HOST admits only ASCII.
    require(HOST.matches(host)) { "not a shop-network name" }
    val cn = Der.seq(Der.oid("2.5.4.3"), Der.utf8(host))
    val subject = Der.seq(Der.set(cn))
    // extnValue is an OCTET STRING wrapping GeneralNames, and 0x82 is the implicit [2] dNSName
    // tag. Criticality is omitted, so it defaults to false.
    val san = Der.seq(Der.oid("2.5.29.17"), Der.tlv(0x04, Der.seq(Der.tlv(0x82, host.toByteArray(Charsets.US_ASCII)))))
    val attrs = Der.seq(Der.oid("1.2.840.113549.1.9.14"), Der.set(Der.seq(san)))
    val attributes = Der.explicit(0, attrs) // [0] EXPLICIT Attributes
    // Version 0 is the only PKCS#10 version.
    val cri = Der.seq(Der.int(BigInteger.ZERO), subject, publicKey.encoded, attributes)
    // The algorithm is fixed to ecdsa-with-SHA256, so sign must return a DER ECDSA signature over
    // exactly the cri bytes.
    return Der.seq(cri, Der.seq(Der.oid("1.2.840.10045.4.3.2")), Der.bitString(sign(cri)))
  }

  /** PEM-concatenated DER certificates, leaf first. */
  fun parseChain(pem: String): List<X509Certificate> =
    CertificateFactory.getInstance("X.509")
      .generateCertificates(pem.toByteArray(Charsets.US_ASCII).inputStream())
      .map { it as X509Certificate }

  /**
   * Null when the leaf's DNS names are exactly [host], it carries [publicKey], it is
   * valid at [now], and each certificate is signed by the next; otherwise a short
   * reason.
   */
  fun checkHostChain(chain: List<X509Certificate>, host: String, publicKey: PublicKey, now: Date = Date()): String? {
    val leaf = chain.firstOrNull() ?: return "empty"
    // Each SAN entry is a [type, value] list and type 2 is dNSName, so the leaf must hold exactly
    // one DNS name equal to host. Other SAN kinds are ignored, and a leaf without SANs fails with
    // "name".
    if (leaf.subjectAlternativeNames.orEmpty()
        .filter { (it[0] as? Int) == 2 }
        .map { (it[1] as String).lowercase(Locale.ROOT) } != listOf(host.lowercase(Locale.ROOT)))
      return "name"
    // SubjectPublicKeyInfo encodings are compared byte for byte.
    if (!leaf.publicKey.encoded.contentEquals(publicKey.encoded))
      return "key"
    // Only the leaf's dates are checked.
    try { leaf.checkValidity(now) } catch (e: Exception) { return "date" }
    // Each certificate is checked against the next one's key. The last is never verified, and a
    // single-certificate chain checks no signature.
    for (i in 0 until chain.size - 1)
      try { chain[i].verify(chain[i + 1].publicKey) } catch (e: Exception) { return "chain" }
    return null
  }

  /**
   * A self-signed V3 certificate (SHA256withECDSA) for [keys], with CN = [cn] as both
   * subject and issuer and a random positive 63-bit serial.
   */
  fun selfSigned(keys: KeyPair, cn: String, notBefore: Date, notAfter: Date = NOT_AFTER, random: SecureRandom = SecureRandom()): X509Certificate {
    val ecdsaSha256 = Der.seq(Der.oid("1.2.840.10045.4.3.2")) // AlgorithmIdentifier
    val name = Der.seq(Der.set(Der.seq(Der.oid("2.5.4.3"), Der.utf8(cn))))
    // BigInteger(63, random) lies in 0..2^63-1, so adding one makes the serial always positive and
    // never zero, at most 2^63.
    val serial = BigInteger(63, random).add(BigInteger.ONE)
    val tbs = Der.seq(
      Der.explicit(0, Der.int(BigInteger.valueOf(2))),
      Der.int(serial),
      ecdsaSha256,
      name,
      Der.seq(Der.utcTime(notBefore), Der.utcTime(notAfter)),
      name,
      keys.public.encoded,
    )
    val sig = Signature.getInstance("SHA256withECDSA").run {
      // The JCA ECDSA signature is already DER (r, s), ready for the BIT STRING.
      initSign(keys.private); update(tbs); sign()
    }
    val der = Der.seq(tbs, ecdsaSha256, Der.bitString(sig))
    return CertificateFactory.getInstance("X.509")
      .generateCertificate(der.inputStream()) as X509Certificate
  }

  // 2049-12-31T23:59:59Z, the last second UTCTime can encode.
  val NOT_AFTER: Date = Date(2524607999000L)
}
