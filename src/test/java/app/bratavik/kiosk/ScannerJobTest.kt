/*
 * Checks the barcode broadcast bridge. JS registers for a list of actions and scanner packages,
 * broadcasts go through the application, and the main looper is idled so that matching scans reach
 * JS as onBarcodeScan events. Before each test only one of the two listed packages is installed
 * through the shadow package manager. After each test the receiver is stopped so no registration
 * carries over.
 */
package app.bratavik.kiosk

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import app.bratavik.js
import app.bratavik.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Scans that a scanner app broadcasts reach JS as onBarcodeScan. */
@RunWith(RobolectricTestRunner::class)
class ScannerJobTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val scanner = "com.scanner.wedge"
    private val packages = listOf(scanner, "com.other.scanner")

    /**
     * Sends both extras, then idles the main looper so the receiver has run before the caller
     * asserts anything.
     */
    private fun scan(action: String, code: String) {
        app.sendBroadcast(Intent(action).putExtra("barcode_string", code).putExtra("length", code.length))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Before fun start() {
        launch()
        // Only this package is installed, so "installed" lists it alone and diagnose reports the
        // other one as absent.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = scanner; versionName = "4.2"; longVersionCode = 42 })
    }

    /**
     * This also runs after tests that registered nothing, where stop simply returns false.
     */
    @After fun stop() { js("stopScanBroadcast") }

    @Test fun aScanArrivesWithItsExtrasUntilStopped() {
        assertEquals(
            mapOf("registered" to true, "actions" to listOf("com.scanner.SCAN", "com.scanner.ALT"), "installed" to listOf(scanner)),
            js("startScanBroadcast", packages, listOf("com.scanner.SCAN", "com.scanner.ALT")),
        )
        val scans = events("onBarcodeScan")
        scan("com.scanner.ALT", "4006381333931")
        scan("com.scanner.OTHER", "1")
        // The action that was not registered is ignored. Only barcode_string is passed on as an
        // extra, even though length was sent too.
        assertEquals(listOf(mapOf("action" to "com.scanner.ALT", "extras" to mapOf("barcode_string" to "4006381333931"))), scans)

        // Stop returns true while a receiver is registered and false once none is left; a scan
        // sent in between is not delivered.
        assertEquals(true, js("stopScanBroadcast"))
        scan("com.scanner.ALT", "2")
        assertEquals(1, scans.size)
        assertEquals(false, js("stopScanBroadcast"))
    }

    @Test fun withNoActionsNothingIsRegistered() {
        // With an empty action list nothing is registered and the reason is reported, while the
        // installed packages are still listed.
        assertEquals(
            mapOf("registered" to false, "reason" to "no_actions", "actions" to listOf<String>(), "installed" to listOf(scanner)),
            js("startScanBroadcast", packages, listOf<String>()),
        )
        assertEquals(false, js("stopScanBroadcast"))
    }

    @Test fun diagnoseReportsPackagesAndTheReceiver() {
        js("startScanBroadcast", packages, listOf("com.scanner.SCAN"))
        // The version code comes back in the JS result as a Double, 42.0, and the fields of a
        // package that is not installed come back as null.
        assertEquals(
            mapOf(
                "packages" to listOf(
                    mapOf("packageName" to scanner, "installed" to true, "versionName" to "4.2", "versionCode" to 42.0),
                    mapOf("packageName" to "com.other.scanner", "installed" to false, "versionName" to null, "versionCode" to null),
                ),
                "registered" to true,
                "actions" to listOf("com.scanner.SCAN"),
            ),
            js("diagnoseScanBroadcast", packages),
        )
    }
}
