package app.bratavik.kiosk

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import java.security.SecureRandom

/**
 * The Android side of a check-in wait: each wait is armed both as a Handler
 * timer and as an AlarmManager alarm (setAndAllowWhileIdle, exact when allowed),
 * and whichever fires first answers it. When a check-in is due, a partial wake
 * lock keeps the CPU awake until done() or until it expires.
 *
 * The rules - limits, ids, one wait at a time - are in CheckInCore; this object
 * only carries them out on the device.
 */
internal object CheckIn {

    private const val TAG = "YeyaCheckIn"
    private const val ACTION = "app.bratavik.kiosk.action.CHECK_IN"
    private const val EXTRA_ID = "id"
    private const val EXTRA_PROCESS = "process"
    private const val REQUEST_CODE = 7201

    private val core = CheckInCore()
    // Own thread for the timer and the retry delays.
    private val thread = HandlerThread("yeya-check-in").apply { start() }
    private val handler = Handler(thread.looper)
    private val timerToken = Any()
    // Identifies this process's alarms: an alarm scheduled by an earlier
    // process is ignored.
    private val process = SecureRandom().nextLong()

    private val lock = Any()
    private var answer: Pair<Int, (Map<String, Any?>) -> Unit>? = null
    private var hold: PowerManager.WakeLock? = null

    /** Waits [ms] (clamped by CheckInCore) and returns the answer through
     *  [reply] when the check-in is due. A wait already in course is answered
     *  as not due before the new one is taken, so no reply is left hanging. */
    fun wait(context: Context, ms: Long, reply: (Map<String, Any?>) -> Unit) {
        val app = context.applicationContext
        val started: CheckInCore.Wait
        val previous: ((Map<String, Any?>) -> Unit)?
        synchronized(lock) {
            started = core.begin(ms).first
            previous = answer?.second
            answer = started.id to reply
        }
        // The old reply runs outside the lock so a slow callback blocks no other caller.
        previous?.let { tell(it, NOT_DUE) }
        // Only the timer of the replaced wait is removed. A stale timer that survived would still
        // be rejected by core.fire.
        handler.removeCallbacksAndMessages(timerToken)
        handler.postAtTime(
            { fire(app, started.id, by = "timer") },
            timerToken,
            SystemClock.uptimeMillis() + started.ms,
        )
        // The same action, component and request code give the same PendingIntent, so this alarm
        // replaces the previous one.
        setAlarm(app, started)
    }

    /** The check-in [id] is handled: the CPU can sleep again. */
    fun done(id: Int) {
        synchronized(lock) { if (core.done(id)) releaseHold() }
    }

    /** The robot stops: neither timer nor callbacks survive a stopped robot. */
    fun stop(context: Context?, tellJs: Boolean = true) {
        val dropped: Boolean
        val pending: ((Map<String, Any?>) -> Unit)?
        synchronized(lock) {
            dropped = core.stop() != null
            pending = answer?.second
            answer = null
            releaseHold()
        }
        handler.removeCallbacksAndMessages(timerToken)
        context?.applicationContext?.let(::cancelAlarm)
        // A plugin that stops in Java does not want a JS message: the cancelWait
        // resolves the promise itself.
        if (tellJs) pending?.let { tell(it, NOT_DUE) }
        if (dropped) Log.i(TAG, "check-ins stopped")
    }

    /** A check-in arriving from the alarm. */
    fun onAlarm(context: Context, intent: Intent) {
        // A missing extra reads as 0. An id of 0 is rejected later by core.fire.
        if (intent.action != ACTION || intent.getLongExtra(EXTRA_PROCESS, 0) != process) return
        fire(context.applicationContext, intent.getIntExtra(EXTRA_ID, 0), by = "alarm")
    }

    /**
     * Holds the JS of a retry for [ms], keeping the CPU awake when it was
     * requested and we are on mains: a delay can last up to 120,000 ms and by
     * then a phone can already be in Doze.
     */
    fun delay(context: Context, ms: Long, holdCpu: Boolean, done: () -> Unit) {
        val app = context.applicationContext
        val wait = CheckInCore.clampDelay(ms)
        val hold = if (holdCpu && CheckInCore.holdDelay(true, onMains(app))) {
            // The lock outlasts the delay by a second. If the posted block never runs, the timeout
            // still frees it. For example, wait 120,000 gives a lock of 121,000 ms.
            partialLock(app, "Yeya:retry", wait + 1_000)
        } else null
        handler.postDelayed({
            // Each step swallows its own failure so done() runs even if the release throws.
            try { if (hold != null && hold.isHeld) hold.release() } catch (_: Throwable) {}
            try { done() } catch (_: Throwable) {}
        }, wait)
    }

    private fun fire(context: Context, id: Int, by: String) {
        var reply: ((Map<String, Any?>) -> Unit)? = null
        synchronized(lock) {
            // A stale or replaced id returns here and touches neither the timer, the alarm nor the
            // hold.
            if (!core.fire(id)) return
            if (answer?.first == id) reply = answer?.second
            answer = null
            // The previous hold is released first so at most one check-in wake lock exists.
            releaseHold()
            // Enough for the whole body, without asking: the JS acks with done()
            // and releases it first.
            hold = partialLock(context, "Yeya:checkin", CheckInCore.HOLD_MS)
        }
        handler.removeCallbacksAndMessages(timerToken)
        // An alarm that fired is already spent. When the timer wins, the alarm is cancelled so it
        // does not wake the device again.
        if (by != "alarm") cancelAlarm(context)
        if (!interactive(context)) {
            Log.i(TAG, "check-in due with the screen off ($by)")
        }
        reply?.let { tell(it, mapOf("due" to true, "id" to id, "by" to by)) }
    }

    private fun tell(reply: (Map<String, Any?>) -> Unit, value: Map<String, Any?>) {
        try { reply(value) } catch (_: Throwable) {}
    }

    private fun alarmIntent(context: Context, id: Int, canCreate: Boolean): PendingIntent? {
        val intent = Intent(context, CheckInReceiver::class.java)
            .setAction(ACTION)
            .putExtra(EXTRA_ID, id)
            .putExtra(EXTRA_PROCESS, process)
        // With FLAG_NO_CREATE the result is null when no alarm intent exists. Android 12+ requires
        // an explicit mutability flag.
        val flags =
            (if (canCreate) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_NO_CREATE) or
                PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags)
    }

    private fun setAlarm(context: Context, wait: CheckInCore.Wait) {
        try {
            val alarm = context.getSystemService(AlarmManager::class.java) ?: return
            val intent = alarmIntent(context, wait.id, canCreate = true) ?: return
            // The Handler timer uses uptimeMillis, which stops in deep sleep. elapsedRealtime
            // keeps counting, which is why the wait is armed twice.
            val at = SystemClock.elapsedRealtime() + wait.ms
            // canScheduleExactAlarms exists only from S, so the version check must come first.
            val exact = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarm.canScheduleExactAlarms()
            if (CheckInCore.exactAlarm(Build.VERSION.SDK_INT, exact)) {
                alarm.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, intent)
            } else {
                // Inexact: the check may arrive late, but it arrives.
                alarm.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, intent)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "no check-in alarm (${t.javaClass.simpleName}): the timer alone")
        }
    }

    private fun cancelAlarm(context: Context) {
        try {
            // Extras do not take part in PendingIntent matching, so id 0 still finds the alarm set
            // for any id.
            val intent = alarmIntent(context, 0, canCreate = false) ?: return
            context.getSystemService(AlarmManager::class.java)?.cancel(intent)
            intent.cancel()
        } catch (_: Throwable) {}
    }

    private fun partialLock(context: Context, tag: String, ms: Long): PowerManager.WakeLock? =
        try {
            val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            power?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag)?.apply {
                // Without reference counting, one release() frees the lock however often it was
                // acquired.
                setReferenceCounted(false)
                acquire(ms)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "could not keep the CPU awake (${t.javaClass.simpleName})")
            null
        }

    private fun releaseHold() {
        val wakeLock = hold ?: return
        hold = null
        try { if (wakeLock.isHeld) wakeLock.release() } catch (_: Throwable) {}
    }

    private fun onMains(context: Context): Boolean = try {
        // A null receiver returns the last sticky battery broadcast without registering anything.
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val plugged = battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        val present = battery?.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true) ?: true
        // A device with no battery present counts as on mains. A failed read counts as not on
        // mains.
        plugged != 0 || !present
    } catch (_: Throwable) { false }

    private fun interactive(context: Context): Boolean = try {
        (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isInteractive ?: true
    } catch (_: Throwable) { true }

    private val NOT_DUE = mapOf("due" to false)
}
