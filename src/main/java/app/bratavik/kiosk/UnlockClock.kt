package app.bratavik.kiosk

// The unlock window's clock, kept off Android so it runs on a desk.
object UnlockClock {
    // boot pins the window to one boot: elapsed time restarts with the device,
    // so a window from another boot never counts.
    data class Window(val untilElapsed: Long, val boot: String?)

    /**
     * For example, now 10_000 and ms 180_000 give untilElapsed 190_000.
     */
    fun open(nowElapsed: Long, boot: String?, ms: Long): Window =
        Window(nowElapsed + ms, boot)

    // The span the current process reads on the clock. 0 is closed, on every
    // basis for it: no window ever opened, it expired, it belongs to another boot,
    // or it arrives with a duration longer than anything we open.
    fun left(w: Window, nowElapsed: Long, bootNow: String?, maxMs: Long): Long {
        if (w.untilElapsed <= 0) return 0
        /**
         * A blank boot on either side never matches, even when both are blank.
         */
        if (w.boot.isNullOrBlank() || bootNow.isNullOrBlank() || w.boot != bootNow) return 0
        if (nowElapsed <= 0) return 0
        val l = w.untilElapsed - nowElapsed
        if (l <= 0) return 0
        /**
         * A window that claims more than maxMs reads as closed rather than being clipped.
         */
        if (l > maxMs) return 0
        return l
    }

    fun running(w: Window, nowElapsed: Long, bootNow: String?, maxMs: Long): Boolean =
        left(w, nowElapsed, bootNow, maxMs) > 0
}
