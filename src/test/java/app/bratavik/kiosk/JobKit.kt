/*
 * Test helpers for the kiosk job tests: a loopback HTTP server that records each request head and
 * answers it from a callback, a loop that keeps Robolectric's main looper moving with real time so
 * work on other threads can meet Android timers, and a collector for the kiosk module's events.
 * Served starts its accept thread when it is constructed and serves until close.
 */
package app.bratavik.kiosk

import android.os.Looper
import expo.modules.kotlin.JsBridge
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf

/** A test's own HTTP(S) server on [socket]: one answer per connection, from the request head (null = 404). */
class Served(private val socket: ServerSocket, answer: (List<String>) -> ByteArray?) : Closeable {
    val heads = CopyOnWriteArrayList<List<String>>()
    val url get() = "http://127.0.0.1:${socket.localPort}"

    init {
        thread(isDaemon = true) {
            // Each pass handles one connection; once close() closes the socket, accept throws,
            // runCatching swallows it and the isClosed check ends the thread.
            while (!socket.isClosed) runCatching {
                socket.accept().use { s ->
                    val r = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                    // Lines are read up to the blank line that ends the head, and the request body
                    // is never read, so answer sees only the head.
                    val head = generateSequence { r.readLine()?.takeIf(String::isNotEmpty) }.toList()
                    heads += head
                    val body = answer(head)
                    s.getOutputStream().run {
                        write("HTTP/1.1 ${if (body == null) "404 No" else "200 OK"}\r\nContent-Length: ${body?.size ?: 0}\r\nConnection: close\r\n\r\n".toByteArray())
                        body?.let(::write)
                        flush()
                    }
                }
            }
        }
    }

    override fun close() = socket.close()
}

fun serve(socket: ServerSocket = ServerSocket(0, 50, InetAddress.getLoopbackAddress()), answer: (List<String>) -> ByteArray?) =
    Served(socket, answer)

/** Runs the main looper, Android's clock moving [stepMs] per 10 real ms, until [done] or [realMs] pass. */
fun pump(realMs: Long, stepMs: Long = 10, done: () -> Boolean = { false }): Boolean {
    var last = System.currentTimeMillis()
    val end = last + realMs
    while (!done()) {
        val now = System.currentTimeMillis()
        if (now > end) return false
        // The looper moves by the real time since the last pass times stepMs/10: with stepMs 1000,
        // 10 real ms move Android's clock by 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((now - last) * stepMs / 10))
        last = now
        Thread.sleep(10)
    }
    return true
}

/** The bodies of every [event] the module sends from now on. */
fun events(event: String) = CopyOnWriteArrayList<Map<String, Any?>?>().also { JsBridge.addListener("YeyaKiosk", event, it::add) }
