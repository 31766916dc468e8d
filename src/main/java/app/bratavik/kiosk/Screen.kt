/*
 * Applies the JS screen policy in three ways: the FLAG_KEEP_SCREEN_ON window flag through apply, a
 * timed bright wake lock while the app is left on purpose, and a short wake lock that turns an off
 * screen on. set stores enabled and managed, which apply, holdForLeave and status all read, and
 * the activity must call onResume so that the flag catches up after a set made without an
 * activity. The leave hold is guarded by the object's lock, while the two flags are volatile.
 */
package app.bratavik.kiosk

import android.app.Activity
import android.content.Context
import android.os.PowerManager
import android.util.Log
import android.view.WindowManager

/**
 * The screen policy from JS: keep the screen on while Yeya is in front, hand the screen to JS
 * while it steers it (a dark period), keep it on while Yeya is away on purpose, and wake it
 * for a till request.
 */
object Screen {
    private const val TAG = "YeyaScreen"

    /** How long a wake-up keeps the screen on before the normal timeout takes over again. */
    private const val WAKE_MS = 10_000L

    @Volatile private var enabled = false
    @Volatile private var managed = false
    /**
     * At most one leave hold at a time; holdForLeave replaces it, and endLeave or onResume
     * releases it.
     */
    private var leaveHold: PowerManager.WakeLock? = null

    /** JS steers the screen for now: Kiosk holds a rehome back meanwhile. */
    val busy: Boolean get() = managed

    /**
     * The policy from JS. [enabled] keeps the screen on while Yeya is in front; [managed] hands
     * the screen to JS, and no keep-on flag is added meanwhile.
     */
    fun set(context: Context, activity: Activity?, enabled: Boolean, managed: Boolean) {
        this.enabled = enabled
        this.managed = managed
        // A leave hold only stands while the policy keeps the screen on.
        if (!enabled) endLeave()
        // Without an activity the flag follows on the next resume.
        activity?.let { apply(it) }
        Log.i(TAG, "screen policy: keep on $enabled, managed by JS $managed")
    }

    /** Yeya is back in front: the flag again, and the leave hold is no longer needed. */
    fun onResume(activity: Activity) {
        apply(activity)
        endLeave()
    }

    private fun apply(activity: Activity) {
        val flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        try {
            val window = activity.window ?: return
            // The flag is on only when enabled and not managed, so enabled true with managed true
            // clears it and JS controls the screen.
            if (enabled && !managed) window.addFlags(flag) else window.clearFlags(flag)
        } catch (t: Throwable) {
            Log.w(TAG, "could not set the keep-screen-on flag (${t.javaClass.simpleName})")
        }
    }

    /**
     * Yeya leaves the front on purpose for up to [ms]: while the policy is enabled, the screen
     * stays on that long. A new hold replaces the previous one.
     */
    @Synchronized
    fun holdForLeave(context: Context, ms: Long) {
        // Does nothing while the policy is off or when ms is zero or negative.
        if (!enabled || ms <= 0) return
        // The previous hold is released before a new one is taken, so holds never stack.
        endLeave()
        @Suppress("DEPRECATION")
        leaveHold = wakeLock(context, PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Yeya:leave", ms)
    }

    @Synchronized
    fun endLeave() {
        val hold = leaveHold ?: return
        leaveHold = null
        // The field is already cleared, so a failing release changes no state here.
        try { if (hold.isHeld) hold.release() } catch (_: Throwable) {}
    }

    /** Turns the screen on when it is off; the wake lock lets go after [WAKE_MS]. */
    fun wakeIfOff(context: Context, why: String) {
        // Does nothing when the screen is on, or when its state can't be read, because interactive
        // falls back to true.
        if (interactive(context)) return
        @Suppress("DEPRECATION")
        val flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
            PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.ON_AFTER_RELEASE
        // The lock is not kept: acquire(WAKE_MS) lets it time out, and ON_AFTER_RELEASE resets the
        // user-activity timer, so the normal screen timeout starts only then.
        if (wakeLock(context, flags, "Yeya:wake", WAKE_MS) != null) Log.i(TAG, "screen woken: $why")
    }

    fun status(context: Context): Map<String, Any?> = mapOf(
        "enabled" to enabled,
        "managed" to managed,
        "screenOn" to interactive(context),
        "leaveHold" to synchronized(this) { leaveHold?.isHeld == true },
    )

    private fun wakeLock(context: Context, flags: Int, tag: String, ms: Long): PowerManager.WakeLock? =
        try {
            val power = context.applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
            // Gives null when the power service is missing or the lock can't be made or acquired.
            power?.newWakeLock(flags, tag)?.apply {
                // One release() frees it, however often it was acquired.
                setReferenceCounted(false)
                acquire(ms)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "no screen wake lock $tag (${t.javaClass.simpleName})")
            null
        }

    private fun interactive(context: Context): Boolean = try {
        (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isInteractive ?: true
    } catch (_: Throwable) { true }
}
