/*
 * Starts MainActivity under Robolectric and checks, through js and Kiosk, that the kiosk hooks see
 * it come to the front, that the system bars hide and that unlockKiosk answers by name. relock
 * runs after every test and puts the kiosk back to locked and not wanted.
 */
package app.bratavik.pos

import android.view.WindowInsetsController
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

/** The app starts through MainActivity with the kiosk package's lifecycle hooks. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Each test can leave the kiosk unlocked or wanted, so this reset keeps one test's state from
     * reaching the next.
     */
    @After
    fun relock() {
        js("lockKioskNow")
        js("setKioskWanted", false)
    }

    @Test
    fun `MainActivity starts, the kiosk sees it in front and the bars are hidden`() {
        // Read before the launch because the count keeps growing across tests, so only the rise of
        // one is checked.
        val fronts = Kiosk.frontCount()
        val activity = launch().get()
        assertTrue(activity.application is MainApplication)
        assertSame(activity, Kiosk.currentActivity())
        assertEquals(fronts + 1, Kiosk.frontCount())
        // The bars are hidden, revealed only by a swipe.
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, activity.window.insetsController?.systemBarsBehavior)
        assertTrue("mode" in js("getLockStatus") as Map<*, *>)
    }

    @Test
    fun `unlockKiosk is reached by name with a JS number`() {
        launch()
        // 5.0 is a JS number. The bounds expect it to mean 300,000 ms, and the lower bound allows
        // 5 seconds between the call and the clock read.
        val status = js("unlockKiosk", 5.0) as Map<*, *>
        val left = (status["unlockedUntil"] as Double) - System.currentTimeMillis()
        assertTrue("$left", left in 295_000.0..300_000.0)
    }

    @Test
    fun `a back press takes the default path`() {
        val activity = launch().get()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
