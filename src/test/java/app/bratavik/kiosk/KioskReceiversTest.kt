/*
 * Checks that firing the scheduled alarm through Android's alarm manager, rather than moving the
 * looper clock, answers a waiting check-in with by set to alarm.
 */
package app.bratavik.kiosk

import android.app.AlarmManager
import app.bratavik.js
import app.bratavik.launch
import expo.modules.kotlin.JsBridge
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** CheckInReceiver as Android calls it; the installer receivers are tested with their jobs (UpdateJobTest, UninstallJobTest). */
@RunWith(RobolectricTestRunner::class)
class KioskReceiversTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun anAlarmAnswersAPendingCheckInWait() {
        launch()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val wait = JsBridge.call("YeyaKiosk", "checkInWait", 60_000)
        // The wait is armed off the test thread, so pump keeps the looper running until its alarm
        // appears; the test then fires that single alarm itself.
        assertEquals(true, pump(5_000) { alarms.scheduledAlarms.isNotEmpty() })
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        assertEquals(true, pump(5_000) { wait.settled })
        assertEquals("alarm", (wait.value as Map<*, *>)["by"])
        assertEquals(true, (wait.value as Map<*, *>)["due"])
        js("checkInStop")
    }
}
