/*
 * End-to-end check of sale and refund polling started from JS against a local result server. The
 * first watch polls until the sale is cancelled, opens the abort link twice through activity
 * starts and logs its final result once. A refund watch then ends on "succeeded", and a third sale
 * watch is stopped before it makes a single request.
 */
package app.bratavik.kiosk

import app.bratavik.js
import app.bratavik.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The sale and refund watch, started by JS against the test's own result server. */
@RunWith(RobolectricTestRunner::class)
class SaleWatchJobTest {
    /**
     * The link the watch opens as an activity; it is counted later by matching each started
     * intent's dataString.
     */
    private val abort = "vivapayclient://pay/v1?action=abort&clientTransactionId=t-1"
    private fun sale(state: String) = """{"sale":{"state":"$state","abortRequestedAt":"2026-01-01T10:00:00Z"}}""".toByteArray()
    /**
     * Counts the log lines under the app's tag that report a final result, one for each watch that
     * finished.
     */
    private fun outcomesKnown() = ShadowLog.getLogsForTag("YeyaKiosk").count { "final result is in" in it.msg }

    @Test fun watchesFireTheAbortAtMostTwiceAndEndOnAFinalStateOrAStop() {
        launch().pause() // Yeya stepped aside for the Viva app
        var polls = 0
        // Polls 1 to 3 answer "processing" and the fourth "cancelled", so four requests are
        // expected.
        serve { if (++polls <= 3) sale("processing") else sale("cancelled") }.use { srv ->
            js("startSaleWatch", "${srv.url}/v1/sales/S-1/result", mapOf("Authorization" to "Bearer k"), abort, 1000, 900_000)
            assertTrue(pump(15_000, 250) { srv.heads.size == 4 })
            // Pumping 1 200 ms more, past the 1000 ms interval, shows that no fifth poll follows
            // the final state.
            pump(1_200, 250)
            assertEquals(4, srv.heads.size)
            assertTrue("Authorization: Bearer k" in srv.heads[0])
        }
        // Drains every activity start the shadow application recorded.
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()
        // Three polls saw "processing" with an abort requested, yet the link was opened only
        // twice.
        assertEquals(2, started.count { it.dataString == abort })
        assertEquals(1, outcomesKnown())

        val refund = listOf("submitted", "succeeded").map { """{"refund":{"state":"$it"}}""".toByteArray() }
        var refundPolls = 0
        // minOf pins the index at 1, so every poll after the second answers "succeeded".
        serve { refund[minOf(refundPolls++, 1)] }.use { srv ->
            js("startRefundWatch", "${srv.url}/v1/refunds/R-1/result", emptyMap<String, String>(), 1000, 900_000)
            assertTrue(pump(10_000, 250) { srv.heads.size == 2 })
            pump(1_200, 250)
            assertEquals(2, srv.heads.size)
        }
        assertEquals(2, outcomesKnown())

        // The watch is stopped right after it is started, so the server must see no request even
        // after 2 s.
        serve { sale("processing") }.use { srv ->
            js("startSaleWatch", "${srv.url}/v1/sales/S-2/result", emptyMap<String, String>(), abort, 1000, 900_000)
            js("stopSaleWatch")
            pump(2_000, 250)
            assertEquals(0, srv.heads.size)
        }
    }
}
