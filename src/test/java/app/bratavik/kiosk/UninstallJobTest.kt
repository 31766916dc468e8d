/*
 * Runs self-uninstall from JS, first as a plain active admin and then as device owner with the
 * kiosk lock on. prepareUninstall returns the UninstallCore steps and takes the lock down,
 * restoreAfterUninstall brings it back, and uninstallSelf starts a PackageInstaller uninstall. The
 * installer status sent to UninstallStatusReceiver turns into an onUninstallProgress event. In
 * between, a user restriction shows a refusal before any step runs.
 */
package app.bratavik.kiosk

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.os.UserManager
import app.bratavik.js
import app.bratavik.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Self-uninstall from JS, as plain admin and as device owner; the result through UninstallStatusReceiver. */
@RunWith(RobolectricTestRunner::class)
class UninstallJobTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val dpm get() = shadowOf(app.getSystemService(DevicePolicyManager::class.java))
    private val admin get() = ComponentName(app, YeyaDeviceAdminReceiver::class.java)

    /**
     * Turns kiosk mode off after the test so the device-owner lock does not carry over.
     */
    @After fun unpair() { js("setKioskWanted", false) }

    @Test fun preparesUninstallsAndRestoresTheLock() {
        launch()
        dpm.setActiveAdmin(admin)
        val cap = js("uninstallCapability") as Map<*, *>
        assertEquals(listOf(false, true, true), listOf(cap["deviceOwner"], cap["activeAdmin"], cap["permissionDeclared"]))
        // As admin only there is no lock step, and the admin is given up with remove_admin.
        assertEquals(mapOf("ok" to true, "deviceOwner" to false, "ownerCleared" to false, "steps" to listOf("pull_back_off", "remove_admin")),
            js("prepareUninstall"))
        assertEquals("started", js("uninstallSelf"))
        js("restoreAfterUninstall")

        val um = shadowOf(app.getSystemService(UserManager::class.java))
        um.setUserRestriction(android.os.Process.myUserHandle(), UserManager.DISALLOW_UNINSTALL_APPS, true)
        dpm.setDeviceOwner(admin)
        // The uninstall restriction refuses even with the app as device owner, matching
        // UninstallCore.precheck.
        assertEquals(mapOf("ok" to false, "reason" to "blocked"), js("prepareUninstall"))
        um.setUserRestriction(android.os.Process.myUserHandle(), UserManager.DISALLOW_UNINSTALL_APPS, false)

        // Kiosk mode is turned on so that the device-owner steps include taking the lock down.
        assertEquals("device-owner", (js("setKioskWanted", true) as Map<*, *>)["mode"])
        val prepared = js("prepareUninstall") as Map<*, *>
        assertEquals(listOf("stop_lock_task", "clear_home", "pull_back_off", "clear_device_owner"), prepared["steps"])
        // After prepare, the lock reports no mode, with "uninstalling" as the reason.
        assertEquals(listOf("none", "uninstalling"), (js("getLockStatus") as Map<*, *>).let { listOf(it["mode"], it["why"]) })
        assertEquals("device-owner", (js("restoreAfterUninstall") as Map<*, *>)["mode"])

        js("prepareUninstall")
        val progress = events("onUninstallProgress")
        assertEquals("started", js("uninstallSelf"))
        // The shadow's recorded status receiver for this package is fired by hand with
        // STATUS_FAILURE_ABORTED (3). It arrives as stage "cancelled", as UninstallCore.outcome
        // maps 3, with reason "status_3".
        shadowOf(app.packageManager.packageInstaller).getLastUninstalledStatusReceiver(app.packageName)
            .sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED), null, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(mapOf("stage" to "cancelled", "reason" to "status_3")), progress)
    }
}
