/*
 * Drives SaleWatchLoop directly with an injected millisecond clock, reader, fire callback and
 * currency check. Intervals are short so that real threads and sleeps stay within tens of
 * milliseconds. The fields count reads, fires and final reports so the assertions can inspect them
 * after run returns.
 */
package app.bratavik.kiosk

import app.bratavik.kiosk.SaleWatchLoop.State
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SaleWatchLoopTest {
    /**
     * Milliseconds since the instance was created, taken from nanoTime, so changes to the wall
     * clock do not affect the timings.
     */
    private val t0 = System.nanoTime()
    private fun now() = (System.nanoTime() - t0) / 1_000_000
    /**
     * A copy-on-write list, because fire can run on the loop's thread while the test thread reads
     * the list.
     */
    private val fired = java.util.concurrent.CopyOnWriteArrayList<Long>()
    private var reads = 0
    private var finals = 0
    private val cancelLive = State(live = true, abortRequested = true)

    /**
     * The read lambda is wrapped so each call first bumps reads, and the final callback bumps
     * finals. By default the first fire comes after 30 ms and a repeat after 60 ms.
     */
    private fun loop(
        intervalMs: Long = 5, maxMs: Long = 5_000, first: Long = 30, retry: Long = 60,
        current: () -> Boolean = { true }, fire: () -> Boolean = { fired += now(); true }, read: () -> State?,
    ) = SaleWatchLoop({ now() }, { reads++; read() }, fire, current, intervalMs, maxMs, { finals++ }, first, retry)

    @Test fun aCancelFiresAfterTheDelayThenOnceMoreAfterAFreshLiveSnapshotAndTheFinalStateReports() {
        var after = 0
        // The reader answers cancelLive until two fires have happened and three more reads are
        // done, then returns a final state. So there are exactly 2 fires, at least 30 and 60 ms
        // apart, and one report.
        val fires = loop { if (fired.size < 2 || after++ < 3) cancelLive else State(false, true, final = true) }.run()
        assertEquals(2, fires)
        assertTrue(fired[0] >= 30 && fired[1] - fired[0] >= 60)
        assertEquals(1, finals)
    }

    @Test fun aLocalCancelFiresWithoutAnAbortRequestAndStopUnparksTheLoop() {
        // The 10 s interval and retry would park the loop for a long time, so only stop can end it
        // within the join below. A first delay of 0 fires at once.
        val l = loop(intervalMs = 10_000, first = 0, retry = 10_000) { State(live = true, abortRequested = false) }
        var fires = -1
        val t = thread { fires = l.run() }
        // A local cancel fires even though the state has no abort request, and it fires before any
        // read.
        l.cancelAsked()
        while (fired.isEmpty() && now() < 2_000) Thread.sleep(5)
        l.stop()
        t.join(2_000)
        assertFalse(t.isAlive)
        assertEquals(1, fires)
        assertEquals(0, reads)
    }

    @Test fun aRefusedFireEndsTheLoop() {
        // A fire that returns false ends the loop. run returns 0 because it counts only the fires
        // that were accepted, although fire was called once.
        assertEquals(0, loop(first = 0, fire = { fired += now(); false }) { cancelLive }.run())
        assertEquals(1, fired.size)
        assertEquals(1, reads)
    }

    @Test fun aStateNeitherLiveNorFinalEndsWithoutAReport() {
        // A state that is neither live nor final ends run at once, with no fire and no report.
        assertEquals(0, loop { State(live = false, abortRequested = false) }.run())
        assertEquals(0, finals)
    }

    @Test fun aSupersededLoopDoesNotReportTheFinalState() {
        // current is true only before the first read, so the final state comes from a superseded
        // loop and is not reported.
        loop(current = { reads == 0 }) { State(false, false, final = true) }.run()
        assertEquals(0, finals)
    }

    @Test fun failedReadsNeitherEndTheWatchNorCountAsLiveUntilTheCap() {
        // reads is bumped before read runs, so only the first read sees 1 and returns cancelLive.
        // The null reads after it keep the loop going until maxMs of 150, with no second fire and
        // no report.
        val fires = loop(maxMs = 150, first = 0, retry = 20) { if (reads == 1) cancelLive else null }.run()
        assertEquals(1, fires)
        assertTrue(now() >= 150 && reads > 2)
        assertEquals(0, finals)
    }
}
