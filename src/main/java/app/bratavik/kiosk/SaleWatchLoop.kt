package app.bratavik.kiosk

/**
 * The till watch-and-cancel state machine, separated from its polling and intent firing (which [SaleWatch] wires to
 * HttpURLConnection + startActivity) so the retry/abort rules are testable without Android. The collaborators are
 * injected: [read] polls the state (null = a transient failure), [fire] sends Viva's own-terminal abort (false stops the
 * loop), [current] tells the loop it is still the live watch, [clock] is the elapsed clock.
 *
 * Fire no. 1 goes [firstFireAfterMs] after start once a cancel is known; fire no. 2 goes only after a live snapshot seen
 * at least [retryAfterMs] after fire no. 1.
 */
class SaleWatchLoop(
    private val clock: () -> Long,
    private val read: () -> State?,
    private val fire: () -> Boolean,
    private val current: () -> Boolean,
    private val intervalMs: Long,
    private val maxMs: Long,
    // Called when the host reports a final state while this loop is still the live watch.
    private val onFinal: () -> Unit = {},
    private val firstFireAfterMs: Long = FIRST_FIRE_AFTER_MS,
    private val retryAfterMs: Long = RETRY_AFTER_MS,
) {
    data class State(val live: Boolean, val abortRequested: Boolean, val final: Boolean = false)

    // Guards the cancel/stop flags and parks the loop; cancel/stop unpark it.
    private val lock = Object()
    private var localCancel = false
    private var stopped = false

    fun cancelAsked() {
        synchronized(lock) {
            localCancel = true
            lock.notifyAll()
        }
    }

    /** Unpark and exit without another fire. */
    fun stop() {
        synchronized(lock) {
            stopped = true
            lock.notifyAll()
        }
    }

    /** Runs until not live, [maxMs] elapsed, stopped/superseded, or a fire is refused. Returns fires sent. */
    fun run(): Int {
        val t0 = clock()
        val end = t0 + maxMs
        // The first poll is intervalMs after start, not immediately.
        var nextPoll = t0 + intervalMs
        var fires = 0
        // A live snapshot from before fire no. 1 never passes the retry test, since it is earlier
        // than lastFire.
        var lastSeenLive = Long.MIN_VALUE // "never seen" marker
        var lastFire = 0L
        // Once set, promptUp stays set; nothing in the loop clears it.
        var promptUp = false

        // A generation bump without stop() is noticed here only at the next wake.
        while (current() && !isStopped()) {
            val now = clock()
            if (now >= end) return fires

            if (takeLocalCancel()) promptUp = true

            if (now >= nextPoll) {
                val s = read()
                if (s != null) {
                    if (!s.live) {
                        // Not live any more: the host owns the outcome.
                        if (s.final && current()) onFinal()
                        return fires
                    }
                    if (s.abortRequested) promptUp = true
                    lastSeenLive = clock()
                }
                // Measured after the read returns, so a slow read pushes the schedule later.
                nextPoll = clock() + intervalMs
            }

            val fireEligible = when {
                !promptUp || fires >= MAX_FIRES -> false
                // With the 3000 ms default, a cancel seen at 1000 fires at 3000; one seen at 5000
                // fires at once.
                fires == 0 -> clock() >= t0 + firstFireAfterMs
                // Fire no. 2 only after a live snapshot seen retryAfterMs past fire no. 1.
                else -> lastSeenLive >= lastFire + retryAfterMs
            }
            if (fireEligible) {
                // A refused fire is not counted and ends the loop.
                if (!fire()) return fires
                fires++
                lastFire = clock()
                // Poll again in time to judge the retry.
                if (fires < MAX_FIRES) {
                    // Example: intervalMs 20000, fire no. 1 at 3000 moves the next poll to 11000
                    // instead of 20000; a live snapshot then meets 11000 >= 3000 + 8000 and fire
                    // no. 2 goes in the same pass.
                    nextPoll = minOf(nextPoll, lastFire + retryAfterMs)
                }
            }

            // Sleep to the earliest interesting instant; cancel/stop unparks us.
            val wakeAt = minOf(
                nextPoll,
                end,
                if (promptUp && fires == 0) t0 + firstFireAfterMs else Long.MAX_VALUE,
            )
            synchronized(lock) {
                // Flags are rechecked under the lock, so a cancel or stop that lands before wait()
                // is not lost.
                val ms = wakeAt - clock()
                if (ms > 0 && !localCancel && !stopped) {
                    try {
                        @Suppress("WAIT_ON_NOT_IN_LOOP") // the outer loop re-evaluates after every wake
                        lock.wait(ms)
                    } catch (_: InterruptedException) {
                        return fires
                    }
                }
            }
        }
        return fires
    }

    private fun takeLocalCancel(): Boolean = synchronized(lock) {
        val was = localCancel
        localCancel = false
        was
    }

    private fun isStopped(): Boolean = synchronized(lock) { stopped }

    companion object {
        /** Delay after start before fire no. 1 may go. */
        const val FIRST_FIRE_AFTER_MS = 3_000L

        /** How long after a fire a live snapshot must be seen before fire no. 2. */
        const val RETRY_AFTER_MS = 8_000L
        const val MAX_FIRES = 2
    }
}
