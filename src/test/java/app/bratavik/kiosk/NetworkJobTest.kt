/*
 * Drives the network bridge through Robolectric's ConnectivityManager shadow and checks what JS
 * receives. The first test fakes capabilities and link properties on the active network and reads
 * them back twice through getNetworkInfo, so a change of transport shows on a plain read. The
 * second collects onNetworkChange events after a first read, then takes the default network down,
 * and expects exactly one event with the disconnected shape.
 */
package app.bratavik.kiosk

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import app.bratavik.js
import app.bratavik.launch
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** JS reads the network, and hears of every change of it. */
@RunWith(RobolectricTestRunner::class)
class NetworkJobTest {
    /**
     * A getter rather than a stored value, so each access asks the application of the running test
     * for its ConnectivityManager.
     */
    private val cm get() = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!

    @Test fun readsTheDefaultNetwork() {
        launch()
        val net = cm.activeNetwork!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(cm).setNetworkCapabilities(net, wifi)
        shadowOf(cm).setLinkProperties(net, LinkProperties().apply {
            addLinkAddress(LinkAddress(InetAddress.getByName("192.168.8.20"), 24))
        })
        // VALIDATED maps to validated true and NOT_METERED to metered false, and the ip is the
        // address of the single link address set above.
        assertEquals(
            mapOf("connected" to true, "transport" to "wifi", "validated" to true, "metered" to false, "ip" to "192.168.8.20"),
            js("getNetworkInfo"),
        )
        val cell = ShadowNetworkCapabilities.newInstance()
        shadowOf(cell).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(net, cell)
        // A bare cellular capability set has no NOT_METERED flag, so metered turns true and
        // validated false. The expected ip is null even though the link properties set above were
        // left as they were.
        assertEquals(
            mapOf("connected" to true, "transport" to "cellular", "validated" to false, "metered" to true, "ip" to null),
            js("getNetworkInfo"),
        )
    }

    @Test fun aNetworkChangeSendsOnNetworkChange() {
        launch()
        // getNetworkInfo runs before events are collected, so anything it sends cannot land in the
        // list below.
        js("getNetworkInfo")
        val changes = events("onNetworkChange")
        // The default network goes away: Robolectric calls the default-network callback.
        shadowOf(cm).setDefaultNetworkActive(false)
        // Idling the main looper delivers the callback the shadow posted; without it the list
        // stays empty.
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one event is expected, with transport "none" and every flag false.
        assertEquals(
            listOf(mapOf("connected" to false, "transport" to "none", "validated" to false, "metered" to false, "ip" to null)),
            changes,
        )
    }
}
