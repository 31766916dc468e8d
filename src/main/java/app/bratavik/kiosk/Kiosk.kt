package app.bratavik.kiosk

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.role.RoleManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import java.io.File
import java.lang.ref.WeakReference

/**
 * Kiosk lock: keeps Yeya in front while the device is paired, with timed unlocks,
 * short allowance windows for system apps and an uninstall window.
 */
object Kiosk {
    private const val TAG = "YeyaKiosk"
    private const val PREFS = "yeya_kiosk"

    /** Delay before Yeya is brought back after it left the front. */
    private const val BRING_BACK_AFTER_MS = 600L

    /** Interval of the bring-back loop while Yeya is away or the screen is off. */
    private const val RETRY_MS = 3_000L

    const val SUNMI_OTA_PACKAGE = "com.sunmi.ota"
    const val SUNMI_STORE_PACKAGE = "woyou.market"

    /** How long an opened system app (store, OTA) may stay in front. */
    const val APP_ALLOWANCE_MAX_MS = 5 * 60 * 1000L

    /** How long the installer confirmation may stay in front. */
    const val INSTALLER_MAX_MS = 5 * 60 * 1000L

    /** Upper bound for the Wi-Fi panel allowance. */
    const val WIFI_PANEL_MAX_MS = 5 * 60 * 1000L

    /** Default grace for Yeya to come back once the Viva outcome is known. */
    const val OUTCOME_GRACE_MS = 5_000L

    private const val MAX_UNLOCK_MS = 120 * 60 * 1000L
    private const val REHOME_AFTER_MS = 1_000L

    /**
     * Every runnable here is posted to the main looper.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * All Until fields are elapsedRealtime instants, with 0 meaning none.
     */
    @Volatile private var leaveUntil = 0L
    @Volatile private var appAllowanceUntil = 0L
    @Volatile private var appAllowancePackage: String? = null

    /** Number of times Yeya came to the front; used to tell whether it came back meanwhile. */
    @Volatile private var fronts = 0
    @Volatile private var panelUntil = 0L

    /** End of the uninstall window in elapsed time (0 = none). */
    @Volatile private var uninstallUntil = 0L

    /** The system uninstall confirmation has been opened during this window. */
    @Volatile private var uninstallConfirmOpened = false

    /** Yeya's activity is stopped: something full-screen covers it. */
    @Volatile private var stopped = false
    @Volatile private var lastReason: String? = null
    /**
     * Home was handed to Android's launcher while unlocked; once locked again with Yeya in
     * front, Yeya reopens as the running home.
     */
    @Volatile private var homeForwarded = false
    /**
     * This counts starts that did not throw, not confirmed returns.
     */
    @Volatile var bringBacks = 0
        private set
    @Volatile private var resumed = false
    @Volatile private var wanted = false
    @Volatile private var released = false
    /**
     * This holds an elapsedRealtime instant, 0 until the first forward.
     */
    @Volatile private var lastHomeForward = 0L
    @Volatile private var unlockedUntilElapsed = 0L
    @Volatile private var unlockedBootId: String? = null
    private var loaded = false
    private var screenWatched = false
    private var activityRef: WeakReference<Activity>? = null
    private var appContext: Context? = null

    fun frontCount() = fronts

    /** The live Yeya activity, or null. */
    fun currentActivity(): Activity? = activityRef?.get()

    /**
     * The Viva outcome is known while Yeya is still away: shorten the leave window to
     * [graceMs] and bring Yeya back after it.
     */
    fun outcomeKnown(frontCountAtStart: Int, graceMs: Long = OUTCOME_GRACE_MS): Boolean {
        // fronts is bumped in every onResume, so a changed count means Yeya was back in front at
        // some point since the caller took its snapshot.
        if (resumed || fronts != frontCountAtStart) return false // already back in front
        val urgent = SystemClock.elapsedRealtime() + graceMs
        // This only ever shortens the leave window. Example: leaveUntil at now+60 s with a 5 s
        // grace becomes now+5 s, while leaveUntil at now+2 s is left as it is.
        if (leaveUntil > urgent) leaveUntil = urgent
        main.removeCallbacks(bringBack)
        // The extra 100 ms makes the run land after leaveUntil has passed. Landing earlier would
        // find leaveLeft > 0 and re-post for another 500 ms.
        main.postDelayed(bringBack, graceMs + 100)
        Log.i(TAG, "the final result is in: Yeya comes back from the Viva app")
        return true
    }

    private val bringBack = object : Runnable {
        override fun run() {
            val c = appContext ?: return
            // Returning here without re-posting ends the loop. Only onPause, the screen receiver,
            // endUninstall, outcomeKnown, the Wi-Fi panel stop or relock start it again.
            if (resumed || !wanted || unlocked(c)) return
            // The lock stands aside during the uninstall window.
            if (uninstallUntil != 0L) {
                val left = UninstallCore.windowLeft(
                    uninstallUntil, SystemClock.elapsedRealtime(),
                )
                if (left > 0) {
                    // The extra 500 ms here, and in the re-posts below, lets the next run find the
                    // window already over.
                    main.postDelayed(this, left + 500)
                    return
                }
                uninstallUntil = 0
                uninstallConfirmOpened = false
                Log.i(TAG, "uninstall window ran out: the lock is back")
            }
            // An open leave window, app allowance or Wi-Fi panel keeps Yeya away for now.
            val leaveLeft = leaveUntil - SystemClock.elapsedRealtime()
            if (leaveLeft > 0) { main.postDelayed(this, leaveLeft + 500); return }
            if (appAllowanceUntil != 0L) {
                val left = appAllowanceUntil - SystemClock.elapsedRealtime()
                if (left > 0) { main.postDelayed(this, left + 500); return }
                endAppAllowance("time")
            }
            if (panelUntil != 0L) {
                val left = panelUntil - SystemClock.elapsedRealtime()
                // While Yeya's activity is stopped, the panel allowance no longer holds, and
                // panelUntil is cleared either way.
                if (left > 0 && !stopped) { main.postDelayed(this, left + 500); return }
                panelUntil = 0
            }
            // Screen off: retry later instead of waking the device.
            if (!interactive(c)) { main.postDelayed(this, RETRY_MS); return }

            // Reorder Yeya's existing task to the front.
            val intent = c.packageManager.getLaunchIntentForPackage(c.packageName) ?: return
            // REORDER_TO_FRONT brings the existing activity forward instead of stacking a new
            // instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            try {
                c.startActivity(intent)
                bringBacks++
                awayTries++
                // Keep just a thin trace.
                if (awayTries == 1 || awayTries == 2 || awayTries % 20 == 0) {
                    Log.i(TAG, "bringing Yeya back to the front (try $awayTries)")
                }
            } catch (t: Throwable) {
                Log.w(TAG, "could not bring Yeya back", t)
            }
            // While away, the loop repeats every RETRY_MS until one of the checks above stops it.
            main.postDelayed(this, RETRY_MS)
        }
    }
    @Volatile private var awayTries = 0

    private fun load(context: Context) {
        // This runs once per process. Later calls use the in-memory state, and every public entry
        // point calls it first.
        if (loaded) return
        appContext = context.applicationContext
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        wanted = p.getBoolean("wanted", false)
        released = p.getBoolean("released", false)
        unlockedUntilElapsed = p.getLong("unlockedUntilElapsed", 0L)
        unlockedBootId = p.getString("unlockedBootId", null)
        loaded = true
        // If an unlock was left running (process restart), arm the relock with the remaining time.
        val left = unlockLeft(context)
        if (left > 0) {
            main.removeCallbacks(relock)
            // The remaining time is re-armed after a process restart, plus 500 ms so the window
            // has closed when relock runs.
            main.postDelayed(relock, left + 500)
        }
        // Watch Yeya's own activities to notice when something full-screen covers it.
        try {
            (appContext as? Application)?.registerActivityLifecycleCallbacks(visibility)
        } catch (t: Throwable) {
            Log.w(TAG, "could not watch the activity", t)
        }

        // A released lock does not listen for the screen. setWanted(true) turns listening back on.
        if (!released) watchScreen(true)
    }

    /** Listens for SCREEN_ON and USER_PRESENT to bring Yeya back as soon as the screen comes on. */
    private fun watchScreen(on: Boolean) {
        val c = appContext ?: return
        if (on == screenWatched) return
        try {
            if (on) {
                val f = IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_USER_PRESENT) }
                // RECEIVER_NOT_EXPORTED exists from API 33. Protected system broadcasts such as
                // SCREEN_ON still arrive at a non-exported receiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) c.registerReceiver(screenOn, f, Context.RECEIVER_NOT_EXPORTED)
                else c.registerReceiver(screenOn, f)
            } else {
                c.unregisterReceiver(screenOn)
            }
            // The flag only changes once register or unregister succeeded. unregisterReceiver
            // throws for a receiver that is not registered, which the equality check above avoids.
            screenWatched = on
        } catch (t: Throwable) {
            Log.w(TAG, "could not change the screen watch", t)
        }
    }

    /** Screen came on while Yeya is away: any app allowance ends and Yeya comes back at once. */
    private val screenOn = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (resumed) return
            endAppAllowance("screen")
            main.removeCallbacks(bringBack)
            main.post(bringBack)
        }
    }

    /** Tracks whether Yeya's activity is stopped; an open Wi-Fi panel allowance ends when something full-screen covers Yeya. */
    private val visibility = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            if (activity.packageName == appContext?.packageName) stopped = false
        }

        override fun onActivityStopped(activity: Activity) {
            // A stop caused by a configuration change, such as rotation, is not a cover and is
            // ignored.
            if (activity.packageName != appContext?.packageName || activity.isChangingConfigurations) return
            stopped = true
            if (panelUntil != 0L) {
                panelUntil = 0
                Log.i(TAG, "Wi-Fi panel allowance ended: something full-screen covered Yeya")
                main.removeCallbacks(bringBack)
                main.postDelayed(bringBack, BRING_BACK_AFTER_MS)
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
        override fun onActivityDestroyed(activity: Activity) = Unit
        override fun onActivityPaused(activity: Activity) = Unit
        override fun onActivityResumed(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    }

    /** The unlock is stored as elapsed time plus boot id, not as wall-clock time. */
    private fun save(c: Context) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("wanted", wanted)
            .putBoolean("released", released)
            .putLong("unlockedUntilElapsed", unlockedUntilElapsed)
            .putString("unlockedBootId", unlockedBootId)
            .remove("unlockedUntil") // stale keys
            .remove("unlockedBoot")
            .apply()
    }

    /** Identifies the current boot: boot count plus the kernel's boot id. */
    private fun bootId(context: Context): String {
        val boot = try {
            // Content outside 8..64 characters is discarded and treated as unreadable.
            File("/proc/sys/kernel/random/boot_id").readText().trim()
                .takeIf { it.length in 8..64 }
        } catch (_: Throwable) {
            null
        }
        // The format is "<count>/<boot id>". For example, boot count 12 with an unreadable file
        // gives "12/-".
        return "${bootCount(context)}/${boot ?: "-"}"
    }

    private fun unlockLeft(context: Context): Long {
        if (unlockedUntilElapsed == 0L) return 0L
        val left = UnlockClock.left(
            UnlockClock.Window(unlockedUntilElapsed, unlockedBootId),
            SystemClock.elapsedRealtime(),
            bootId(context),
            MAX_UNLOCK_MS,
        )
        // An expired window, or one from another boot, is wiped and persisted, so later calls stop
        // early at the zero check.
        if (left <= 0L) {
            unlockedUntilElapsed = 0
            unlockedBootId = null
            save(context)
        }
        return left
    }

    private fun bootCount(context: Context): Int {
        val count = try {
            Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
        } catch (_: Throwable) {
            -1
        }
        if (count >= 0) return count
        // Without a boot count, derive a negative id from the approximate boot time in minutes.
        val approximateBoot = ((System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 60_000L) % 1_000_000_000L
        return -2 - approximateBoot.toInt()
    }

    fun unlocked(context: Context): Boolean {
        load(context)
        return unlockLeft(context) > 0L
    }
    fun isWanted(context: Context): Boolean { load(context); return wanted && !released }

    /** True once the lock was released; it stays lifted until the device is paired again. */
    fun isReleased(context: Context): Boolean { load(context); return released }

    /**
     * Lifts the lock until the device is paired again: clears the unlock, stops the bring-back
     * loop and the screen watch, drops the owner policies and Yeya's preferred home.
     * Returns whether Yeya is still the home app afterwards.
     */
    fun release(context: Context, activity: Activity?): Boolean {
        load(context)
        released = true
        unlockedUntilElapsed = 0
        unlockedBootId = null
        save(context)
        main.removeCallbacks(relock)
        main.removeCallbacks(bringBack)
        watchScreen(false)
        // setWanted(false) cancels bringBack and, through apply, leaves lock task.
        setWanted(context, activity, false) // also leaves a running lock task
        LockTask.releaseOwnerPolicy(context)
        try {
            context.packageManager.clearPackagePreferredActivities(context.packageName)
        } catch (t: Throwable) {
            Log.w(TAG, "could not clear Yeya's preferred home", t)
        }
        Log.i(TAG, "released: the lock is lifted until the device is paired again")
        // Preferred activities are cleared above, but a held HOME role can still make this true.
        return isHomeApp(context)
    }

    /** True when Yeya is registered as the device's home app (HOME role on Android 10+). */
    fun isHomeApp(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val rm = context.getSystemService(RoleManager::class.java)
                // If RoleManager or the home role is unavailable, the check falls back to the
                // resolver.
                if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME)) {
                    return rm.isRoleHeld(RoleManager.ROLE_HOME)
                }
            } catch (_: Throwable) { /* fall through to the resolver */ }
        }
        val r = resolve(context, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        // With no default home, the resolver returns the chooser, whose package is not Yeya's, so
        // this reads false.
        return r?.activityInfo?.packageName == context.packageName
    }

    /** Overlay permission has been granted. */
    fun canDrawOverlays(context: Context): Boolean =
        try { Settings.canDrawOverlays(context) } catch (_: Throwable) { false }

    /** Yeya can bring itself back to the front: home app, overlay permission or device owner. */
    fun canBringBack(context: Context): Boolean =
        isHomeApp(context) || canDrawOverlays(context) || LockTask.isDeviceOwner(context)

    fun expectLeave(ms: Long) {
        // This overwrites the window rather than extending it, so a shorter call shortens an open
        // one.
        leaveUntil = SystemClock.elapsedRealtime() + ms
        val c = appContext
        // Before load, appContext is null and no screen hold is taken.
        if (c != null) Screen.holdForLeave(c, ms)
    }

    private fun endAppAllowance(why: String) {
        if (appAllowanceUntil == 0L) return
        appAllowanceUntil = 0
        Log.i(TAG, "app allowance ended ($why): ${appAllowancePackage ?: "-"}")
        appAllowancePackage = null
    }

    // ---- home fallback: while unlocked, Home leads to Android as normal ---------------------

    /**
     * New intent for the running activity: a Home press is forwarded to Android's launcher
     * when allowed. Always returns false.
     */
    fun onNewIntent(intent: Intent?): Boolean {
        val c = appContext ?: return false
        if (isHomePress(intent)) forwardHome(c, activityRef?.get())
        return false
    }

    /** A Home press: MAIN with the HOME category and without Yeya's own-start marker. */
    private fun isHomePress(intent: Intent?): Boolean {
        if (intent?.action != Intent.ACTION_MAIN) return false
        if (intent.categories?.contains(Intent.CATEGORY_HOME) != true) return false
        // Yeya's own homeIntent carries this marker, so starting itself is never forwarded to
        // another launcher.
        if (intent.getBooleanExtra(EXTRA_OWN_START, false)) return false
        return true
    }

    /**
     * Opens Android's launcher for a Home press when [HomeForward.shouldForward] allows it;
     * Yeya stays in the background.
     */
    private fun forwardHome(c: Context, ui: Activity?) {
        val now = SystemClock.elapsedRealtime()
        val forward = HomeForward.shouldForward(
            true, wanted, released, unlocked(c), LockTask.state(c) != ActivityManager.LOCK_TASK_MODE_NONE,
            now, lastHomeForward,
        )
        if (!forward) return
        val home = fallbackHome(c)
        if (home == null) {
            Log.w(TAG, "Home while unlocked: this device has no other home app, so Yeya stays")
            return
        }
        try {
            (ui ?: c).startActivity(
                Intent(Intent.ACTION_MAIN).setClassName(home.pkg, home.cls)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            // The time and flag are recorded only after the launcher actually started.
            lastHomeForward = now
            homeForwarded = true
            Log.i(TAG, "Home while unlocked: Android's launcher ${home.pkg}")
        } catch (t: Throwable) {
            Log.w(TAG, "could not open Android's launcher", t)
        }
    }

    /**
     * Android's launcher to hand Home to, picked by [HomeForward.pick] from the installed home
     * activities, given Yeya's package and the custom_launcher setting.
     */
    private fun fallbackHome(c: Context): HomeForward.Home? {
        val homes = queryHomes(c).mapNotNull { ri ->
            val ai = ri.activityInfo ?: return@mapNotNull null
            HomeForward.Home(ai.packageName, ai.name, isSystem(ai.applicationInfo), ri.priority)
        }
        val custom = try {
            Settings.Global.getString(c.contentResolver, "custom_launcher")
        } catch (_: Throwable) {
            null
        }
        return HomeForward.pick(homes, c.packageName, custom)
    }

    /**
     * After Home went to Android's launcher: once Yeya is in front and locked again (not
     * unlocked, released or uninstalling, screen not busy, no lock task), reopen Yeya as the
     * running home.
     */
    private fun rehomeIfNeeded() {
        val a = activityRef?.get() ?: return
        if (uninstalling()) return
        if (!homeForwarded || !resumed || !wanted || released || unlocked(a) || Screen.busy) return
        // The flag is cleared before the lock-task check, so a rehome blocked by lock task is
        // dropped, not retried.
        homeForwarded = false
        if (LockTask.state(a) != ActivityManager.LOCK_TASK_MODE_NONE) return
        try {
            // The own-start marker keeps this from counting as a Home press; CLEAR_TASK restarts Yeya's task.
            a.startActivity(
                homeIntent(a).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK),
            )
            Log.i(TAG, "locked again after Home went to Android's launcher: Yeya reopened as the running home")
        } catch (t: Throwable) {
            Log.w(TAG, "could not reopen as the home activity", t)
        }
    }

    /** Schedules [rehomeIfNeeded] shortly after, if Home was handed to Android's launcher. */
    fun rehomeSoon() {
        if (!homeForwarded) return
        main.removeCallbacks(rehome)
        main.postDelayed(rehome, REHOME_AFTER_MS)
    }

    private val rehome = Runnable { rehomeIfNeeded() }

    /** Marks Yeya's own home start, so it is not taken for a Home press. */
    private const val EXTRA_OWN_START = "app.bratavik.kiosk.ownHomeStart"

    /** Yeya's own start as the home activity, carrying [EXTRA_OWN_START]. */
    fun homeIntent(context: Context): Intent = Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_HOME)
        .setPackage(context.packageName)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra(EXTRA_OWN_START, true)

    /**
     * Called when the activity is created. A Home press is forwarded; a start from the launcher
     * while locked and Yeya is the home app is handed over to the home instance and this task
     * ends. Returns true when that handover is underway.
     */
    fun onCreate(activity: Activity): Boolean {
        load(activity)
        activityRef = WeakReference(activity)
        if (isHomePress(activity.intent)) {
            forwardHome(activity, activity)
            return false
        }
        if (!wanted || !isLauncherStart(activity.intent) || !isHomeApp(activity)) return false
        return try {
            // finishAndRemoveTask pauses this instance, and the leave window keeps the resulting
            // bringBack from firing before the home instance is up.
            expectLeave(OUTCOME_GRACE_MS)
            activity.startActivity(homeIntent(activity))
            activity.finishAndRemoveTask()
            Log.i(TAG, "started from the launcher: handed over to the home instance")
            true
        } catch (t: Throwable) {
            Log.w(TAG, "could not hand over to the home instance", t)
            false
        }
    }

    /**
     * Asks to make Yeya the home app: the HOME role request on Android 10+, otherwise the
     * system's home settings. Returns true when something opened.
     */
    fun requestHomeApp(activity: Activity): Boolean {
        // The leave window of 5 minutes covers the role dialog or the settings screen.
        expectLeave(5 * 60 * 1000L)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val rm = activity.getSystemService(RoleManager::class.java)
                // If the role is already held, this falls through and opens the home settings
                // instead.
                if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME) && !rm.isRoleHeld(RoleManager.ROLE_HOME)) {
                    activity.startActivityForResult(rm.createRequestRoleIntent(RoleManager.ROLE_HOME), 4711)
                    return true
                }
            } catch (t: Throwable) {
                Log.w(TAG, "home role request refused", t)
            }
        }
        return try {
            activity.startActivity(Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: Throwable) {
            false
        }
    }

    private fun isLauncherStart(intent: Intent?): Boolean {
        if (intent?.action != Intent.ACTION_MAIN) return false
        // Rules: data present means no; no categories means yes; HOME means no; empty or LAUNCHER
        // means yes; any other category means no.
        if (intent.data != null) return false
        val cats = intent.categories
        if (cats == null) return true
        if (cats.contains(Intent.CATEGORY_HOME)) return false // already the home activity
        return cats.isEmpty() || cats.contains(Intent.CATEGORY_LAUNCHER)
    }

    // ---- uninstall window: the lock steps aside for the system uninstaller --------------------

    fun beginUninstall(ms: Long) {
        // The window is clamped to 10 s..3 min. Example: 500,000 ms becomes 180,000 ms, and 2,000
        // ms becomes 10,000 ms.
        uninstallUntil = SystemClock.elapsedRealtime() + ms.coerceIn(10_000L, UninstallCore.WINDOW_MS)
        uninstallConfirmOpened = false
        // Pending bringBack and rehome are cancelled so neither interrupts the uninstaller.
        main.removeCallbacks(bringBack)
        main.removeCallbacks(rehome)
        Log.i(TAG, "uninstall: the lock stands aside for up to ${ms / 1000} s")
    }

    fun uninstalling(): Boolean =
        UninstallCore.windowLeft(uninstallUntil, SystemClock.elapsedRealtime()) > 0

    /** Ends the uninstall window: the lock is back. */
    fun endUninstall(activity: Activity?, why: String) {
        if (uninstallUntil != 0L) {
            uninstallUntil = 0
            uninstallConfirmOpened = false
            Log.i(TAG, "uninstall window ended ($why): the lock is back")
        }
        (activity ?: activityRef?.get())?.let { apply(it) }
        // Not in front: bring Yeya back right away.
        if (!resumed) {
            main.removeCallbacks(bringBack)
            main.post(bringBack)
        }
    }

    /**
     * Opens the system uninstall confirmation during the uninstall window; only a system app
     * is opened.
     */
    fun openUninstaller(activity: Activity, confirm: Intent): String {
        load(activity)
        // Outside an open uninstall window, the confirmation is never opened.
        if (!uninstalling()) return "no_window"
        val r = resolve(activity, confirm) ?: return "unsupported"
        val ai = r.activityInfo ?: return "unsupported"
        // The confirmation opens only if the intent resolves to a system app.
        if (!isSystem(ai.applicationInfo)) {
            Log.w(TAG, "uninstaller ${ai.packageName} is not a system app: not opened")
            return "unsupported"
        }
        confirm.setClassName(ai.packageName, ai.name)
        // Clearing NEW_TASK makes the confirmation open inside Yeya's task rather than in a task
        // of its own.
        confirm.flags = confirm.flags and Intent.FLAG_ACTIVITY_NEW_TASK.inv()
        // This is set before the start so that the onResume it may cause sees the decision. It is
        // reset below if the start throws. UninstallCore.endsOnResume reads it.
        uninstallConfirmOpened = true // from now on this counts as a decision
        return try {
            activity.startActivity(confirm)
            Log.i(TAG, "uninstall confirmation opened: ${ai.packageName}")
            "opened"
        } catch (t: Throwable) {
            uninstallConfirmOpened = false
            Log.w(TAG, "could not open the uninstall confirmation", t)
            "failed"
        }
    }

    // ---- allowance apps: open for a few minutes, the rest stays closed -------------------------

    /**
     * Opens a system app for a few minutes: the Sunmi store, the Sunmi OTA app or the
     * unknown-sources permission screen (`store`, `ota`, `installPermission`); anything else
     * fails.
     */
    fun openApp(activity: Activity, kind: String): String {
        load(activity)
        val targets: Pair<String, List<Intent>> = when (kind) {
            "store" -> SUNMI_STORE_PACKAGE to listOfNotNull(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}"))
                    .setPackage(SUNMI_STORE_PACKAGE), // Yeya's detail page in the store
                activity.packageManager.getLaunchIntentForPackage(SUNMI_STORE_PACKAGE),
            )
            "ota" -> SUNMI_OTA_PACKAGE to listOfNotNull(
                activity.packageManager.getLaunchIntentForPackage(SUNMI_OTA_PACKAGE),
            )
            "installPermission" -> {
                // The unknown-sources settings screen only exists from API 26.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "not_installed"
                "android" to listOf(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}"),
                    ),
                )
            }
            else -> return "failed"
        }
        for ((index, intent) in targets.second.withIndex()) {
            val r = resolve(activity, intent) ?: continue
            val ai = r.activityInfo ?: continue
            // With the "android" target any resolving package passes here. For the store and OTA,
            // a different resolver is skipped and the next intent is tried.
            if (targets.first != "android" && ai.packageName != targets.first) continue
            // A resolver that is neither system nor platform-signed aborts the whole call and no
            // later intent is tried.
            if (!isSystem(ai.applicationInfo) && !platformSigned(activity, ai.packageName)) {
                Log.w(TAG, "${ai.packageName} is not a system app: not opened")
                return "failed"
            }
            // Under lock task only permitted packages may open.
            if (LockTask.state(activity) != ActivityManager.LOCK_TASK_MODE_NONE) {
                if (!LockTask.permitted(activity, ai.packageName)) return "lock_task"
            }
            intent.setClassName(ai.packageName, ai.name)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Allow the app before starting it, so the bring-back loop leaves it alone.
            appAllowancePackage = ai.packageName
            // The install-permission screen gets 3 minutes; the store and OTA get
            // APP_ALLOWANCE_MAX_MS.
            val ms = if (kind == "installPermission") 3 * 60 * 1000L else APP_ALLOWANCE_MAX_MS
            appAllowanceUntil = SystemClock.elapsedRealtime() + ms
            Screen.holdForLeave(activity, ms)
            try {
                activity.startActivity(intent)
                Log.i(TAG, "allowed for a few minutes: ${ai.packageName} ($kind)")
                // The first store intent is the detail page.
                return if (kind == "store" && index == 0) "opened_detail" else "opened"
            } catch (t: Throwable) {
                // A failed start undoes both the screen hold and the allowance.
                Screen.endLeave()
                endAppAllowance("failed")
                Log.w(TAG, "could not open $kind", t)
                return "failed"
            }
        }
        return "not_installed"
    }

    /** Whether the store or OTA app is installed as a system or platform-signed app. */
    fun hasApp(context: Context, kind: String): Boolean {
        val pkg = when (kind) {
            "store" -> SUNMI_STORE_PACKAGE
            "ota" -> SUNMI_OTA_PACKAGE
            else -> return false
        }
        return try {
            val ai = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getApplicationInfo(pkg, PackageManager.ApplicationInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION") context.packageManager.getApplicationInfo(pkg, 0)
            }
            isSystem(ai) || platformSigned(context, pkg)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Updated system apps count as system apps too.
     */
    private fun isSystem(ai: ApplicationInfo): Boolean =
        ai.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0

    private fun platformSigned(context: Context, pkg: String): Boolean = try {
        // Matching the "android" package's signature means the app is signed with the platform
        // key.
        context.packageManager.checkSignatures("android", pkg) == PackageManager.SIGNATURE_MATCH
    } catch (_: Throwable) {
        false
    }

    /** Opens Android's launcher or its settings; returns true when something opened. */
    fun openAndroid(context: Context, activity: Activity?, launcher: Boolean): Boolean {
        // Without a fallback launcher, or when launcher is false, the settings open instead.
        val home = if (launcher) fallbackHome(context) else null
        val intent = (if (home != null) {
            Intent(Intent.ACTION_MAIN).setClassName(home.pkg, home.cls)
        } else {
            Intent(Settings.ACTION_SETTINGS)
        }).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The leave window is set before the start for the same reason as the app allowance.
        expectLeave(60 * 1000L) // Yeya stays away for up to a minute
        return try {
            (activity ?: context).startActivity(intent)
            true
        } catch (t: Throwable) {
            Log.w(TAG, "could not open Android", t)
            try {
                // Fall back to the settings.
                (activity ?: context).startActivity(
                    Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
                true
            } catch (_: Throwable) {
                false
            }
        }
    }

    // ---- Wi-Fi panel --------------------

    /**
     * Opens the system Wi-Fi panel (Android 10+), outside lock task and only from a system app.
     * @return "opened" | "unsupported" | "lock_task" | "failed"
     */
    fun openWifiPanel(activity: Activity, ms: Long): String {
        load(activity)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "unsupported"
        if (LockTask.state(activity) != ActivityManager.LOCK_TASK_MODE_NONE) return "lock_task"
        val intent = Intent(Settings.Panel.ACTION_WIFI)
        val r = resolve(activity, intent) ?: return "unsupported"
        val ai = r.activityInfo ?: return "unsupported"
        if (!isSystem(ai.applicationInfo)) {
            Log.w(TAG, "Wi-Fi panel ${ai.packageName}/${ai.name} is not a system app: not opened")
            return "unsupported"
        }
        intent.setClassName(ai.packageName, ai.name)
        // No NEW_TASK: the panel opens from Yeya's task.
        panelUntil = SystemClock.elapsedRealtime() + ms.coerceIn(10_000L, WIFI_PANEL_MAX_MS)
        return try {
            activity.startActivity(intent)
            Log.i(TAG, "Wi-Fi panel opened: ${ai.packageName}/${ai.name}")
            "opened"
        } catch (t: Throwable) {
            // A failed start removes the panel window again.
            panelUntil = 0L
            Log.w(TAG, "could not open the Wi-Fi panel", t)
            "failed"
        }
    }

    // ---- installer confirmation -----

    /**
     * Opens the system package installer confirmation; only a system app is opened.
     * @return "opened" | "unsupported" | "failed"
     */
    fun openInstaller(activity: Activity, confirm: Intent): String {
        load(activity)
        val r = resolve(activity, confirm) ?: return "unsupported"
        val ai = r.activityInfo ?: return "unsupported"
        if (!isSystem(ai.applicationInfo)) {
            Log.w(TAG, "installer ${ai.packageName} is not a system app: not opened")
            return "unsupported"
        }
        confirm.setClassName(ai.packageName, ai.name)
        // NEW_TASK is cleared so the installer opens inside Yeya's task.
        confirm.flags = confirm.flags and Intent.FLAG_ACTIVITY_NEW_TASK.inv()
        // The panel allowance also covers the installer.
        panelUntil = SystemClock.elapsedRealtime() + INSTALLER_MAX_MS
        return try {
            activity.startActivity(confirm)
            Log.i(TAG, "installer confirmation opened: ${ai.packageName}")
            "opened"
        } catch (t: Throwable) {
            panelUntil = 0L
            Log.w(TAG, "could not open the installer confirmation", t)
            "failed"
        }
    }

    fun setWanted(context: Context, activity: Activity?, value: Boolean) {
        load(context)
        // Pairing again undoes a release and restores the screen watch.
        if (value && released) { // pairing again revokes the release
            released = false
            save(context)
            watchScreen(true)
        }
        // Preferences are written only when the value actually changes.
        if (wanted != value) { wanted = value; save(context) }
        if (!value) main.removeCallbacks(bringBack)
        activity?.let { apply(it) }
    }

    /** Enters lock task while locked; leaves it while unlocked, unpaired or uninstalling. */
    fun apply(activity: Activity) {
        load(activity)
        // lastReason keeps what LockTask.enter returned and is cleared whenever lock task is left.
        if (wanted && !unlocked(activity) && !uninstalling()) lastReason = LockTask.enter(activity)
        else { LockTask.exit(activity); lastReason = null }
    }

    fun unlock(activity: Activity, ms: Long) {
        load(activity)
        // The unlock is clamped to 0..120 min. A value of 0 still posts a relock 500 ms later.
        val unlockMs = ms.coerceIn(0L, MAX_UNLOCK_MS)
        val window = UnlockClock.open(
            SystemClock.elapsedRealtime(),
            bootId(activity),
            unlockMs,
        )
        unlockedUntilElapsed = window.untilElapsed
        unlockedBootId = window.boot
        save(activity)
        main.removeCallbacks(bringBack)
        main.removeCallbacks(relock)
        // The 500 ms margin lets relock run after the stored window has ended.
        main.postDelayed(relock, unlockMs + 500)
        apply(activity)
    }

    fun lockNow(activity: Activity) {
        load(activity)
        unlockedUntilElapsed = 0
        unlockedBootId = null
        save(activity)
        main.removeCallbacks(relock)
        apply(activity)
        // After relocking, Yeya is rehomed if Home had been forwarded earlier.
        rehomeSoon()
    }

    private val relock = Runnable {
        // The unlock ran out: lock again in front, or bring Yeya back if it is away.
        val a = activityRef?.get()
        // Away or without a live activity, bringBack runs synchronously here. Its own checks then
        // decide whether Yeya returns now or later.
        if (resumed && a != null) { apply(a); rehomeSoon() } else bringBack.run()
    }

    fun onResume(activity: Activity) {
        load(activity)
        activityRef = WeakReference(activity)
        resumed = true
        stopped = false
        fronts++
        awayTries = 0
        // Resuming ends every leave, panel and allowance window.
        leaveUntil = 0
        panelUntil = 0
        endAppAllowance("back") // back in front = the trip is over
        // Back in front and still installed: the uninstall window may end here.
        if (uninstallUntil != 0L && UninstallCore.endsOnResume(
                uninstallConfirmOpened,
                UninstallCore.windowLeft(uninstallUntil, SystemClock.elapsedRealtime()),
            )
        ) {
            uninstallUntil = 0;
            uninstallConfirmOpened = false
            Log.i(TAG, "back in front, still installed: the uninstall window ends")
        }
        // A bringBack posted by the last onPause is cancelled here.
        main.removeCallbacks(bringBack)
        apply(activity)
        Screen.onResume(activity)
        rehomeSoon()
    }

    fun onPause(activity: Activity) {
        load(activity)
        resumed = false
        // Yeya left the front: bring it back shortly unless an allowance holds.
        main.removeCallbacks(bringBack)
        // A pause always schedules bringBack, and its checks decide whether it acts.
        main.postDelayed(bringBack, BRING_BACK_AFTER_MS)
    }

    private fun interactive(context: Context): Boolean {
        try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            if (pm != null) return pm.isInteractive
        } catch (_: Throwable) {
        }
        return true
    }

    private fun queryHomes(context: Context): List<ResolveInfo> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION") context.packageManager.queryIntentActivities(intent, 0)
            }
        } catch (_: Throwable) {
            // A failed query yields an empty list, so no fallback home is found.
            emptyList()
        }
    }

    /**
     * MATCH_DEFAULT_ONLY only matches activities that declare the DEFAULT category.
     */
    private fun resolve(context: Context, intent: Intent): ResolveInfo? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.resolveActivity(
                intent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()),
            )
        } else {
            @Suppress("DEPRECATION") context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        }
    } catch (_: Throwable) {
        null
    }

    /** Lock status: mode, reason and permissions. */
    fun status(context: Context): Map<String, Any?> {
        load(context)
        val task = LockTask.state(context)
        val unlocked = unlocked(context)
        val canBack = canBringBack(context)
        val mode = when {
            // A locked task maps to device-owner or managed mode, and a pinned one to pinned.
            task == ActivityManager.LOCK_TASK_MODE_LOCKED -> if (LockTask.isDeviceOwner(context)) "device-owner" else "managed"
            task == ActivityManager.LOCK_TASK_MODE_PINNED -> "pinned"
            // Home mode also requires a way to bring Yeya back.
            wanted && !unlocked && !uninstalling() && canBack -> "home"
            else -> "none"
        }
        val why = when {
            !wanted -> "unpaired"
            uninstalling() -> "uninstalling"
            unlocked -> "unlocked"
            mode == "none" -> "no_home"
            else -> null
        }
        val overlay = canDrawOverlays(context)
        return mapOf(
            "locked" to (mode != "none"), "deviceOwner" to LockTask.isDeviceOwner(context),
            "mode" to mode, "why" to why, "wanted" to wanted,
            "unlockedUntil" to if (unlocked) (System.currentTimeMillis() + unlockLeft(context)).toDouble() else null,
            "homeApp" to isHomeApp(context), "overlay" to overlay,
            // A device owner counts as permitted.
            "lockTaskPermitted" to (LockTask.isDeviceOwner(context) || LockTask.permitted(context)),
            "vivaPermitted" to (LockTask.isDeviceOwner(context) || LockTask.vivaPermitted(context)),
            "bringBacks" to bringBacks,
            "reason" to if (mode == "home" || mode == "none") lastReason else null,
        )
    }
}
