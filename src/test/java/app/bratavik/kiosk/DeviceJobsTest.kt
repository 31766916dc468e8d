/*
 * Starts the app before each test and checks device-facing module functions through js: scrypt
 * output and its parameter check, the serial number from a system property, package, own-version,
 * battery and hardware info, and resolving and opening a payment app's URIs and package. Shadows
 * of the package manager, system properties and sticky broadcasts set up each case before the
 * call.
 */
package app.bratavik.kiosk

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.BatteryManager
import app.bratavik.JsRejected
import app.bratavik.js
import app.bratavik.launch
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties

/** PIN check, serial number, device info and Viva intents, called as JS calls them. */
@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This component is the activity that is registered below to handle the URI scheme and the
     * launcher action.
     */
    private val viva = ComponentName(LockTask.VIVA_PACKAGE, "com.vivawallet.spoc.payapp.MainActivity")

    @Before fun start() { launch() }

    @Test fun scryptGivesRfc7914VectorThreeAndRefusesOutOfRangeParams() {
        val salt = Base64.getEncoder().encodeToString("SodiumChloride".toByteArray())
        // The long timeout allows for these cost parameters; the key comes back Base64-encoded
        // under "key".
        val got = js("scrypt", "pleaseletmein", salt, 16384, 8, 1, 64, timeoutMs = 60_000) as Map<*, *>
        // The expected 64-byte key for this password and salt with N=16384, r=8 and p=1.
        assertEquals("7023bdcb3afd7348461c06cd81fd38ebfda8fbba904f8e3ea9b543f6545da1f2" +
            "d5432955613f0fcf62d49705242a9af9e61e85dc0d651e40dfcf017b45575887",
            ScryptCore.hex(Base64.getDecoder().decode(got["key"] as String)))
        // These parameters are refused: the call resolves with ok false and reason "params"
        // instead of rejecting.
        assertEquals(mapOf("ok" to false, "reason" to "params"), js("scrypt", "1234", salt, 1000, 8, 1, 32))
    }

    @Test fun serialNumberIsRoSunmiSerialWhenSet() {
        // Without the property the call resolves to null.
        assertNull(js("getSerialNumber"))
        ShadowSystemProperties.override("ro.sunmi.serial", "P2MINI-0042")
        assertEquals("P2MINI-0042", js("getSerialNumber"))
    }

    @Test fun deviceInfo() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = viva.packageName; versionName = "5.2"; longVersionCode = 52 })
        // The expected versionCode is the Double 52.0, the number type the answer compares equal
        // to.
        assertEquals(mapOf("packageName" to viva.packageName, "versionName" to "5.2", "versionCode" to 52.0), js("getPackageVersion", viva.packageName))
        assertNull(js("getPackageVersion", "com.example.absent"))
        assertEquals(mapOf("packageName" to app.packageName, "versionName" to "1.0.0", "versionCode" to 1.0), js("getOwnVersion"))
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        // Level 42 of scale 100 gives 0.42, and STATUS_CHARGING gives charging true.
        assertEquals(mapOf("level" to 0.42, "charging" to true), js("getBatteryStatus"))
        // sdkInt matches the SDK level this test runs at.
        assertEquals(35, (js("getHardware") as Map<*, *>)["sdkInt"])
    }

    @Test fun vivaIntents() {
        val uri = "vivapayclient://pay/v1?merchantKey=k&action=sale&amount=1200"
        shadowOf(app).checkActivities(true) // as on a device: nothing handles an unknown URI
        // Before any activity handles the scheme, resolve gives null, open rejects with its open
        // error code, and startPackage resolves false.
        assertNull(js("resolveVivaIntent", uri))
        assertEquals("ERR_VIVA_OPEN", (runCatching { js("openVivaIntent", uri) }.exceptionOrNull() as JsRejected).code)
        assertEquals(false, js("startPackage", viva.packageName))
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(viva)
            // The VIEW filter for the URI scheme makes the URI resolvable, and the MAIN and
            // LAUNCHER filter makes the package startable.
            addIntentFilterForActivity(viva, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("vivapayclient") })
            addIntentFilterForActivity(viva, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        assertEquals(mapOf("packageName" to viva.packageName, "activity" to viva.className), js("resolveVivaIntent", uri))
        assertEquals(true, js("openVivaIntent", uri))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(uri, opened.dataString)
        // The opened activity must carry FLAG_ACTIVITY_NO_ANIMATION.
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NO_ANIMATION != 0)
        assertEquals(true, js("startPackage", viva.packageName))
        // startPackage launches the activity that was registered with the launcher filter.
        assertEquals(viva, shadowOf(app).nextStartedActivity.component)
    }
}
