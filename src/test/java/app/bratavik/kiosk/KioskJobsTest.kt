/*
 * Robolectric tests that drive each kiosk job the way the app meets it: through JS calls into the
 * kiosk module, activity pauses and new intents, alarms and system broadcasts. Reflection resets
 * Kiosk's static state before and after every test, so no lock, unlock or release carries over
 * between tests. The main looper's clock is moved by hand with idle, so unlock windows, bring-back
 * delays and check-in timers are pinned to within a few hundred simulated milliseconds.
 * Asynchronous calls are awaited by polling their settled flag.
 */
package app.bratavik.kiosk

import android.app.AlarmManager
import android.app.admin.DevicePolicyManager
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import app.bratavik.js
import app.bratavik.launch
import app.bratavik.pos.MainActivity
import expo.modules.kotlin.JsBridge
import expo.modules.kotlin.JsCall
import java.lang.reflect.Modifier
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/** The kiosk's jobs, each run from the start (JS calls or Android's broadcasts). */
@RunWith(RobolectricTestRunner::class)
class KioskJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val admin get() = ComponentName(app, YeyaDeviceAdminReceiver::class.java)
    private val dpm get() = app.getSystemService(DevicePolicyManager::class.java)!!
    private val launcher = ComponentName("com.android.launcher3", "com.android.launcher3.Launcher")

    /** Kiosk is a process-wide object: each test starts it as a fresh process would. */
    @Before @After
    fun freshKiosk() = Kiosk::class.java.declaredFields
        .filter { Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) }
        .forEach { f ->
            f.isAccessible = true
            // Final fields such as constants are skipped by the filter; Boolean, Long and Int
            // fields get their zero, and every other field type is set to null.
            f.set(null, when (f.type) { Boolean::class.java -> false; Long::class.java -> 0L; Int::class.java -> 0; else -> null })
        }

    private fun st(function: String, vararg args: Any?) = js(function, *args) as Map<*, *>
    private fun Map<*, *>.pick(vararg keys: String) = keys.map { this[it] }
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun started(): Intent? = shadowOf(app).nextStartedActivity
    private fun owner() = shadowOf(dpm).setDeviceOwner(admin)
    private fun call(function: String, vararg args: Any?) = JsBridge.call("YeyaKiosk", function, *args)
    /**
     * Gives work posted from other threads up to tries rounds of an empty looper run plus a 2 ms
     * sleep; it returns the call even if still unsettled, so callers assert on settled themselves.
     */
    private fun JsCall.waited(tries: Int = 500): JsCall = apply { repeat(tries) { if (!settled) { idle(0); Thread.sleep(2) } } }
    private fun Intent?.yeya() = this != null && (`package` ?: component?.packageName) == app.packageName
    /**
     * Timestamps arrive as Double milliseconds and are compared with real time using 2 s of slack,
     * since the module and the assertion read the clock at different moments.
     */
    private fun near(expected: Double, actual: Any?) = assertEquals(expected, actual as Double, 2_000.0)

    /** Installs [cls] of the system app [pkg], answering [filter]. */
    private fun install(pkg: String, cls: String, filter: IntentFilter) = shadowOf(app.packageManager).run {
        installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg; flags = ApplicationInfo.FLAG_SYSTEM } })
        addActivityIfNotPresent(ComponentName(pkg, cls))
        // Implicit activity intents resolve only to filters that carry the default category, so it
        // is added to every filter.
        addIntentFilterForActivity(ComponentName(pkg, cls), filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }
    private fun installLauncher() = install(launcher.packageName, launcher.className, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) })

    @Test
    fun wantedAndLockStatus() {
        launch()
        assertEquals(listOf(app.packageName, LockTask.VIVA_PACKAGE, LockTask.VIVA_DEMO_PACKAGE), JsBridge.constants("YeyaKiosk")["lockTaskAllowlist"])
        assertEquals(false, js("isDeviceOwner"))
        val plain = st("setKioskWanted", true) // Yeya is the only home here: locked as the home app
        assertEquals(listOf(true, true, "home", null, true), plain.pick("wanted", "locked", "mode", "why", "homeApp"))
        assertTrue("${plain["reason"]}", "${plain["reason"]}".startsWith("No device manager allows"))
        owner()
        assertEquals(true, js("isDeviceOwner"))
        val locked = st("setKioskWanted", true)
        assertEquals(listOf(true, true, "device-owner", null, true), locked.pick("wanted", "locked", "mode", "why", "deviceOwner"))
        // As device owner the module hands the whole allowlist to lock task, in the same order.
        assertArrayEquals(LockTask.allowlist(app), dpm.getLockTaskPackages(admin))
        assertEquals(listOf(false, false, "none", "unpaired"), st("setKioskWanted", false).pick("wanted", "locked", "mode", "why"))
    }

    @Test
    fun unlockReleaseAndRelock() {
        owner(); launch(); js("setKioskWanted", true)
        val open = st("unlockKiosk", 5)
        assertEquals(listOf(false, "none", "unlocked"), open.pick("locked", "mode", "why"))
        // unlockKiosk takes minutes: 5 gives an end about 300 000 ms from now.
        near(System.currentTimeMillis() + 5 * 60_000.0, open["unlockedUntil"])
        // 600 ms past the five minutes on Android's clock, the kiosk has locked itself again and
        // unlockedUntil is cleared.
        idle(5 * 60_000L + 600)
        assertEquals(listOf(true, "device-owner", null, null), st("getLockStatus").pick("locked", "mode", "why", "unlockedUntil"))
        // The minutes are held to a range: 0 becomes one minute and 500 becomes 120.
        near(System.currentTimeMillis() + 60_000.0, st("unlockKiosk", 0)["unlockedUntil"])
        near(System.currentTimeMillis() + 120 * 60_000.0, st("unlockKiosk", 500)["unlockedUntil"])
        assertEquals(listOf("device-owner", null), st("lockKioskNow").pick("mode", "why"))
        assertEquals(listOf(false, "none", "unpaired"), st("releaseKiosk").pick("wanted", "mode", "why"))
        // Release is tracked apart from the wish: it stays set until setKioskWanted(true) clears
        // it below.
        assertTrue(Kiosk.isReleased(app))
        assertEquals(listOf("device-owner", null), st("setKioskWanted", true).pick("mode", "why"))
        assertFalse(Kiosk.isReleased(app))
    }

    @Test
    fun bringBackLeaveWindowAndHome() {
        val activity = launch()
        js("setKioskWanted", true)
        shadowOf(app).clearNextStartedActivities()
        // Leaving the app while the kiosk is wanted brings MainActivity back after more than 500
        // ms and at most 700 ms of looper time, with REORDER_TO_FRONT set.
        activity.pause(); idle(500)
        assertNull(started())
        idle(200)
        val back = started()!!
        assertEquals(MainActivity::class.java.name, back.component?.className)
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        activity.resume()
        // expectLeave opens a window: a pause followed by 60 000 ms of looper time starts nothing,
        // and one more second brings the app back.
        js("expectLeave", 60_000)
        activity.pause(); idle(60_000)
        assertNull(started())
        idle(1_000)
        assertEquals(MainActivity::class.java.name, started()?.component?.className)
        activity.resume()
        // With an unlock in force and a launcher installed, a home intent reaching the activity is
        // passed on to that launcher.
        installLauncher(); js("unlockKiosk", 5)
        shadowOf(app).clearNextStartedActivities()
        activity.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        assertEquals(launcher, started()?.component)
    }

    @Test
    fun restartApp() {
        launch()
        shadowOf(app).clearNextStartedActivities()
        // Restart goes through RestartActivity, which is given this process's pid and the intent
        // that starts MainActivity on a cleared task.
        assertEquals(true, js("restartApp"))
        val restart = started()!!
        assertEquals(RestartActivity::class.java.name, restart.component?.className)
        assertEquals(Process.myPid(), restart.getIntExtra(Restart.EXTRA_PID, -1))
        val start = restart.getParcelableExtra(Restart.EXTRA_START, Intent::class.java)!!
        assertEquals(MainActivity::class.java.name, start.component?.className)
        assertTrue(start.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun checkInWaitDoneStopAndDelay() {
        launch()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The second wait replaces the first, which is then answered with due false.
        val replaced = call("checkInWait", 1_000)
        val wait = call("checkInWait", 1_000)
        js("isDeviceOwner") // the async calls run in order: both waits are armed now
        assertEquals(mapOf("due" to false), replaced.value)
        // A 1 000 ms request is armed 30 000 ms ahead on the elapsed-realtime clock, and the wait
        // settles only after 29 000 plus 1 100 ms of looper time.
        assertEquals(SystemClock.elapsedRealtime() + 30_000, alarms.peekNextScheduledAlarm()?.triggerAtTime)
        idle(29_000)
        assertFalse(wait.waited(25).settled)
        idle(1_100)
        val due = wait.waited().value as Map<*, *>
        assertEquals(listOf(true, "timer"), due.pick("due", "by"))
        // A due check-in holds a wake lock until checkInDone gets the id from its answer.
        val hold = ShadowPowerManager.getLatestWakeLock()
        assertTrue(hold.isHeld)
        js("checkInDone", due["id"])
        assertFalse(hold.isHeld)
        val stopped = call("checkInWait", 60_000)
        js("isDeviceOwner")
        // checkInStop answers the pending wait with due false.
        js("checkInStop")
        assertEquals(mapOf("due" to false), stopped.value)
        // A darkDelay of 5 000 ms settles after 5 100 ms of looper time but not after 4 900.
        val delay = call("darkDelay", 5_000, false)
        js("isDeviceOwner")
        idle(4_900)
        assertFalse(delay.waited(25).settled)
        idle(200)
        assertTrue(delay.waited().settled)
    }

    @Test
    fun wifiAndroidHomeAndSunmi() {
        launch()
        // With nothing to handle the Wi-Fi panel action, the call reports unsupported instead of
        // starting anything.
        assertEquals("unsupported", js("openWifiPanel", 30_000))
        install("com.android.settings", "com.android.settings.panel.WifiPanel", IntentFilter(Settings.Panel.ACTION_WIFI))
        shadowOf(app).clearNextStartedActivities()
        assertEquals("opened", js("openWifiPanel", 30_000))
        assertEquals("com.android.settings.panel.WifiPanel", started()?.component?.className)
        installLauncher()
        // openAndroid(true) goes to the installed home launcher, and false goes to the system
        // settings screen.
        assertEquals(true, js("openAndroid", true))
        assertEquals(launcher, started()?.component)
        assertEquals(true, js("openAndroid", false))
        assertEquals(Settings.ACTION_SETTINGS, started()?.action)
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_HOME)
        // With the home role available, requestHomeApp starts the system's role request.
        assertEquals(true, js("requestHomeApp"))
        assertEquals("android.app.role.action.REQUEST_ROLE", started()?.action)
        // The store app is opened on this app's own details page through a market: URI once a
        // package answering that scheme is installed.
        assertEquals("not_installed", js("openSunmiApp", "store"))
        install(Kiosk.SUNMI_STORE_PACKAGE, "woyou.market.Detail", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("market") })
        assertEquals("opened_detail", js("openSunmiApp", "store"))
        assertEquals("market://details?id=${app.packageName}", started()?.dataString)
    }

    @Test
    fun bootAndUpdateStarts() {
        launch()
        fun send(action: String): Intent? {
            shadowOf(app).clearNextStartedActivities()
            // idle(0) runs the receiver posted by the broadcast before the started activity is
            // read.
            app.sendBroadcast(Intent(action)); idle(0)
            return started()
        }
        // Boot starts the app whenever it is not released, while a package update starts it only
        // when the kiosk is wanted; after release, neither does.
        assertNull(send(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertTrue(send(Intent.ACTION_BOOT_COMPLETED).yeya())
        js("setKioskWanted", true)
        assertTrue(send(Intent.ACTION_MY_PACKAGE_REPLACED).yeya())
        js("releaseKiosk")
        assertNull(send(Intent.ACTION_BOOT_COMPLETED))
        assertNull(send(Intent.ACTION_MY_PACKAGE_REPLACED))
    }
}
