/*
 * End-to-end Robolectric tests of the kiosk's local HTTPS server. A till-side client pinned to the
 * server certificate's SHA-256 talks TLS to it, and the server relays payment requests to a JDK
 * HttpServer on loopback that is given as apiBaseUrl. That cloud server records every request in
 * seen and answers from the volatile state, which a test changes while a waiting request is held
 * open. The first class covers relaying, authentication, waiting and restart; the second covers
 * the shop-network certificate from CSR through installation and serving by SNI name, plus the LAN
 * host check.
 */
package app.bratavik.kiosk

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import app.bratavik.js
import app.bratavik.launch
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The bearer key the test client sends by default, which relayed requests must carry unchanged to
 * the cloud.
 */
const val CHANNEL_KEY = "yk_test_0123456789abcdef"

class Answer(val status: Int, val body: String) {
    fun json() = JSONObject(body)
}

/** One request over TLS to the local server on 127.0.0.1, trusting only a leaf with [pin]. */
fun https(pin: String, method: String, path: String, body: String? = null, key: String? = CHANNEL_KEY,
          extra: String = "", sni: String? = null): Answer {
    // Trust rests only on the leaf's SHA-256 matching the pin: issuer, dates and names are not
    // looked at, and a client certificate is never accepted.
    val trust = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) = throw CertificateException()
        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String?) {
            if (LocalCert.sha256Hex(chain[0].encoded) != pin) throw CertificateException("not the pinned certificate")
        }
        override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
    }
    // No key managers are given, so the client presents no certificate.
    val ctx = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }
    (ctx.socketFactory.createSocket("127.0.0.1", LocalServer.PORT) as SSLSocket).use { s ->
        if (sni != null) s.sslParameters = s.sslParameters.apply { serverNames = listOf(SNIHostName(sni)) }
        val bytes = body?.toByteArray() ?: ByteArray(0)
        // Content-Length is sent only with a body, and the extra headers go in as given, each
        // already ending in CRLF.
        val head = "$method $path HTTP/1.1\r\nHost: 127.0.0.1\r\n" + (key?.let { "Authorization: Bearer $it\r\n" } ?: "") +
            extra + (if (body != null) "Content-Length: ${bytes.size}\r\n" else "") + "\r\n"
        s.outputStream.write(head.toByteArray() + bytes)
        // Reading to end of stream needs the server to close the connection after its one answer.
        val text = s.inputStream.readBytes().toString(Charsets.UTF_8)
        // After the nine characters of "HTTP/1.1 ", characters 9 to 11 are the status code; the
        // body is everything after the first blank line, and the headers are left unparsed.
        return Answer(text.substring(9, 12).toInt(), text.substringAfter("\r\n\r\n"))
    }
}

/** JS starts the local server; a till relays its payment requests through it to the cloud. */
@RunWith(RobolectricTestRunner::class)
class LocalServerJobTest {
    class Seen(val method: String, val path: String, val query: String?, val auth: String?, val idem: String?, val body: String)

    /**
     * The cloud handler runs on HttpServer's own threads, so what it records and reads goes
     * through a thread-safe list and a volatile field.
     */
    private val seen = CopyOnWriteArrayList<Seen>()
    @Volatile private var state = "pending"
    private val cloud = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val u = ex.requestURI
            seen += Seen(ex.requestMethod, u.path, u.rawQuery, ex.requestHeaders.getFirst("Authorization"),
                ex.requestHeaders.getFirst("Idempotency-Key"), ex.requestBody.readBytes().toString(Charsets.UTF_8))
            val answer = when {
                u.path.endsWith("/receipt") -> """{"lines":["ok"]}"""
                u.path.endsWith("/cancel") -> """{"id":"pr-1","state":"cancelled"}"""
                else -> """{"id":"pr-1","state":"$state"}"""
            }.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            // 201 only for a POST to the collection path and 200 for everything else, which the
            // relay must pass back unchanged.
            ex.sendResponseHeaders(if (ex.requestMethod == "POST" && u.path.endsWith("requests")) 201 else 200, answer.size.toLong())
            ex.responseBody.use { it.write(answer) }
        }
        start()
    }
    private lateinit var pin: String
    /**
     * apiBaseUrl points the relay at this loopback cloud, and the answer's certSha256 is the pin
     * the client trusts.
     */
    private fun start() = js("startLocalServer", mapOf("apiBaseUrl" to "http://127.0.0.1:${cloud.address.port}/",
        "deviceId" to "till-dev-1", "label" to "Front", "appVersion" to "1.0")) as Map<*, *>

    @Before fun up() {
        launch()
        pin = start()["certSha256"] as String
    }

    @After fun down() {
        // Both servers are stopped after every test, so the fixed local port is free for the next
        // one.
        js("stopLocalServer")
        cloud.stop(0)
    }

    @Test fun pingsOverThePinnedFileKeyAndReportsItsStatus() {
        // Ping needs no bearer key.
        val ping = https(pin, "GET", "/v1/local/ping", key = null)
        assertEquals(200, ping.status)
        assertEquals(listOf("till-dev-1", "Front", "1.0"), listOf("device_id", "label", "app_version").map { ping.json().get(it) })
        val status = js("localServerStatus") as Map<*, *>
        assertEquals(listOf(true, LocalServer.PORT, pin, "file"), listOf("running", "port", "certSha256", "keySource").map { status[it] })
    }

    @Test fun relaysCreateGetCancelAndReceiptWithTheTillsKey() {
        val requests = events("onTillRequest")
        // The device_label in the till's body must not reach the cloud.
        val created = https(pin, "POST", "/v1/terminal/payment-requests", """{"amount":500,"device_label":"x"}""",
            extra = "Idempotency-Key: k-1\r\n")
        assertEquals(201 to "pr-1", created.status to created.json().get("id"))
        assertEquals(200, https(pin, "GET", "/v1/terminal/payment-requests/pr-1").status)
        assertEquals("cancelled", https(pin, "POST", "/v1/terminal/payment-requests/pr-1/cancel", "{}",
            extra = "Idempotency-Key: k-2\r\n").json().get("state"))
        assertEquals(200, https(pin, "GET", "/v1/terminal/payment-requests/pr-1/receipt?format=text&to=x").status)

        assertEquals(listOf("POST /v1/terminal/payment-requests", "GET /v1/terminal/payment-requests/pr-1",
            "POST /v1/terminal/payment-requests/pr-1/cancel", "GET /v1/terminal/payment-requests/pr-1/receipt"),
            seen.map { "${it.method} ${it.path}" })
        assertTrue(seen.all { it.auth == "Bearer $CHANNEL_KEY" })
        // Idempotency keys pass through on the POSTs; the GETs sent none and the relay adds none.
        assertEquals(listOf("k-1", null, "k-2", null), seen.map { it.idem })
        val body = JSONObject(seen[0].body)
        assertEquals(listOf(500, "till-dev-1", false), listOf(body.get("amount"), body.get("device_id"), body.has("device_label")))
        // The receipt's to parameter is dropped before relaying.
        assertEquals("format=text", seen[3].query)
        // Only the create raises onTillRequest, once, with the new request's id.
        assertEquals(listOf(mapOf("requestId" to "pr-1")), requests)
    }

    @Test fun createWithWaitAnswersTheFinalStateOnceTheCloudHasIt() {
        val requests = events("onTillRequest")
        // The call runs on another thread because a create with wait=true blocks until the final
        // state is known.
        val answer = CompletableFuture.supplyAsync {
            https(pin, "POST", "/v1/terminal/payment-requests?wait=true", """{"amount":500}""")
        }
        // pump keeps the main looper running so the module's event can arrive while the request is
        // held open.
        assertTrue(pump(5_000) { requests.isNotEmpty() })
        assertFalse(answer.isDone)
        // state is changed before localRequestChanged, so the relay's re-read of the request gets
        // succeeded.
        state = "succeeded"
        js("localRequestChanged", "pr-1")
        val done = answer.get(15, TimeUnit.SECONDS)
        // A final state fetched by GET comes back as 200, not the 201 of the create.
        assertEquals(200 to "succeeded", done.status to done.json().get("state"))
        assertEquals("GET /v1/terminal/payment-requests/pr-1", seen.last().let { "${it.method} ${it.path}" })
    }

    @Test fun aWrongKeyIs401AndTransferEncodingIs411() {
        // A key other than the channel key is refused with 401 and a chunked body with 411, both
        // before anything is relayed.
        assertEquals(401, https(pin, "GET", "/v1/terminal/payment-requests/pr-1", key = "yk_test_short").status)
        assertEquals(411, https(pin, "POST", "/v1/terminal/payment-requests", key = CHANNEL_KEY,
            extra = "Transfer-Encoding: chunked\r\n").status)
        assertTrue(seen.isEmpty())
    }

    @Test fun stopClosesThePortAndARestartKeepsTheCertificate() {
        assertEquals(false, (js("stopLocalServer") as Map<*, *>)["running"])
        assertFalse(runCatching { https(pin, "GET", "/v1/local/ping") }.isSuccess)
        assertEquals("not_running", (js("localTlsCsr", "abcdefghijklmnopqrst.shop.example") as Map<*, *>)["reason"])
        // A restart serves the same certificate, so the pin stays valid across stop and start.
        assertEquals(pin, start()["certSha256"])
    }
}

/** The shop-network certificate, from CSR to a chain served by name, and the host check. */
@RunWith(RobolectricTestRunner::class)
class LocalServerHostCertJobTest {
    private val host = "abcdefghijklmnopqrst.shop.example"
    private val lan = "192.168.50.23" // mapped to host in the test hosts file; never contacted
    private lateinit var pin: String

    @Before fun up() {
        launch()
        val status = js("startLocalServer", mapOf("apiBaseUrl" to "https://api.example/", "deviceId" to "till-dev-2", "appVersion" to "1.0"))
        pin = (status as Map<*, *>)["certSha256"] as String
    }

    @After fun down() { js("stopLocalServer") }

    /** The CSR's public key, after checking that the CSR is signed with it. */
    private fun csrKey(): PublicKey {
        val answer = js("localTlsCsr", host) as Map<*, *>
        val csr = Base64.getDecoder().decode(answer["csr"] as String)
        // A PKCS#10 request is a SEQUENCE of the signed request info, the algorithm and the
        // signature BIT STRING.
        val (cri, _, sig) = inner(csr)
        // Inside the request info, the third element is the subject public key info, after the
        // version and the name.
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(inner(cri)[2]))
        // copyOfRange(3) skips the BIT STRING's tag, a one-byte length and the unused-bits byte,
        // so the signature must stay under 128 bytes.
        val ok = Signature.getInstance("SHA256withECDSA").run { initVerify(key); update(cri); verify(sig.copyOfRange(3, sig.size)) }
        assertTrue("the CSR is signed by its own key", ok)
        return key
    }

    /** The whole TLVs inside a DER SEQUENCE. */
    private fun inner(der: ByteArray): List<ByteArray> {
        // Returns header size and content length: short form 0x2c gives (2, 44), and long form
        // 0x82 0x01 0x2c gives (4, 300); tags are taken to be one byte.
        fun header(at: Int): Pair<Int, Int> {
            val b = der[at + 1].toInt() and 0xff
            if (b < 0x80) return 2 to b
            return 2 + (b and 0x7f) to (0 until (b and 0x7f)).fold(0) { l, k -> (l shl 8) or (der[at + 2 + k].toInt() and 0xff) }
        }
        // Starts past the outer header and walks the children one whole TLV at a time.
        var at = header(0).first
        return buildList {
            while (at < der.size) { val (h, l) = header(at); add(der.copyOfRange(at, at + h + l)); at += h + l }
        }
    }

    // Robolectric's Conscrypt does not show the key manager the name asked for (it throws), so the
    // JDK's TLS provider serves here, as Conscrypt does on a device.
    @ConscryptMode(ConscryptMode.Mode.OFF)
    @Test fun aChainSignedForTheCsrKeyInstallsAndIsServedByName() {
        val leaf = TestCa.leaf(csrKey(), host)
        // The leaf's hash is the pin when the client asks for host by SNI.
        val sha = LocalCert.sha256Hex(leaf.encoded)
        val installed = js("localTlsInstall", host, TestCa.pem(leaf, TestCa.cert)) as Map<*, *>
        assertEquals(true to sha, installed["ok"] to installed["certSha256"])
        assertEquals(200, https(sha, "GET", "/v1/local/ping", sni = host).status)
        assertEquals(200, https(pin, "GET", "/v1/local/ping").status) // no name: the device's own certificate
        assertEquals(host, (js("localServerStatus") as Map<*, *>)["host"])
    }

    @Test fun aChainForAnotherKeyOrNoChainIsRefusedWithItsReason() {
        val other = js("localTlsInstall", host, TestCa.pem(TestCa.leaf(TestCa.ec().public, host), TestCa.cert)) as Map<*, *>
        assertEquals(false to "key", other["ok"] to other["reason"])
        // A PEM block whose base64 does not decode to a certificate is refused as pem, and a
        // failed install leaves no host set.
        assertEquals("pem", (js("localTlsInstall", host, "-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----\n") as Map<*, *>)["reason"])
        assertNull((js("localServerStatus") as Map<*, *>)["host"])
    }

    @Test fun hostCheckIsOkWhenTheNameResolvesToTheLanAddress() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val net = cm.activeNetwork!!
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        // The active network is made Wi-Fi with lan as its /24 address, which lanIpv4 then reports
        // back.
        shadowOf(cm).setNetworkCapabilities(net, wifi)
        shadowOf(cm).setLinkProperties(net, LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName(lan), 24)) })
        assertEquals(lan, LocalServer.lanIpv4(RuntimeEnvironment.getApplication()))
        assertEquals("ok", js("localHostCheck", host, lan, ""))
    }
}
