package app.bratavik.kiosk

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import org.json.JSONException
import org.json.JSONObject

/**
 * The on-device JSON API, served only over HTTPS: `GET /v1/local/ping` and a
 * relay of the payment-request endpoints under `/v1/terminal/` to the cloud.
 *
 * Auth is a channel key `Bearer yk_live_…` / `yk_test_…`; only its shape is
 * checked here, and it is forwarded to the cloud unchanged.
 *
 * Framing: exactly `Content-Length` bytes are read and every response carries
 * `Connection: close`; `Expect: 100-continue` is answered before the body. A
 * request with `Transfer-Encoding` is refused with 411, and a second copy of a
 * framing- or auth-relevant header with 400.
 *
 * Limits: ≤ 64 headers / 8 KiB head, ≤ 16 KiB body, a 5 s read timeout, an
 * absolute per-connection deadline, 12 workers plus an 8-slot queue (overflow
 * is closed), a per-source rate limit ([RateLimiter]) and at most [MAX_WAITS]
 * concurrent waits.
 *
 * `stop()` closes the listening socket and all open connections.
 */
class LocalHttpServer(
    private val ssl: SSLContext,
    private val port: Int,
    private val identity: () -> LocalIdentity?,
    private val onTillRequest: (String) -> Unit,
    private val log: (String) -> Unit,
    private val waitMaxMs: Long = WAIT_MAX_MS,
    private val onTillCancel: (String) -> Unit = {},
    private val waitPollMs: Long = WAIT_POLL_MS,
) {

    private class Conn(
        val socket: Socket,
        val input: InputStream,
    )

    /** A request refused while it is read; [response] is sent as the answer. */
    private class Refusal(val response: Response) : Exception()

    /** A parsed request. [headers] keys are lowercased (only the first copy of a duplicate is kept). */
    class Request(
        val method: String,
        val path: String,
        val query: String?,
        val headers: Map<String, String>,
        val body: ByteArray,
    )

    /** A generated response: status, headers (Content-Length is appended on write), body. */
    class Response(
        val status: Int,
        val headers: List<Pair<String, String>>,
        val body: ByteArray,
    )

    private var server: ServerSocket? = null
    private val closed = AtomicBoolean(false)

    /** Per request id, a sequence number bumped by [requestChanged]; waiters wake when it moves. */
    private val changes = ConcurrentHashMap<String, Long>()
    private val changeSeq = AtomicLong()

    /** The open connections, so `stop()` can close them. */
    private val open = ConcurrentHashMap.newKeySet<Socket>()

    /** Bounds the concurrent `?wait=true` calls; overflow gets an immediate `429 Retry-After: 2`. */
    private val waits = Semaphore(MAX_WAITS)

    private val limiter =
        RateLimiter(
            PER_MINUTE,
            512,
            clock = { System.currentTimeMillis() },
        )

    private val pool =
        ThreadPoolExecutor(
            WORKERS,
            WORKERS,
            30,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(QUEUE),
            daemon("yeya-local-worker"),
        ).apply { allowCoreThreadTimeOut(true) }

    /** The single timer for connection deadlines and relay timeouts. */
    private val timer =
        ScheduledThreadPoolExecutor(1, daemon("yeya-local-timer")).apply {
            setRemoveOnCancelPolicy(true)
        }

    val listening: Boolean get() = server != null && !closed.get()

    fun start() {
        val ss = ssl.serverSocketFactory.createServerSocket(port, BACKLOG) as SSLServerSocket
        // The port is already open here: close it if the hardening fails, since
        // no caller could reach stop() after a failed start().
        try {
            ss.enabledProtocols = tlsProtocols(ss.supportedProtocols)
            ss.enabledCipherSuites = strongSuites(ss.enabledCipherSuites)
            ss.needClientAuth = false
            ss.wantClientAuth = false
        } catch (t: Throwable) {
            closeQuietly(ss)
            throw t
        }
        server = ss
        Thread(
            { acceptLoop(ss) },
            "yeya-local-accept",
        ).apply {
            isDaemon = true
            start()
        }
    }

    /** Marks a payment request as changed, waking the calls waiting on it. */
    fun requestChanged(id: String) {
        if (!REQUEST_ID.matches(id)) return
        if (changes.size >= 256) changes.clear()
        changes[id] = changeSeq.incrementAndGet()
    }

    fun stop() {
        if (!closed.compareAndSet(false, true)) return
        closeQuietly(server)
        for (s in open) closeQuietly(s)
        pool.shutdownNow()
        timer.shutdownNow()
    }

    private fun acceptLoop(ss: ServerSocket) {
        while (!closed.get()) {
            val socket =
                try {
                    ss.accept()
                } catch (e: IOException) {
                    if (closed.get()) return
                    try {
                        Thread.sleep(100)
                    } catch (_: InterruptedException) {
                        return
                    }
                    continue
                }
            val source = socket.inetAddress?.hostAddress ?: "unknown"
            // Negative: drop the connection at once; positive: answer 429 once
            // the request is read.
            val retryAfter = limiter.admit(source)
            if (retryAfter < 0) {
                closeQuietly(socket)
                continue
            }
            try {
                pool.execute { handle(socket, retryAfter) }
            } catch (_: RejectedExecutionException) {
                closeQuietly(socket)
            }
        }
    }

    private fun handle(
        socket: Socket,
        retryAfter: Long,
    ) {
        open.add(socket)
        var watchdog: ScheduledFuture<*>? = null
        try {
            if (closed.get()) return
            // An absolute lifetime for the connection, set before the handshake
            // so a stalled handshake cannot hold the worker.
            watchdog = timer.schedule({ closeQuietly(socket) }, REQUEST_DEADLINE_MS, TimeUnit.MILLISECONDS)
            socket.soTimeout = READ_TIMEOUT_MS
            socket.tcpNoDelay = true
            (socket as? SSLSocket)?.startHandshake()
            val input = BufferedInputStream(socket.getInputStream(), 4096)
            val out = socket.getOutputStream()
            val response =
                try {
                    val req = readRequest(input, out) ?: return
                    // Once the request is read, the deadline covers the relay,
                    // and the wait when one is asked for.
                    watchdog?.cancel(false)
                    val deadline = (if (wantsWait(req.query)) waitMaxMs + 20_000 else 10_000L) + 7_000
                    watchdog = timer.schedule({ closeQuietly(socket) }, deadline, TimeUnit.MILLISECONDS)
                    if (retryAfter > 0) tooMany(retryAfter) else route(req, Conn(socket, input))
                } catch (refusal: Refusal) {
                    refusal.response
                }
            // No answer: the client left during the wait.
            if (response == null) return
            socket.soTimeout = READ_TIMEOUT_MS
            write(out, response)
        } catch (_: Throwable) {
            // A slow or broken client only loses its own connection.
        } finally {
            watchdog?.cancel(false)
            open.remove(socket)
            closeQuietly(socket)
        }
    }

    /**
     * Reads one request, or null when the connection closes before any byte.
     * Refused requests arrive as [Refusal] already holding the answer to send.
     */
    private fun readRequest(
        input: InputStream,
        out: OutputStream,
    ): Request? {
        // The head ends at two line feeds with only CRs between them; its total
        // size is capped inside the byte loop, before any parsing.
        val head = ByteArrayOutputStream()
        var lf = 0
        while (lf < 2) {
            val b = input.read()
            if (b < 0) {
                if (head.size() == 0) return null
                throw Refusal(error(400, "bad request"))
            }
            head.write(b)
            if (head.size() > MAX_HEAD) throw Refusal(error(431, "request headers too large"))
            when (b) {
                '\n'.code -> lf++
                '\r'.code -> {}
                else -> lf = 0
            }
        }
        val lines =
            head
                .toByteArray()
                .toString(Charsets.ISO_8859_1)
                .split('\n')
                .map { it.trimEnd('\r') }
                .filter { it.isNotEmpty() }
        val m = REQUEST_LINE.matchEntire(lines.firstOrNull().orEmpty()) ?: throw Refusal(error(400, "bad request"))
        if (lines.size - 1 > MAX_HEADERS) throw Refusal(error(431, "too many headers"))
        val headers = HashMap<String, String>()
        for (l in lines.drop(1)) {
            val colon = l.indexOf(':')
            if (colon <= 0) throw Refusal(error(400, "bad request"))
            val name = l.substring(0, colon)
            if (!TOKEN.matches(name)) throw Refusal(error(400, "bad request"))
            val key = name.lowercase()
            val value = l.substring(colon + 1).trim()
            if (headers.containsKey(key)) {
                // A second copy of a framing- or auth-relevant header is refused;
                // for the others the first value wins.
                if (key in SINGLE) {
                    throw Refusal(error(400, "bad request"))
                }
            } else {
                headers[key] = value
            }
        }
        if (headers.containsKey("transfer-encoding")) {
            throw Refusal(error(411, "send the body with a Content-Length"))
        }
        val contentLength =
            headers["content-length"]?.let { v ->
                if (!Regex("^[0-9]{1,9}$").matches(v)) {
                    throw Refusal(error(400, "bad request"))
                }
                v.toInt()
            } ?: 0
        if (contentLength > MAX_BODY) {
            throw Refusal(error(413, "request body too large (16 KB at most)"))
        }
        if (contentLength > 0) headers["expect"]?.let { v ->
            if (v.equals(
                    "100-continue",
                    ignoreCase = true,
                )
            ) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".toByteArray(Charsets.ISO_8859_1))
                out.flush()
            }
        }
        val body = ByteArray(contentLength)
        var off = 0
        while (off < contentLength) {
            val n = input.read(body, off, contentLength - off)
            if (n < 0) throw Refusal(error(400, "bad request"))
            off += n
        }
        val target = m.groupValues[2]
        val q = target.indexOf('?')
        val path = if (q >= 0) target.substring(0, q) else target
        val query = if (q >= 0) target.substring(q + 1) else null
        return Request(m.groupValues[1], path, query, headers, body)
    }

    /** Routes a request; null when the client went away during a wait. */
    private fun route(
        req: Request,
        conn: Conn,
    ): Response? {
        if (req.method == "GET" && req.path == "/v1/local/ping") {
            return ping()
        }
        val pay = REQUEST_PATH.matchEntire(req.path)
        val action =
            when {
                req.method == "POST" && req.path == "/v1/terminal/payment-requests" -> "create"
                pay != null && req.method == "GET" && pay.groupValues[2] == "" -> "get"
                pay != null && req.method == "POST" && pay.groupValues[2] == "/cancel" -> "cancel"
                pay != null && req.method == "GET" && pay.groupValues[2] == "/receipt" -> "receipt"
                else -> return error(404, "not found")
            }
        val auth = req.headers["authorization"]
        if (auth == null) {
            return error(401, "authentication required")
        }
        if (!KEY.matches(auth)) {
            return error(401, "invalid credential")
        }
        val me = identity() ?: return error(503, "this payment device is not ready")

        // Only create and get can wait for a final state.
        val waiting = (action == "create" || action == "get") && wantsWait(req.query)
        if (waiting && !waits.tryAcquire()) {
            return Response(
                429,
                listOf(
                    "Content-Type" to JSON,
                    "Retry-After" to "2",
                ),
                JSONObject().put("error", "too many calls are waiting on this payment device").toString().toByteArray(),
            )
        }
        val started = System.currentTimeMillis()
        return try {
            val r =
                when (action) {
                    "get" ->
                        if (waiting) {
                            waitOn(me, pay!!.groupValues[1], req, conn, null, started)
                        } else {
                            relay(me, "GET", req.path, null, req, null, null)
                        }
                    "create" -> {
                        // The body is forwarded with this device's id.
                        val rewritten = rewriteCreate(req.body, me.deviceId) ?: return error(400, "the body must be a JSON object")
                        val created =
                            relay(
                                me,
                                "POST",
                                req.path,
                                null,
                                req,
                                rewritten,
                                "application/json; charset=utf-8",
                            )
                        if (created.status == 200 || created.status == 201) taken(created)
                        if (waiting &&
                            (created.status == 200 || created.status == 201)
                        ) {
                            val id = idOf(created.body)
                            if (id != null) {
                                waitOn(me, id, req, conn, created, started)?.let { carryReplayed(it, created) }
                            } else {
                                created
                            }
                        } else {
                            created
                        }
                    }
                    "cancel" -> {
                        val response = relay(me, "POST", req.path, null, req, req.body, req.headers["content-type"])
                        cancelled(pay!!.groupValues[1], response)
                        response
                    }
                    else -> relay(me, "GET", req.path, receiptQuery(req.query), req, null, null)
                }
            log("$action${if (waiting) " wait" else ""} -> ${r?.status ?: "till gone"}" + "" + (System.currentTimeMillis() - started) + "")
            r
        } finally {
            if (waiting) waits.release()
        }
    }

    private fun idOf(body: ByteArray): String? = fieldOf(body, "id")

    /** A string field of a JSON body; absent, empty and unparsable all give null. */
    private fun fieldOf(
        body: ByteArray,
        name: String,
    ): String? =
        try {
            JSONObject(String(body, Charsets.UTF_8)).optString(name, "").ifEmpty { null }
        } catch (_: JSONException) {
            null
        }

    /**
     * After a successful cancel, wakes the waiters of the request and, when the
     * cloud reports the cancel as requested, tells the till which sale it was.
     */
    private fun cancelled(
        requestId: String,
        r: Response,
    ) {
        if (r.status == 200) requestChanged(requestId)
        if (r.status != 200 ||
            fieldOf(r.body, "cancel") != "requested"
        ) {
            return
        }
        val sale = fieldOf(r.body, "sale_id") ?: return
        if (!REQUEST_ID.matches(sale)) return
        try {
            onTillCancel(sale)
        } catch (_: Throwable) {
            // A failing listener must not break the answer.
        }
    }

    /** Tells the till about a newly created payment request. */
    private fun taken(created: Response) {
        val sale = idOf(created.body) ?: return
        try {
            onTillRequest(sale)
        } catch (_: Throwable) {
            // A failing listener must not break the answer.
        }
    }

    /** Carries `Idempotent-Replayed` from the create response over to the waited-for answer. */
    private fun carryReplayed(
        r: Response,
        created: Response,
    ): Response {
        val replayed = created.headers.firstOrNull { it.first == "Idempotent-Replayed" } ?: return r
        if (r.headers.any { it.first == "Idempotent-Replayed" }) return r
        return Response(r.status, r.headers + replayed, r.body)
    }

    /**
     * Polls the cloud until request [id] reaches a final state, waking early on
     * [requestChanged]; null when the client hung up or the server stopped.
     */
    private fun waitOn(
        me: LocalIdentity,
        id: String,
        req: Request,
        conn: Conn,
        first: Response?,
        started: Long,
    ): Response? {
        // With no first answer, only changes after this point count.
        var last = if (first == null) changes[id] ?: 0L else 0L
        return waitForFinal(
            first,
            started,
            clock = { System.currentTimeMillis() },
            pause = { ms ->
                stillThere(conn, ms) { (changes[id] ?: 0L) != last }
            },
            poll = { left ->
                last = changes[id] ?: 0L
                relay(me, "GET", "/v1/terminal/payment-requests/$id", null, req, null, null, left)
            },
            stopped = { closed.get() },
            maxMs = waitMaxMs,
            everyMs = waitPollMs,
        )
    }

    /**
     * Sleeps up to [ms] while watching the client socket: true when the time is
     * up or [changed] fires, false when the client closed or the server stopped.
     */
    private fun stillThere(
        conn: Conn,
        ms: Long,
        changed: () -> Boolean = { false },
    ): Boolean {
        val until = System.currentTimeMillis() + ms
        while (!closed.get()) {
            if (changed()) return true
            val left = until - System.currentTimeMillis()
            if (left <= 0) return true
            try {
                conn.socket.soTimeout = minOf(left, WAKE_SLICE_MS).toInt().coerceAtLeast(1)
                if (conn.input.read() < 0) return false
            } catch (_: SocketTimeoutException) {
                // The slice ran out with the client still connected.
            } catch (_: IOException) {
                return false
            }
        }
        return false
    }

    private fun ping(): Response {
        val me = identity()
        return Response(
            if (me != null) 200 else 503,
            listOf("Content-Type" to JSON),
            JSONObject()
                .put("", me != null)
                .put("device_id", me?.deviceId ?: JSONObject.NULL)
                .put("label", me?.label ?: JSONObject.NULL)
                .put("app_version", me?.appVersion ?: JSONObject.NULL)
                .toString()
                .toByteArray(),
        )
    }

    /** Forwards a request to the cloud API of [me] and maps transport failures to JSON errors. */
    private fun relay(
        me: LocalIdentity,
        method: String,
        path: String,
        query: String?,
        req: Request,
        body: ByteArray?,
        contentType: String?,
        timeoutMs: Int = RELAY_TIMEOUT_MS,
    ): Response {
        // The timer disconnects the connection once timeoutMs has passed, which
        // bounds the whole call rather than each read; the flag tells such an
        // abort apart from a network failure.
        var watchdog: ScheduledFuture<*>? = null
        val connRef = AtomicReference<HttpURLConnection?>(null)
        val expired = AtomicBoolean(false)
        try {
            return try {
                watchdog =
                    timer.schedule({
                        expired.set(true)
                        try {
                            connRef.get()?.disconnect()
                        } catch (_: Throwable) {
                            // Nothing to do on the timer thread.
                        }
                    }, timeoutMs.toLong(), TimeUnit.MILLISECONDS)

                val queryPart = if (query.isNullOrEmpty()) "" else "?$query"
                val conn =
                    URL("${me.apiBaseUrl.trimEnd(*charArrayOf())}$path$queryPart")
                        .openConnection() as HttpURLConnection
                connRef.set(conn)
                conn.instanceFollowRedirects = false
                conn.useCaches = false
                conn.connectTimeout = timeoutMs
                conn.readTimeout = timeoutMs
                conn.requestMethod = method
                req.headers["authorization"]?.let { conn.setRequestProperty("Authorization", it) }
                // Idempotency-Key is forwarded for POST only.
                if (method == "POST") {
                    req.headers["idempotency-key"]?.let { conn.setRequestProperty("Idempotency-Key", it) }
                }
                contentType?.let { conn.setRequestProperty("Content-Type", it) }
                req.headers["accept"]?.let { conn.setRequestProperty("Accept", it) }
                if (method == "POST") {
                    conn.doOutput = true
                    conn.outputStream.use { stream -> stream.write(body ?: ByteArray(0)) }
                }
                val status = conn.responseCode
                if (status !in 100..599) {
                    return error(502, "the server gave an answer the payment device could not read")
                }
                val stream = if (status >= 400) conn.errorStream else conn.inputStream
                val bytes = stream?.use { readCapped(it) } ?: ByteArray(0)
                // A body read after the timer fired may be cut short.
                if (expired.get()) return timeout()
                return Response(
                    status,
                    buildList {
                        conn.getHeaderField("Content-Type")?.let { add("Content-Type" to it) }
                        conn.getHeaderField("Idempotent-Replayed")?.let { add("Idempotent-Replayed" to it) }
                        conn.getHeaderField("Retry-After")?.let { add("Retry-After" to it) }
                    },
                    bytes,
                )
            } catch (_: TooLarge) {
                error(502, "the server's answer was too large")
            } catch (_: SocketTimeoutException) {
                timeout()
            } catch (_: IOException) {
                // A disconnect by the timer surfaces as an IOException.
                if (expired.get()) timeout() else error(503, "the payment device cannot reach the server")
            } catch (_: RejectedExecutionException) {
                // The timer is already shut down.
                error(503, "the payment device is stopping")
            }
        } finally {
            watchdog?.cancel(false)
            try {
                connRef.get()?.disconnect()
            } catch (_: Throwable) {
                // Already disconnected.
            }
        }
    }

    /** Reads a whole stream, throwing [TooLarge] past [MAX_RESPONSE] bytes. */
    private fun readCapped(stream: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (true) {
            val n = stream.read(buf)
            if (n < 0) break
            if (out.size() + n > MAX_RESPONSE) throw TooLarge()
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    private class TooLarge : IOException()

    private fun error(
        status: Int,
        message: String,
    ): Response =
        Response(status, listOf("Content-Type" to JSON), JSONObject().put("error", message).toString().toByteArray())

    private fun timeout(): Response = error(504, "the server did not answer in time")

    private fun tooMany(retryAfter: Long): Response =
        Response(
            429,
            listOf(
                "Content-Type" to JSON,
                "Retry-After" to retryAfter.toString(),
            ),
            JSONObject().put("error", "too many requests").toString().toByteArray(),
        )

    private fun write(
        out: OutputStream,
        r: Response,
    ) {
        val sb = StringBuilder()
        sb.append("HTTP/1.1 ").append(r.status).append(' ').append(reason(r.status)).append("\r\n")
        for ((k, v) in r.headers) sb.append(k).append(": ").append(v.replace(Regex("[\r\n]"), " ")).append("\r\n")
        sb
            .append("Content-Length: ")
            .append(r.body.size)
            .append("\r\n")
            .append("Cache-Control: no-store\r\n")
            .append("Connection: close\r\n\r\n")
        out.write(sb.toString().toByteArray(Charsets.ISO_8859_1))
        out.write(r.body)
        out.flush()
    }

    private fun reason(status: Int): String =
        when (status) {
            200 -> ""
            201 -> "Created"
            202 -> "Accepted"
            204 -> "No Content"
            400 -> "Bad Request"
            401 -> "Unauthorized"
            403 -> "Forbidden"
            404 -> "Not Found"
            409 -> "Conflict"
            411 -> "Length Required"
            413 -> "Payload Too Large"
            422 -> "Unprocessable Entity"
            423 -> "Locked"
            429 -> "Too Many Requests"
            431 -> "Request Header Fields Too Large"
            500 -> "Internal Server Error"
            502 -> "Bad Gateway"
            503 -> "Service Unavailable"
            504 -> "Gateway Timeout"
            else -> "Status"
        }

    private fun daemon(name: String): ThreadFactory {
        val count = AtomicInteger()
        return ThreadFactory { r ->
            Thread(r, "$name-${count.incrementAndGet()}").apply { isDaemon = true }
        }
    }

    companion object {
        private const val BACKLOG = 50
        private const val JSON = "application/json; charset=utf-8"
        const val MAX_BODY = 16384
        const val MAX_HEAD = 8192
        const val MAX_HEADERS = 64
        const val MAX_RESPONSE = 1048576
        const val MAX_WAITS = 8
        const val PER_MINUTE = 60
        private const val QUEUE = 8
        const val READ_TIMEOUT_MS = 5000
        const val RELAY_TIMEOUT_MS = 10000
        const val REQUEST_DEADLINE_MS = 15000L
        const val WAIT_MAX_MS = 180000L
        const val WAIT_POLL_MS = 10000L
        const val WAKE_SLICE_MS = 250L
        private const val WORKERS = 12
        const val WRITE_DEADLINE_MS = 5000L

        /** States after which a payment request no longer changes. */
        val FINAL_STATES = setOf("succeeded", "declined", "cancelled", "expired", "failed")

        private val KEY = Regex("""^Bearer yk_(live|test)_[A-Za-z0-9_-]{16,128}$""")

        private val REQUEST_LINE = Regex("""^([A-Z]{1,10}) (\S{1,2048}) HTTP/1\.[01]$""")

        private val TOKEN = Regex("""^[!#$%&'*+.^_`|~0-9A-Za-z-]+$""")

        private val REQUEST_PATH = Regex("""^/v1/terminal/payment-requests/([A-Za-z0-9-]{1,64})(/cancel|/receipt)?$""")

        private val REQUEST_ID = Regex("""^[A-Za-z0-9-]{1,64}$""")

        private val QUERY_VALUE = Regex("""^[A-Za-z0-9_-]{1,32}$""")

        /** Headers of which a second copy is refused. */
        private val SINGLE =
            setOf("content-length", "authorization", "idempotency-key", "transfer-encoding", "content-type")

        fun isFinal(state: String?): Boolean = state != null && state in FINAL_STATES

        fun tlsProtocols(supported: Array<String>): Array<String> {
            val usable = arrayOf("TLSv1.3", "TLSv1.2").filter { it in supported }
            if (usable.isEmpty()) throw IllegalStateException("no TLS 1.2 on this platform")
            return usable.toTypedArray()
        }

        /** AEAD suites only; falls back to [enabled] when none of them is left. */
        fun strongSuites(enabled: Array<String>): Array<String> {
            val strong =
                enabled.filter {
                    it.startsWith("TLS_AES_") || it.startsWith("TLS_CHACHA20_") ||
                        (it.contains("") && (it.contains("_GCM_") || it.contains("CHACHA20")))
                }
            return if (strong.isEmpty()) enabled else strong.toTypedArray()
        }

        /** The create body with this device's id; null when it is not a JSON object. */
        fun rewriteCreate(
            body: ByteArray,
            deviceId: String,
        ): ByteArray? {
            val json =
                try {
                    JSONObject(String(body, Charsets.UTF_8))
                } catch (_: JSONException) {
                    return null
                }
            json.remove("device_label")
            json.put("device_id", deviceId)
            return json.toString().toByteArray()
        }

        /** Keeps only the `format` and `reprint` receipt parameters. */
        fun receiptQuery(raw: String?): String? {
            if (raw.isNullOrEmpty()) return null
            val kept =
                raw.split('&').mapNotNull { pair ->
                    val key = pair.substringBefore('=')
                    val value = pair.substringAfter('=', "")
                    if ((key == "format" || key == "reprint") && QUERY_VALUE.matches(value)) "$key=$value" else null
                }
            return if (kept.isEmpty()) null else kept.joinToString("&")
        }

        fun wantsWait(raw: String?): Boolean =
            !raw.isNullOrEmpty() && raw.split('&').any { it == "wait=true" || it == "wait=1" }

        fun stateOf(body: ByteArray): String? =
            try {
                JSONObject(String(body, Charsets.UTF_8)).optString("state", "").ifEmpty { null }
            } catch (_: JSONException) {
                null
            }

        /**
         * Polls until a final state or [maxMs] after [startedAt]. A final 200 or a
         * client error (other than 408/429) is returned as is; when time runs out
         * the last pending answer comes back as 202, else the last failure. Null
         * when [pause] reports the client gone or [stopped] turns true.
         */
        fun waitForFinal(
            first: Response?,
            startedAt: Long,
            clock: () -> Long,
            pause: (Long) -> Boolean,
            poll: (Int) -> Response,
            stopped: () -> Boolean = { false },
            maxMs: Long = WAIT_MAX_MS,
            everyMs: Long = WAIT_POLL_MS,
        ): Response? {
            if (first != null && isFinal(stateOf(first.body))) return first
            val deadline = startedAt + maxMs
            var polled = first != null
            var lastFailure: Response? = null
            var lastPending: Response? = first
            while (!stopped()) {
                val left = deadline - clock()
                if (left <= 0) break
                if (polled && !pause(minOf(everyMs, left))) return null
                if (stopped()) return null
                val remaining = deadline - clock()
                if (remaining <= 0) break
                val r = poll(minOf(10_000L, maxOf(1_000L, remaining)).toInt())
                if (r.status == 200) {
                    if (isFinal(stateOf(r.body))) return r
                    lastPending = r
                } else {
                    if (r.status in 400..499 && r.status != 408 && r.status != 429) return r
                    lastFailure = r
                }
                polled = true
            }
            if (stopped()) return null
            val pending = lastPending ?: return lastFailure
            return Response(202, pending.headers, pending.body)
        }

        /** Pings the local server over TLS, trusting only a leaf certificate with [certSha256]. */
        fun selfTest(
            port: Int,
            certSha256: String,
            timeoutMs: Int = 5000,
            sni: String? = null,
        ): Boolean =
            try {
                val pin =
                    object : X509TrustManager {
                        override fun checkClientTrusted(
                            chain: Array<out X509Certificate>?,
                            authType: String?,
                        ) {
                            throw CertificateException("not a client")
                        }

                        override fun checkServerTrusted(
                            chain: Array<out X509Certificate>?,
                            authType: String?,
                        ) {
                            if (!chain.isNullOrEmpty() && LocalCert.sha256Hex(chain[0].encoded) == certSha256) return
                            throw CertificateException("pin")
                        }

                        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
                    }
                val ctx = SSLContext.getInstance("TLS")
                ctx.init(null, arrayOf<TrustManager>(pin), null)
                (ctx.socketFactory.createSocket() as SSLSocket).use { s ->
                    if (sni != null) {
                        val params = s.sslParameters
                        params.serverNames = listOf(SNIHostName(sni))
                        s.sslParameters = params
                    }
                    s.connect(InetSocketAddress("", port), timeoutMs)
                    s.soTimeout = timeoutMs
                    s.startHandshake()
                    s.outputStream.write(
                        "GET /v1/local/ping HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n"
                            .toByteArray(Charsets.ISO_8859_1),
                    )
                    s.outputStream.flush()
                    val line = s.inputStream.bufferedReader(Charsets.ISO_8859_1).readLine()
                    (line ?: "").startsWith("HTTP/1.1 200")
                }
            } catch (_: Throwable) {
                false
            }

        private fun closeQuietly(c: Closeable?) {
            if (c != null) {
                try {
                    c.close()
                } catch (_: Throwable) {
                    // Closing is best effort.
                }
            }
        }
    }
}
