/*
 * Reports the default network to JS in two ways: read builds a map of connected, transport,
 * validated, metered and ip on demand, and watch registers a default-network callback whose every
 * event calls changed, which pushes a fresh read to the single listener. The listener slot is an
 * AtomicReference holding an owner and a function, so listen and unlisten need no lock. watch is
 * synchronized around the registration state.
 */
package app.bratavik.kiosk

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import java.util.concurrent.atomic.AtomicReference

/**
 * The till's network as JS sees it: a reading on demand, and the same reading pushed on every
 * change of the default network (the onNetworkChange event).
 */
object NetworkInfo {
    private const val TAG = "YeyaNetwork"

    // One listener at a time is told about changes.
    private val listener = AtomicReference<Pair<Any, (Map<String, Any?>) -> Unit>?>(null)

    /** The latest caller replaces any earlier listener. */
    fun listen(owner: Any, fn: (Map<String, Any?>) -> Unit) { listener.set(owner to fn) }

    /** Only the owner that registered can clear it. */
    fun unlisten(owner: Any) { listener.get()?.let { if (it.first === owner) listener.compareAndSet(it, null) } }

    // The manager the callback is registered with; null while nothing is armed.
    private var watched: ConnectivityManager? = null

    /** Arms the default-network callback once; later calls do nothing while it is armed. */
    @Synchronized
    fun watch(context: Context) {
        val app = context.applicationContext
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return
        // Comparing with the registered manager makes repeat calls do nothing; a failed
        // registration leaves watched null, so the next call tries again.
        if (watched === cm) return
        // Every callback reports through read rather than using the network passed in, so the
        // pushed map matches what read returns at that moment.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = changed(app)
            override fun onLost(network: Network) = changed(app)
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = changed(app)
            override fun onLinkPropertiesChanged(network: Network, props: LinkProperties) = changed(app)
        }
        try {
            cm.registerDefaultNetworkCallback(callback)
            watched = cm
        } catch (t: Throwable) {
            Log.w(TAG, "could not watch the network (${t.javaClass.simpleName})")
        }
    }

    private fun changed(app: Context) {
        // With no listener a change is dropped; nothing is queued for a later listener.
        val fn = listener.get()?.second ?: return
        // A throwing JS listener must not cost the watch its callback.
        try { fn(read(app)) }
        catch (t: Throwable) { Log.w(TAG, "could not tell JS about a network change (${t.javaClass.simpleName})") }
    }

    /** The reading of the default network; "none" and not connected when there is none. */
    fun read(context: Context): Map<String, Any?> {
        val app = context.applicationContext
        val caps = try {
            val cm = app.getSystemService(ConnectivityManager::class.java)
            cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        } catch (t: Throwable) {
            Log.w(TAG, "could not read the network (${t.javaClass.simpleName})")
            null
        }
        // The transports are checked in this order, so a network with both Wi-Fi and cellular
        // transports reports "wifi".
        val transport = when {
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
        // With no network, metered and validated are both false rather than unknown.
        return mapOf(
            "connected" to (caps != null),
            "transport" to transport,
            "validated" to (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true),
            "metered" to (caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)),
            "ip" to LocalServer.lanIpv4(app),
        )
    }
}
