/*
 * Plain JVM unit tests of the local server's pure rules: rate limiting, polling for a payment
 * request's final state, the relay's rewriting of bodies and queries, and host certificate chain
 * checks. Time comes from an injected clock that the tests set, so every deadline is exact. TestCa
 * builds real X.509 certificates from LocalCert's DER helpers, so the chain check is given parsed
 * certificates.
 */
package app.bratavik.kiosk

import app.bratavik.kiosk.LocalCert.Der
import app.bratavik.kiosk.LocalHttpServer.Response
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

/** A test CA that signs host certificates with LocalCert's own DER encoder. */
object TestCa {
    private const val DAY = 86_400_000L
    fun ec(): KeyPair = KeyPairGenerator.getInstance("EC").run { initialize(ECGenParameterSpec("secp256r1")); generateKeyPair() }
    val key = ec()
    /**
     * The CA certificate starts a day in the past, so it is already valid when checked against the
     * current time.
     */
    val cert: X509Certificate = LocalCert.selfSigned(key, "Test CA", Date(System.currentTimeMillis() - DAY))

    /** A leaf for [host] carrying [pub], one DNS name in its SAN, signed by [by]. */
    fun leaf(pub: PublicKey, host: String, by: KeyPair = key, days: Int = 30): X509Certificate {
        // The same algorithm identifier goes both inside the signed part and beside the signature,
        // as X.509 requires the two to agree.
        val alg = Der.seq(Der.oid("1.2.840.10045.4.3.2"))
        fun name(cn: String) = Der.seq(Der.set(Der.seq(Der.oid("2.5.4.3"), Der.utf8(cn))))
        val now = System.currentTimeMillis()
        // The extension value is an OCTET STRING holding the name list, with the host as a context
        // tag 2 entry, the dNSName choice.
        val san = Der.seq(Der.oid("2.5.29.17"), Der.tlv(0x04, Der.seq(Der.tlv(0x82, host.toByteArray()))))
        // Version 2 marks an X.509 v3 certificate, which extensions need; the serial is the
        // current time in ms, and validity runs from a day ago to days ahead.
        val tbs = Der.seq(
            Der.explicit(0, Der.int(BigInteger.TWO)), Der.int(BigInteger.valueOf(now)), alg, name("Test CA"),
            Der.seq(Der.utcTime(Date(now - DAY)), Der.utcTime(Date(now + days * DAY))), name(host), pub.encoded,
            Der.explicit(3, Der.seq(san)),
        )
        val sig = Signature.getInstance("SHA256withECDSA").run { initSign(by.private); update(tbs); sign() }
        return CertificateFactory.getInstance("X.509")
            .generateCertificate(Der.seq(tbs, alg, Der.bitString(sig)).inputStream()) as X509Certificate
    }

    fun pem(vararg chain: X509Certificate) = chain.joinToString("") {
        "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(it.encoded) + "\n-----END CERTIFICATE-----\n"
    }
}

/** RateLimiter: a window of one minute per client, a wait past the limit, refusal at twice it. */
class RateLimiterTest {
    private var now = 0L
    private val limiter = RateLimiter(2, 2) { now }
    private fun admit(ip: String, times: Int) = List(times) { limiter.admit(ip) }

    @Test fun pastTheLimitWaitsForTheOldestHitThenIsRefusedAtTwice() {
        assertEquals(listOf(0L, 0L), admit("a", 2))
        now = 10_000
        // At 10 000 ms the hits from time 0 drop out after 50 more seconds, so the third and
        // fourth hits are told to wait 50; the fifth, with four hits already counted, twice the
        // limit of two, gets -1.
        assertEquals(listOf(50L, 50L, -1L), admit("a", 3))
    }

    @Test fun hitsAMinuteOldDropOut() {
        admit("a", 4)
        now = 60_000
        // Waited hits count too, since four hits at 0 would refuse a fifth; a hit exactly 60 000
        // ms old no longer counts, so this one is admitted.
        assertEquals(0L, limiter.admit("a"))
    }

    @Test fun clientsCountApartAndTheLeastRecentIsForgotten() {
        admit("a", 4)
        // b counts apart from a; c makes three clients, so a, the least recent, is dropped.
        assertEquals(listOf(0L, 0L, 0L), admit("b", 1) + admit("c", 1) + admit("a", 1))
    }
}

/** LocalHttpServer.waitForFinal on a test clock: each poll takes 1 ms, each pause its full time. */
class WaitForFinalTest {
    private var t = 0L
    private var polls = 0
    private fun r(status: Int, state: String? = null) =
        Response(status, emptyList(), JSONObject().apply { state?.let { put("state", it) } }.toString().toByteArray())
    /**
     * Each pause adds its length to t and returns pause, where false acts as a client that has
     * left; each poll adds 1 ms and gives the next answer, repeating the last one.
     */
    private fun wait(first: Response?, vararg answers: Response, pause: Boolean = true, stopped: Boolean = false) =
        LocalHttpServer.waitForFinal(
            first, 0, { t }, { t += it; pause }, { t += 1; answers[minOf(polls++, answers.size - 1)] },
            { stopped }, maxMs = 60_000, everyMs = 10_000,
        )

    @Test fun aFinalFirstAnswerIsReturnedUnpolled() {
        val done = r(201, "succeeded")
        assertSame(done, wait(done))
        assertEquals(0, polls)
    }

    @Test fun pollsUntilTheStateIsFinal() {
        val done = r(200, "declined")
        assertSame(done, wait(r(201, "pending"), r(200, "pending"), done))
        assertEquals(2, polls)
    }

    @Test fun aClientErrorEndsTheWaitButRetryableFailuresDoNot() {
        val gone = r(404)
        // 429, 503 and 408 are retried, and the 404 is returned as the answer.
        assertSame(gone, wait(null, r(429), r(503), r(408), gone))
    }

    @Test fun whenTimeRunsOutTheLastPendingComesAs202ElseTheLastFailure() {
        val late = wait(r(201, "pending"), r(503), r(200, "processing"))!!
        // The last pending state comes back as 202, and the clock ends at exactly maxMs.
        assertEquals(202 to "processing", late.status to LocalHttpServer.stateOf(late.body))
        assertEquals(60_000L, t)
        t = 0
        polls = 0
        // With no pending state ever seen, the last failure is returned instead.
        assertEquals(503, wait(null, r(503))!!.status)
    }

    @Test fun aClientGoneOrAServerStoppedGivesNoAnswer() {
        assertNull(wait(r(201, "pending"), r(200, "pending"), pause = false))
        assertNull(wait(null, r(200, "pending"), stopped = true))
    }
}

/** What the relay changes on the way to the cloud. */
class RelayRulesTest {
    @Test fun createCarriesThisDevicesIdAndNoLabel() {
        // The device's own id replaces the one sent and device_label is removed; a body that is
        // not a JSON object gives null.
        val out = LocalHttpServer.rewriteCreate("""{"amount":5,"device_id":"x","device_label":"L"}""".toByteArray(), "dev-1")!!
        val json = JSONObject(String(out))
        assertEquals(listOf(5, "dev-1"), listOf(json.get("amount"), json.get("device_id")))
        assertFalse(json.has("device_label"))
        assertNull(LocalHttpServer.rewriteCreate("[1]".toByteArray(), "dev-1"))
    }

    @Test fun receiptKeepsOnlyPlainFormatAndReprint() {
        // Only the first plain format and reprint survive: to is dropped, as are the format with
        // an encoded slash and the empty one; with neither key present the result is null.
        assertEquals("format=text&reprint=true", LocalHttpServer.receiptQuery("format=text&to=x&reprint=true&format=a%2Fb&format="))
        assertNull(LocalHttpServer.receiptQuery("to=x&wait=true"))
    }
}

/** LocalCert.checkHostChain: a leaf for exactly the host and key, in date, signed by the next. */
class CheckHostChainTest {
    private val host = "abcdefghijklmnopqrst.shop.example"
    private val key = TestCa.ec()
    private fun check(vararg chain: X509Certificate, now: Date = Date()) =
        LocalCert.checkHostChain(chain.toList(), host, key.public, now)

    @Test fun aLeafForTheHostAndKeySignedByTheNextPasses() =
        assertNull(check(TestCa.leaf(key.public, host), TestCa.cert))

    @Test fun eachFailureGivesItsReason() {
        assertEquals("empty", check())
        // This name differs from host only in its first letter, so the match must be exact, not on
        // a suffix.
        assertEquals("name", check(TestCa.leaf(key.public, "bbcdefghijklmnopqrst.shop.example")))
        assertEquals("key", check(TestCa.leaf(TestCa.ec().public, host)))
        // A one-day leaf checked three days ahead is out of date.
        assertEquals("date", check(TestCa.leaf(key.public, host, days = 1), now = Date(System.currentTimeMillis() + 3 * 86_400_000L)))
        assertEquals("chain", check(TestCa.leaf(key.public, host, by = TestCa.ec()), TestCa.cert))
    }
}
