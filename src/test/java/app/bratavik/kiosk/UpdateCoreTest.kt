/*
 * Tests the pure update checks. They cover the URL rule (origin and path), the SHA-256 hex format,
 * copyHashing streaming, hashing, counting and reporting progress under a size cap, verify naming
 * the check that failed, and checkArchive comparing package, version and signers with the
 * installed app.
 */
package app.bratavik.kiosk

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateCoreTest {
    /**
     * The reference hash comes from the platform digest and is formatted by the same hex helper,
     * so the strings compare directly.
     */
    private fun sha(b: ByteArray) = UpdateCore.hex(MessageDigest.getInstance("SHA-256").digest(b))

    @Test fun onlyTheUpdateOriginsApkPathsAreAllowed() {
        // Only https on the update host under /apk/ with a .apk name passes. Subfolders, dots and
        // underscores in the name are allowed.
        assertTrue(UpdateCore.allowedUrl("https://files.tillmaker.example/apk/yeya-2.apk"))
        assertTrue(UpdateCore.allowedUrl("https://files.tillmaker.example/apk/beta/yeya_2.0.apk"))
        assertFalse(UpdateCore.allowedUrl("http://files.tillmaker.example/apk/yeya.apk"))
        // A double dot is refused, even inside the file name.
        assertFalse(UpdateCore.allowedUrl("https://files.tillmaker.example/apk/yeya..apk"))
        assertFalse(UpdateCore.allowedUrl(null))
    }

    @Test fun aSha256IsSixtyFourHexDigitsInEitherCase() {
        // Upper-case digits pass, and 62 digits are refused.
        assertTrue(UpdateCore.validSha256("AB".repeat(32)))
        assertFalse(UpdateCore.validSha256("ab".repeat(31)))
        assertFalse(UpdateCore.validSha256(null))
    }

    @Test fun copyHashesCountsAndReportsEvery256KiBThenTheTotal() {
        // 600 KiB, which is 614 400 bytes.
        val data = ByteArray(600 * 1024) { it.toByte() }
        val out = ByteArrayOutputStream()
        val seen = mutableListOf<Long>()
        // An expected size of 0 sets no cap. Progress is reported at every 256 KiB (262 144 and
        // 524 288) and then once with the total, 614 400.
        val c = UpdateCore.copyHashing(ByteArrayInputStream(data), out, 0) { seen += it }
        assertEquals(sha(data), c.sha256)
        assertEquals(data.size.toLong(), c.bytes)
        assertTrue(out.toByteArray().contentEquals(data))
        assertEquals(listOf(262144L, 524288L, 614400L), seen)
    }

    @Test fun aStreamPastTheExpectedSizeStopsBeforeTheCrossingChunkIsWritten() {
        val out = ByteArrayOutputStream()
        // Eleven bytes against a cap of 10: TooLarge carries the count of 11, and the chunk that
        // crossed the cap was never written, so the output stays empty.
        val e = runCatching { UpdateCore.copyHashing(ByteArrayInputStream(ByteArray(11)), out, 10) }.exceptionOrNull()
        assertEquals(11L, (e as UpdateCore.TooLarge).bytes)
        assertEquals(0, out.size())
    }

    @Test fun verifyNamesTheFailedCheck() {
        val c = UpdateCore.Copied(sha(byteArrayOf(1)), 1)
        // The hash comparison ignores case, and an expected size of 0 skips the size check.
        assertNull(UpdateCore.verify(c, c.sha256.uppercase(), 1))
        assertNull(UpdateCore.verify(c, c.sha256, 0))
        assertEquals("size", UpdateCore.verify(c, c.sha256, 2))
        assertEquals("sha256", UpdateCore.verify(c, "x", 1))
        assertEquals("sha256", UpdateCore.verify(c, sha(byteArrayOf(2)), 1))
    }

    @Test fun anArchiveMustBeOursNewerAndSharedSigned() {
        // The installed app is this package at version 5, signed by "a" unless a test passes a
        // different set.
        fun check(pkg: String?, v: Long, signers: Set<String>, installed: Set<String> = setOf("a")) =
            UpdateCore.checkArchive(pkg, v, signers, "app.bratavik.pos", 5, installed)
        // Version 6 with the signers {b, a} passes: sharing one signer is enough, and the sets
        // need not be equal.
        assertNull(check("app.bratavik.pos", 6, setOf("b", "a")))
        assertEquals("package", check(null, 6, setOf("a")))
        // A version equal to the installed one is refused.
        assertEquals("version", check("app.bratavik.pos", 5, setOf("a")))
        assertEquals("signer", check("app.bratavik.pos", 6, setOf("b")))
        // An empty signer set on either side gives no signer in common and is refused.
        assertEquals("signer", check("app.bratavik.pos", 6, emptySet()))
        assertEquals("signer", check("app.bratavik.pos", 6, setOf("a"), emptySet()))
    }
}
