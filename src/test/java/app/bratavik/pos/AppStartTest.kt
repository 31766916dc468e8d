package app.bratavik.pos

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import app.bratavik.js
import app.bratavik.kiosk.Kiosk
import app.bratavik.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 1: the app starts through MainActivity with the kiosk package's lifecycle hooks. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun relock() {
        js("lockKioskNow")
        js("setKioskWanted", false)
    }

    @Test
    fun `MainActivity starts and the kiosk sees it in front`() {
        val fronts = Kiosk.frontCount()
        val activity = launch().get()
        assertTrue(activity.application is MainApplication)
        assertSame(activity, Kiosk.currentActivity())
        assertEquals(fronts + 1, Kiosk.frontCount())
        assertTrue("mode" in js("getLockStatus") as Map<*, *>)
    }

    @Test
    fun `unlockKiosk is reached by name with a JS number`() {
        launch()
        val status = js("unlockKiosk", 5.0) as Map<*, *>
        val left = (status["unlockedUntil"] as Double) - System.currentTimeMillis()
        assertTrue("$left", left in 295_000.0..300_000.0)
    }

    @Test
    fun `a Home press while unlocked goes to Android's launcher`() {
        val launcher = ComponentName("com.android.launcher3", "com.android.launcher3.Launcher")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(
                launcher,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT) },
            )
        }
        val controller = launch()
        js("setKioskWanted", true)
        js("unlockKiosk", 5)
        shadowOf(app).clearNextStartedActivities()
        controller.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        assertEquals(launcher, shadowOf(app).nextStartedActivity?.component)
    }

    @Test
    fun `a back press takes the default path`() {
        val activity = launch().get()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
