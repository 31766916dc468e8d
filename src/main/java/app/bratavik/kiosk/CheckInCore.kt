package app.bratavik.kiosk

/**
 * The rules of a check-in: how long to wait before reaching the server again
 * and how long to keep the JS of a retry alive. CheckIn is the Android side
 * that carries them out (a Handler timer, an AlarmManager alarm, keeping the
 * CPU awake).
 *
 * Pure: it touches neither Context nor a clock nor a thread, so it can be
 * verified without a device. Two rules:
 *  - Out-of-range waits and delays are clamped.
 *  - One wait at a time. A second begin replaces the previous one and returns
 *    it. Each wait has an increasing id, so a timer of a replaced wait is never
 *    mistaken for the current one.
 */
internal class CheckInCore {

    data class Wait(val id: Int, val ms: Long)

    private var lastId = 0
    private var pending: Wait? = null
    /**
     * 0 means no check-in is held.
     */
    private var holding = 0

    /** Starts a wait of [ms], clamped by clampWait. Returns the wait plus, if
     *  there was one already in course, the one it replaces. */
    @Synchronized
    fun begin(ms: Long): Pair<Wait, Wait?> {
        val replaced = pending
        // 0 means "no wait", so the id wraps around to 1.
        lastId = if (lastId == Int.MAX_VALUE) 1 else lastId + 1
        val wait = Wait(lastId, clampWait(ms))
        pending = wait
        return wait to replaced
    }

    /** A timer fired. True only if that id was still pending: a timer whose
     *  wait was already answered or replaced is stale and must do nothing. */
    @Synchronized
    fun fire(id: Int): Boolean {
        val wait = pending ?: return false
        // Ids <= 0 are never issued, so they cannot match. 0 is also the default of a missing
        // alarm extra.
        if (id <= 0 || wait.id != id) return false
        pending = null
        // The fired id becomes the held one, so only its done() releases the hold.
        holding = id
        return true
    }

    /** True when [id] is the check-in being held: its hold can be released. */
    @Synchronized
    fun done(id: Int): Boolean {
        if (id <= 0 || holding != id) return false
        holding = 0
        return true
    }

    /** The robot stops: no wait and no hold survives. Returns the wait that
     *  was pending, if any. */
    @Synchronized
    fun stop(): Wait? {
        val wait = pending
        pending = null
        holding = 0
        return wait
    }

    @Synchronized
    fun pendingId(): Int = pending?.id ?: 0

    companion object {
        /** Floor: no wait shorter than this, whatever was asked for. */
        const val MIN_WAIT_MS = 30_000L
        /** Ceiling: no wait longer than an hour. */
        const val MAX_WAIT_MS = 60L * 60L * 1_000L
        /** How long the wake lock of a due check-in is held at most. */
        const val HOLD_MS = 20_000L
        /** Ceiling of a retry delay (CheckIn.delay). */
        const val MAX_DELAY_MS = 120_000L

        /** Out-of-range waits never reach AlarmManager. */
        fun clampWait(ms: Long): Long = ms.coerceIn(MIN_WAIT_MS, MAX_WAIT_MS)

        /**
         * Negative delays become 0. Unlike waits, there is no floor.
         */
        fun clampDelay(ms: Long): Long = ms.coerceIn(0L, MAX_DELAY_MS)

        /** Whether the CPU is kept awake during a retry delay: only when it
         *  was asked for and the device is on mains. */
        fun holdDelay(asked: Boolean, onMains: Boolean): Boolean = asked && onMains

        /** Whether the alarm may be exact: always before Android 12, from then
         *  on only when exact alarms may be scheduled. */
        fun exactAlarm(sdkInt: Int, canScheduleExact: Boolean): Boolean =
            sdkInt < 31 || canScheduleExact
    }
}
