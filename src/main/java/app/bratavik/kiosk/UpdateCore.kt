package app.bratavik.kiosk

import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

/**
 * The Context-free rules the updater applies: which URLs it will
 * download, the streaming size/SHA accounting, and the identity check on
 * a completed archive.
 */
object UpdateCore {
  /** The only origin an update may come from, prefixed. */
  const val APK_PREFIX = "https://files.tillmaker.example/apk/"

  /** Hard ceiling on a downloaded archive. */
  const val MAX_BYTES: Long = 200 * 1024 * 1024

  /**
   * Path: an optional tame directory segment, then a file name ending in
   * `.apk`.
   */
  private val APK_URL = Regex(
    "^https://files\\.tillmaker\\.example/apk/(?:[a-z0-9][a-z0-9-]{0,40}/)?[A-Za-z0-9][A-Za-z0-9._-]{0,120}\\.apk$"
  )

  /** A lowercase SHA-256 is 64 hex digits. */
  private val SHA256 = Regex("^[0-9a-f]{64}$")

  /** Is this the one origin an update may come from? Https only. */
  fun allowedUrl(url: String?): Boolean =
    url != null &&
      APK_URL.matches(url) &&
      !url.contains("..")

  /** Does this look like a SHA-256, as the manifest supplies one? */
  fun validSha256(hex: String?): Boolean =
    hex != null && SHA256.matches(hex.lowercase())

  /** What a streamed copy returns: bytes written and the hash over them. */
  class Copied(val sha256: String, val bytes: Long)

  /** Thrown when a stream outgrows the ceiling, before it finishes. */
  class TooLarge(val bytes: Long) : Exception(
    "the file is larger than its manifest says"
  )

  /**
   * Stream [input] to [output], hashing as it goes, never holding more
   * than one buffer.
   *
   * The ceiling is enforced during the copy, not after the download
   * completes.
   */
  fun copyHashing(
    input: InputStream,
    output: OutputStream,
    expectedBytes: Long,
    progress: (Long) -> Unit = {}
  ): Copied {
    val md = MessageDigest.getInstance("SHA-256")
    var total = 0L
    // A positive manifest size tightens the ceiling, and zero or less leaves only MAX_BYTES. For
    // example, with an expected size of 10 MiB, a stream of 10 MiB plus one byte throws.
    val limit = if (expectedBytes > 0) minOf(expectedBytes, MAX_BYTES) else MAX_BYTES
    val buffer = ByteArray(64 * 1024)
    var lastReported = 0L
    while (true) {
      val read = input.read(buffer)
      if (read < 0) break
      total += read
      // The check runs before hashing and writing, so the chunk that crosses the limit never
      // reaches the digest or the output.
      if (total > limit) throw TooLarge(total)
      md.update(buffer, 0, read)
      output.write(buffer, 0, read)
      // Progress is reported at most once per 256 KiB, which is every fourth full 64 KiB read.
      if (total - lastReported >= 256 * 1024) {
        lastReported = total
        progress(total)
      }
    }
    // The last report always carries the exact total, including 0 for an empty stream.
    progress(total)
    return Copied(hex(md.digest()), total)
  }

  /** Lowercase hex of [b], two digits per byte. */
  fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

  /**
   * Check a copy against the manifest's promise of it.
   *
   * A `null` result passed; otherwise the reason names the check that
   * failed.
   */
  fun verify(copied: Copied, expectedSha256: String, expectedBytes: Long): String? {
    // A manifest without a positive size skips the size check, and only the hash decides.
    if (expectedBytes > 0 && copied.bytes != expectedBytes) return "size"
    if (!validSha256(expectedSha256)) return "sha256"
    // Constant-time compare of the two hex strings.
    val a = copied.sha256.toByteArray()
    // validSha256 accepts uppercase, and hex() always yields lowercase, so the expected value is
    // lowercased before the compare.
    val b = expectedSha256.lowercase().toByteArray()
    if (!MessageDigest.isEqual(a, b)) return "sha256"
    return null
  }

  /**
   * The identity check on a downloaded APK before it reaches the
   * installer. Returns null when the archive is acceptable, otherwise
   * the reason.
   */
  fun checkArchive(
    archivePackage: String?,
    archiveVersionCode: Long,
    archiveSigners: Set<String>,
    ownPackage: String,
    installedVersionCode: Long,
    installedSigners: Set<String>
  ): String? {
    // A null package never equals ownPackage, so it fails here.
    if (archivePackage != ownPackage) return "package"
    // The archive must be strictly newer, so an equal versionCode is rejected.
    if (archiveVersionCode <= installedVersionCode) return "version"
    // An archive that names no signer is not trusted.
    if (archiveSigners.isEmpty() || installedSigners.isEmpty() ||
      archiveSigners.none { it in installedSigners }
    ) return "signer"
    return null
  }
}
