package app.bratavik.kiosk

/**
 * Pure logic for forwarding a Home key press to another launcher while our app is running as
 * the kiosk.
 *
 * Kept free of Android references so the decisions can be unit-tested without a framework.
 */
object HomeForward {

    /** Minimum gap between forwards, so a burst of rapid Home presses coalesces into one forward. */
    const val MIN_GAP_MS = 1500L

    /** A snapshot of one `CATEGORY_HOME` resolver entry, as `PackageManager` reports it. */
    data class Home(val pkg: String, val cls: String, val system: Boolean, val priority: Int)

    /**
     * Choose the real home to forward to. Our own package, `.FallbackHome` entries and entries
     * with a negative priority are never candidates.
     *
     *   1. the preferred Home, if given, not our own package, and among the candidates;
     *   2. else the highest-priority system Home;
     *   3. else the highest-priority Home overall;
     *   4. null if there is no candidate.
     */
    fun pick(
        homes: List<Home>,
        own: String,
        preferred: String?,
    ): Home? {
        /**
         * Dropping our own package keeps a Home press from being forwarded back to us. The filter
         * keeps resolver order, so among equal priorities maxWithOrNull returns the earliest
         * entry; an empty result makes every branch below yield null.
         */
        val real = homes.filter {
            it.pkg != own && !it.cls.endsWith(".FallbackHome") && it.priority >= 0
        }
        // 1) the preferred Home; only the package part of a "pkg/cls" value is used.
        val preferredPkg = preferred?.trim()?.substringBefore('/')?.takeIf { it.isNotEmpty() && it != own }
        /**
         * Only the first entry of the preferred package counts, whatever its priority. A
         * preference that is blank, ours, or absent from the candidates falls through to the
         * system choice.
         */
        if (preferredPkg != null) real.firstOrNull { it.pkg == preferredPkg }?.let { return it }
        // 2-4) prefer a system launcher, else anything that is not ours.
        return real.filter { it.system }.maxWithOrNull(compareBy { it.priority })
            ?: real.maxWithOrNull(compareBy { it.priority })
    }

    /**
     * Whether a Home key press should be forwarded.
     *
     * @param homeIntent a Home intent was actually delivered.
     * @param wanted forwarding is wanted.
     * @param released the kiosk has been released.
     * @param unlocked the device is unlocked.
     * @param lockTask lock-task mode is active.
     * @param nowElapsed current monotonic time.
     * @param lastForwardElapsed monotonic time of the previous forward, or 0 if there was none.
     */
    fun shouldForward(
        homeIntent: Boolean,
        wanted: Boolean,
        released: Boolean,
        unlocked: Boolean,
        lockTask: Boolean,
        nowElapsed: Long,
        lastForwardElapsed: Long,
    ): Boolean =
        homeIntent &&
            wanted &&
            !released &&
            unlocked &&
            !lockTask &&
            (lastForwardElapsed <= 0L || nowElapsed - lastForwardElapsed >= MIN_GAP_MS) // debounce bursts
}
