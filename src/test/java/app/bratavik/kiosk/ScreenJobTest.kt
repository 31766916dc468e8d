/*
 * Checks the screen policy bridge and the wake-on-request path with Robolectric's PowerManager
 * shadow. setScreenPolicy takes enabled and managed flags and returns the same map that
 * getScreenStatus gives. While the screen is not managed, the activity window carries
 * FLAG_KEEP_SCREEN_ON, and an expected leave sets leaveHold until the activity resumes. A till
 * request emitted by LocalServer takes a waking wake lock only when the screen is not interactive.
 */
package app.bratavik.kiosk

import android.os.PowerManager
import android.view.WindowManager
import app.bratavik.js
import app.bratavik.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers

/** JS sets the screen policy and reads it back; a till request wakes a screen that is off. */
@RunWith(RobolectricTestRunner::class)
class ScreenJobTest {
    private val power get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager::class.java))
    /**
     * Builds the expected status map; by default the screen is on and there is no leave hold.
     */
    private fun status(enabled: Boolean, managed: Boolean, screenOn: Boolean = true, leaveHold: Boolean = false) =
        mapOf("enabled" to enabled, "managed" to managed, "screenOn" to screenOn, "leaveHold" to leaveHold)

    /**
     * Turns the policy off after every test so the next one does not start with it enabled.
     */
    @After fun reset() { js("setScreenPolicy", false, false) }

    @Test fun keepsTheScreenOnInFrontAndWhileAwayUntilJsManagesIt() {
        val till = launch()
        // Reads the current window flags each time it is called, not once at launch.
        val keepOn = { till.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        assertEquals(status(true, false), js("setScreenPolicy", true, false))
        assertTrue(keepOn())
        // Away on purpose (the Viva app): the screen is held on, until Yeya is back in front.
        js("expectLeave", 60_000)
        assertEquals(status(true, false, leaveHold = true), js("getScreenStatus"))
        // Pausing and then resuming the activity clears the leave hold.
        till.pause().resume()
        assertEquals(status(true, false), js("getScreenStatus"))

        // Once JS manages the screen, the keep-on flag comes off the window, and screenOn follows
        // the shadow's interactive state.
        assertEquals(status(true, true), js("setScreenPolicy", true, true))
        assertFalse(keepOn())
        power.setIsInteractive(false)
        assertEquals(status(true, true, screenOn = false), js("getScreenStatus"))
    }

    @Test fun aTillRequestWakesAScreenThatIsOff() {
        launch()
        val requests = events("onTillRequest")
        power.setIsInteractive(false)
        LocalServer.emit("r-1")
        val wake = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wake.isHeld)
        // mFlags is read by reflection; the lock must have been taken with ACQUIRE_CAUSES_WAKEUP.
        assertTrue(ReflectionHelpers.getField<Int>(wake, "mFlags") and PowerManager.ACQUIRE_CAUSES_WAKEUP != 0)
        assertEquals(listOf(mapOf("requestId" to "r-1")), requests)

        // A screen that is on is left alone.
        ShadowPowerManager.clearWakeLocks()
        power.setIsInteractive(true)
        LocalServer.emit("r-2")
        assertEquals(null, ShadowPowerManager.getLatestWakeLock())
        // The request still reaches JS even when no wake lock is taken.
        assertEquals(2, requests.size)
    }
}
