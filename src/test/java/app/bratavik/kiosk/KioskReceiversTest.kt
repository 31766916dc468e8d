package app.bratavik.kiosk

import android.app.AlarmManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import app.bratavik.js
import app.bratavik.launch
import expo.modules.kotlin.JsBridge
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The receivers as Android calls them: CheckIn's alarm and the installer's results. */
@RunWith(RobolectricTestRunner::class)
class KioskReceiversTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun anAlarmAnswersAPendingCheckInWait() {
        launch()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val wait = JsBridge.call("YeyaKiosk", "checkInWait", 60_000)
        assertEquals(true, pump(5_000) { alarms.scheduledAlarms.isNotEmpty() })
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        assertEquals(true, pump(5_000) { wait.settled })
        assertEquals("alarm", (wait.value as Map<*, *>)["by"])
        assertEquals(true, (wait.value as Map<*, *>)["due"])
        js("checkInStop")
    }

    @Test fun installerResultsBecomeProgressEvents() {
        launch()
        val updates = events("onUpdateProgress")
        val uninstalls = events("onUninstallProgress")
        val status = { receiver: Class<*>, code: Int -> Intent(app, receiver).putExtra(PackageInstaller.EXTRA_STATUS, code) }
        app.sendBroadcast(status(UpdateStatusReceiver::class.java, PackageInstaller.STATUS_FAILURE_STORAGE))
        app.sendBroadcast(status(UninstallStatusReceiver::class.java, PackageInstaller.STATUS_SUCCESS))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(mapOf("stage" to "failed", "reason" to "storage")), updates)
        assertEquals(listOf(mapOf("stage" to "uninstalled")), uninstalls)
    }
}
