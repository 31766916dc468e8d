package app.bratavik.kiosk

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The till watch-and-cancel loop. While a sale is armed on this till it polls that sale's state; when the host stamps a
 * cancel request (`abortRequestedAt`) it fires Viva's own-terminal abort, retrying once if the prompt survives. When the
 * sale reaches a final state the kiosk is told the outcome is known.
 *
 * Refund mode: started for a refund's result URL, it polls the refund's state. A refund never carries an abort request,
 * so the loop only fires after a local cancel.
 */
object SaleWatch {
    private const val TAG = "YeyaSaleWatch"

    // Sale states during which the loop keeps watching and may still fire the abort.
    private val LIVE = setOf("armed", "processing")

    // Sale states that end the watch as resolved.
    private val SALE_FINAL = setOf("succeeded", "declined", "cancelled", "failed", "over_collected")

    // URL shapes that tell a sale watch from a refund watch. The sale id group pairs the sale loop with a local-cancel
    // hint; a refund loop has no hint path.
    private val SALE_IN_URL = Regex("""/v1/sales/([A-Za-z0-9-]{1,64})/result$""")
    private val REFUND_IN_URL = Regex("""/v1/refunds/[A-Za-z0-9-]{1,64}/result$""")

    // Refund states: requested/submitted are live; succeeded/failed are final.
    private val REFUND_LIVE = setOf("requested", "submitted")
    private val REFUND_FINAL = setOf("succeeded", "failed")

    // Who owns the watch. Each start bumps the generation so a superseded loop can no longer fire or report.
    private val lock = Any()
    private var generation = 0
    private var watching: Pair<String, SaleWatchLoop>? = null

    // Sales cancelled locally -> elapsed-ms. A watch started on the same sale shortly after comes up already
    // acknowledged. Entries expire after REMEMBER_CANCEL_MS.
    private const val REMEMBER_CANCEL_MS = 120_000L
    private val recentCancels = LinkedHashMap<String, Long>()

    // When the Viva abort last fired (epoch ms).
    @Volatile
    var lastAbortAt: Long = 0
        private set

    /**
     * Start (or replace) the watch for [url]'s sale or refund: poll every [intervalMs], fire [abortUri] when a cancel is
     * asked for a live sale (at most two fires), and report the outcome when it reaches a final state. Runs until
     * final, [maxMs] elapsed, stopped or superseded.
     */
    fun start(
        ctx: Context,
        url: String,
        headers: Map<String, String>,
        abortUri: String,
        intervalMs: Long,
        maxMs: Long,
    ) {
        val appCtx = ctx.applicationContext
        // Lowercased so it matches the keys localCancel stores whatever case either caller uses.
        val saleId = SALE_IN_URL.find(url)?.groupValues?.get(1)?.lowercase()
        val mine = synchronized(lock) {
            generation++
            generation
        }
        // Captured at start so the final report refers to the front count of this attempt.
        val front = Kiosk.frontCount()
        val loop = SaleWatchLoop(
            clock = { SystemClock.elapsedRealtime() },
            read = { readState(url, headers) },
            fire = {
                // Only the live watch may fire; a superseded loop stands down.
                synchronized(lock) {
                    // Checked and fired under the same lock as stop(), so a stop or a newer start
                    // cannot slip in between this check and startActivity.
                    if (generation == mine) {
                        fire(appCtx, abortUri)
                        true
                    } else {
                        false
                    }
                }
            },
            current = { current(mine) },
            intervalMs = intervalMs,
            maxMs = maxMs,
            onFinal = {
                if (current(mine)) {
                    Kiosk.outcomeKnown(front)
                }
            },
        )
        synchronized(lock) {
            // Unparks the previous loop so it exits now; its pending fire or report is already
            // refused by the bumped generation.
            watching?.second?.stop()
            // A sale this kiosk already cancelled locally starts acknowledged.
            watching = saleId?.let { it to loop }
            if (saleId != null && remembered(saleId)) {
                // Set before the thread starts, so the loop's first pass already sees the cancel.
                loop.cancelAsked()
            }
        }
        // Daemon, so a running watch does not keep the JVM from exiting.
        Thread(loop::run, "yeya-sale-watch").apply {
            isDaemon = true
            start()
        }
    }

    /** Stop the current watch. */
    fun stop() {
        synchronized(lock) {
            generation++ // invalidate the live loop's pending fire/report too
            watching?.second?.stop()
            watching = null
        }
    }

    /**
     * Tell the running watch (if it tracks [saleId]) that this kiosk cancelled it locally, and remember the cancel so a
     * watch started for the same sale shortly after comes up already acknowledged (see [start]).
     */
    fun localCancel(saleId: String) {
        val key = saleId.lowercase()
        synchronized(lock) {
            val now = SystemClock.elapsedRealtime()
            recentCancels.entries.removeAll { now - it.value > REMEMBER_CANCEL_MS }
            // Bound the map so it can't grow forever on a long-lived kiosk.
            if (recentCancels.size >= 32) recentCancels.remove(recentCancels.keys.first())
            recentCancels[key] = now
            watching?.takeIf { it.first == key }?.second?.cancelAsked()
        }
    }

    /**
     * Caller holds lock. An expired entry reads as absent but stays until the next localCancel
     * prunes it.
     */
    private fun remembered(saleId: String): Boolean {
        val at = recentCancels[saleId] ?: return false
        return SystemClock.elapsedRealtime() - at <= REMEMBER_CANCEL_MS
    }

    private fun current(mine: Int): Boolean = synchronized(lock) { generation == mine }

    /**
     * GET the result and map it to a loop [SaleWatchLoop.State], or null on any failure (network, non-200, parse). A
     * sale reads {sale:{state, abortRequestedAt}}; a refund reads {refund:{state}} and never has an abort request.
     */
    private fun readState(url: String, headers: Map<String, String>): SaleWatchLoop.State? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 5_000
                readTimeout = 8_000
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
            }
            // The loop treats any null return as a transient failure; finally still disconnects.
            if (conn.responseCode != 200) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            if (REFUND_IN_URL.containsMatchIn(url)) {
                val refund = json.optJSONObject("refund") ?: return null
                // A missing or unrecognised state is neither live nor final, so the loop ends
                // without an outcome report; the sale branch behaves the same.
                val state = refund.optString("state")
                SaleWatchLoop.State(
                    live = state in REFUND_LIVE,
                    abortRequested = false,
                    final = state in REFUND_FINAL,
                )
            } else {
                val sale = json.optJSONObject("sale") ?: return null
                val state = sale.optString("state")
                SaleWatchLoop.State(
                    live = state in LIVE,
                    abortRequested = !sale.isNull("abortRequestedAt"),
                    final = state in SALE_FINAL,
                )
            }
        } catch (_: Throwable) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    /** Fire the Viva own-terminal abort (best-effort). */
    private fun fire(ctx: Context, abortUri: String) {
        // A blank abortUri sends nothing, yet the fire closure still returns true, so the loop
        // counts it as one of its two fires.
        if (abortUri.isBlank()) return
        try {
            // The abort switches apps on purpose; tell the kiosk to expect leaving the foreground.
            Kiosk.expectLeave(120_000L)
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(abortUri))
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS,
                )
            ctx.startActivity(intent)
            // Set only when startActivity did not throw; wall-clock time, unlike the elapsed clock
            // the loop runs on.
            lastAbortAt = System.currentTimeMillis()
            Log.i(TAG, "till cancel: Viva abort fired")
        } catch (t: Throwable) {
            Log.w(TAG, "could not fire the Viva abort (${t.javaClass.simpleName})")
        }
    }
}
