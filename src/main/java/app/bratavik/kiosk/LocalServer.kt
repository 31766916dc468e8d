package app.bratavik.kiosk

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Base64
import android.util.Log
import java.net.BindException
import java.net.Inet4Address
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicReference

/**
 * The till's local HTTPS server on [PORT].
 *
 * Certificates are served per host name (SNI, `LocalCert.SniKeyManager`): the
 * pairing certificate by default, and the shop-network certificate for its
 * host name once one is installed.
 */
object LocalServer {
    private const val TAG = "YeyaLocalServer"
    private const val PREFS = "yeya_local"

    const val PORT = 9565

    /**
     * One to 64 ASCII letters, digits or hyphens; an empty id fails, and start then reports
     * "bad_options".
     */
    private val ID = Regex("^[A-Za-z0-9-]{1,64}$")
    /**
     * An http or https URL with a host and an optional path, and no query, fragment or whitespace.
     */
    private val BASE = Regex("^https?://[^\\s/?#]+(/[^\\s?#]*)?$")

    // One listener at a time is told about till requests.
    private val listener = AtomicReference<Pair<Any, (String) -> Unit>?>(null)
    /**
     * The latest caller replaces any earlier listener.
     */
    fun listen(owner: Any, fn: (String) -> Unit) { listener.set(owner to fn) }
    /**
     * Only the owner that registered can clear it; compareAndSet keeps a listener set in between
     * from being dropped.
     */
    fun unlisten(owner: Any) { listener.get()?.let { if (it.first === owner) listener.compareAndSet(it, null) } }
    internal fun emit(requestId: String) {
        // A throwing JS listener must not cost the till its server.
        try { listener.get()?.second?.invoke(requestId) }
        catch (e: Throwable) { Log.w(TAG, "could not tell JS about a till request (${e.javaClass.simpleName})") }
    }

    @Volatile private var server: LocalHttpServer? = null
    @Volatile private var identity: LocalIdentity? = null
    @Volatile private var reason: String? = null
    @Volatile private var certSha256: String? = null
    @Volatile private var keys: LocalCert.SniKeyManager? = null
    @Volatile private var keySource: String? = null
    // Set when the shop-network certificate could not be served by name.
    @Volatile private var hostProblem: String? = null
    // Result of the last checkHost, valid only for the host it was checked for.
    @Volatile private var hostCheck: String? = null
    @Volatile private var hostCheckFor: String? = null
    @Volatile private var ip: String? = null
    private var serverDeviceId: String? = null
    // Serializes start/stop/csr/install: the keys, the server and its
    // registered host must never be swapped out from under each other.
    private val lock = Any()
    private var netCallback: ConnectivityManager.NetworkCallback? = null

    fun start(
        context: Context,
        apiBaseUrl: String,
        deviceId: String,
        label: String?,
        appVersion: String,
    ): Map<String, Any?> {
        val app = context.applicationContext
        return synchronized(lock) {
            // Bad options leave a running server as it is; the reason shows in status only while
            // nothing listens.
            if (!BASE.matches(apiBaseUrl) || !ID.matches(deviceId)) {
                reason = "bad_options"
                return status(app)
            }
            // The identity is refreshed on every start; the server itself is
            // only replaced when the device changes.
            identity = LocalIdentity(apiBaseUrl.trimEnd('/'), deviceId, label?.take(64), appVersion.take(32))

            // A new device id needs a new server, because the key is loaded per device.
            if (server == null || serverDeviceId != deviceId) {
                server?.stop()
                server = null
                serverDeviceId = null
                keySource = null
                val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // Prefer the Keystore key; if it cannot serve TLS here, fall
                // back to the stored key file and remember that choice.
                var source = prefs.getString("tls", null) ?: "keystore"
                // Only a TLS failure of the Keystore key retries with the file key; "port_in_use"
                // would fail the same way with either key.
                var next = launch(app, deviceId, source)
                if (next == null && source == "keystore" &&
                    reason?.startsWith("tls") == true) {
                    Log.w(TAG, "the Keystore key could not serve TLS here: using the stored key")
                    source = "file"
                    next = launch(app, deviceId, source)
                    // The file choice is saved only once it worked, so later starts go straight to
                    // the file key.
                    if (next != null) prefs.edit().putString("tls", source).apply()
                }
                if (next != null) {
                    server = next
                    serverDeviceId = deviceId
                    reason = null
                    watchNetwork(app)
                    Log.i(TAG, "local server on, port $PORT ($source key)")
                }
            } else {
                // Already running: this only re-registers the network callback if stop removed it.
                watchNetwork(app)
            }
            status(app)
        }
    }

    // A server is kept only after a TLS self-test against its own port succeeds.
    private fun launch(app: Context, deviceId: String, source: String): LocalHttpServer? {
        // This local shadows the field; the provider below reads this.identity, so requests see
        // the identity set by the latest start.
        val identity = try {
            LocalTls.load(app, deviceId, source)
        } catch (t: Throwable) {
            Log.w(TAG, "no TLS key ($source): ${t.javaClass.simpleName}")
            reason = "tls_unavailable"
            return null
        }
        val next = LocalHttpServer(
            identity.sslContext, PORT, { this.identity }, { emit(it) }, { Log.i(TAG, it) },
            // Cancels from the host go to the sale watch.
            onTillCancel = { SaleWatch.localCancel(it) },
        )
        try {
            next.start()
        } catch (e: BindException) {
            reason = "port_in_use"
            return null
        } catch (t: Throwable) {
            Log.w(TAG, "could not listen: ${t.javaClass.simpleName}")
            reason = "tls_unavailable"
            return null
        }
        // The handshake must present exactly this certificate, or the server is stopped and not
        // kept.
        if (!LocalHttpServer.selfTest(PORT, identity.certSha256)) {
            next.stop()
            reason = "tls_handshake_failed"
            return null
        }
        // Set only after the self-test passes, so status never reports a key the server is not
        // serving.
        certSha256 = identity.certSha256
        keySource = identity.source
        keys = identity.keys
        hostProblem = null

        // Serve a stored shop-network certificate for the same key, if it
        // still proves itself.
        val stored = LocalTls.loadHost(app, deviceId, identity.source)
        // A stored certificate that fails its check only sets hostProblem; the server is still
        // kept.
        if (stored != null) serveHost(identity.keys, stored)
        return next
    }

    private fun serveHost(k: LocalCert.SniKeyManager, h: LocalCert.HostIdentity): Boolean {
        // The previous host certificate is put back on failure, so a working one is never replaced
        // by one that cannot be picked by name.
        val previous = k.host()
        k.setHost(h)
        if (LocalHttpServer.selfTest(PORT, h.certSha256, sni = h.host)) {
            hostProblem = null
            return true
        }
        k.setHost(previous)
        hostProblem = "sni"
        Log.w(TAG, "the shop-network certificate was not picked by name here: not served")
        return false
    }

    // A CSR (Base64) for the shop-network host name, made with the running
    // server's key source.
    fun hostCsr(context: Context, host: String): Map<String, Any?> {
        val app = context.applicationContext
        return synchronized(lock) {
            if (!LocalCert.HOST.matches(host)) return mapOf("ok" to false, "reason" to "bad_host")
            val source = keySource ?: return mapOf("ok" to false, "reason" to "not_running")
            try {
                mapOf("ok" to true, "csr" to Base64.encodeToString(LocalTls.hostCsr(app, host, source), Base64.NO_WRAP))
            } catch (t: Exception) {
                Log.w(TAG, "no shop-network key (${t.javaClass.simpleName})")
                mapOf("ok" to false, "reason" to "key_unavailable")
            }
        }
    }

    // Persist the signed certificate chain, then serve it by name.
    fun installHost(context: Context, host: String, pem: String): Map<String, Any?> {
        val app = context.applicationContext
        return synchronized(lock) {
            val k = keys
            val source = keySource
            val deviceId = identity?.deviceId
            if (k == null || source == null || deviceId == null || server?.listening != true) {
                return mapOf("ok" to false, "reason" to "not_running")
            }
            // Limits the PEM text to 32,768 characters.
            if (!LocalCert.HOST.matches(host) || pem.length > 32_768) {
                return mapOf("ok" to false, "reason" to "bad_input")
            }
            // A null identity carries its own reason; a thrown exception becomes
            // "key_unavailable".
            val (hostIdentity, failReason) = try {
                LocalTls.installHostChain(app, deviceId, host, pem, source)
            } catch (e: Exception) { null to "key_unavailable" }
            if (hostIdentity == null) return mapOf("ok" to false, "reason" to failReason)
            if (!serveHost(k, hostIdentity)) return mapOf("ok" to false, "reason" to "sni")
            // A result for the previous host name must not steer the next
            // install's checks.
            hostCheck = null
            Log.i(TAG, "shop-network certificate installed")
            mapOf("ok" to true, "certSha256" to hostIdentity.certSha256, "notAfter" to iso(hostIdentity.notAfter))
        }
    }

    // Checks whether the host name resolves to this till's LAN address.
    // `dnsIp` is the address the caller resolved for the host; `control` is a
    // name expected to resolve, used to tell a resolver that withholds the
    // host name from one that cannot be reached.
    fun checkHost(context: Context, host: String, dnsIp: String?, control: String?): String {
        // No lookup is made unless the name is valid, a LAN address is known and the caller's
        // dnsIp equals it; otherwise the result is "pending".
        val ip = lanIpv4(context.applicationContext)
        val result = if (!LocalCert.HOST.matches(host) || ip == null || dnsIp != ip) {
            "pending"
        } else {
            val answers = try {
                InetAddress.getAllByName(host).filterIsInstance<Inet4Address>().mapNotNull { it.hostAddress }
            } catch (e: Exception) { emptyList() }
            when {
                ip in answers -> "ok"
                answers.isNotEmpty() -> "stale"
                // Without a control name there is no way to tell a withholding resolver from an
                // unreachable one, so "blocked" is assumed.
                control.isNullOrEmpty() -> "blocked"
                // The control name resolves while the host name does not.
                (try { InetAddress.getAllByName(control).isNotEmpty() } catch (e: Exception) { false }) -> "blocked"
                else -> "pending"
            }
        }
        // Not under lock; tagging the result with its host keeps status from showing it for
        // another name.
        hostCheck = result
        hostCheckFor = host
        return result
    }

    private fun iso(d: Date): String {
        // A new formatter per call, since SimpleDateFormat is not thread-safe.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(d)
    }

    fun requestChanged(requestId: String) { server?.requestChanged(requestId) }

    fun stop(context: Context): Map<String, Any?> {
        val app = context.applicationContext
        return synchronized(lock) {
            server?.let { it.stop(); Log.i(TAG, "local server off") }
            server = null
            serverDeviceId = null
            identity = null
            reason = null
            keys = null
            keySource = null
            hostProblem = null
            hostCheck = null
            unwatchNetwork(app)
            status(app)
        }
    }

    fun status(context: Context): Map<String, Any?> {
        // Only a listening server counts as running, not merely a non-null one.
        val running = server?.listening == true
        // The address is re-read on every status call while running.
        if (running) ip = lanIpv4(context.applicationContext)
        val host = if (running) keys?.host() else null
        return mapOf(
            "running" to running,
            "ip" to if (running) ip else null,
            "port" to PORT,
            "certSha256" to if (running) certSha256 else null,
            "keySource" to if (running) keySource else null,
            "reason" to if (running) null else reason,
            "host" to host?.host,
            "hostCertSha256" to host?.certSha256,
            "hostNotAfter" to host?.notAfter?.let { iso(it) },
            // Valid only for the host it was checked for.
            "hostCheck" to if (host != null && hostCheckFor == host.host) hostCheck else null,
            "hostProblem" to if (running) hostProblem else null,
        )
    }

    // Every network callback event re-reads the LAN address so status()
    // stays current.
    private fun watchNetwork(context: Context) {
        // At most one callback is registered at a time.
        if (netCallback != null) return
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Callbacks run off the caller's thread; ip is @Volatile so status sees the latest
            // value.
            private fun refresh() { ip = lanIpv4(context) }
            override fun onAvailable(network: Network) = refresh()
            override fun onLost(network: Network) = refresh()
            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) = refresh()
        }
        try {
            cm.registerDefaultNetworkCallback(callback)
            netCallback = callback
        } catch (t: Throwable) {
            Log.w(TAG, "could not watch the network (${t.javaClass.simpleName})")
        }
        // Read once here, even when registration failed.
        ip = lanIpv4(context)
    }

    private fun unwatchNetwork(context: Context) {
        netCallback?.let { cb ->
            netCallback = null
            try {
                context.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb)
            } catch (_: Throwable) {}
        }
    }

    // The first non-loopback, non-link-local IPv4 address on a Wi-Fi or
    // Ethernet network, trying the active network first.
    fun lanIpv4(app: Context): String? {
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return null
        try {
            // Active network first; distinct drops its second entry from allNetworks.
            for (network in ((cm.activeNetwork?.let { listOf(it) } ?: emptyList()) + cm.allNetworks.toList()).distinct()) {
                val caps = cm.getNetworkCapabilities(network) ?: continue
                if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                    !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) continue
                val props = cm.getLinkProperties(network) ?: continue
                val ip = props.linkAddresses
                    .map { it.address }
                    .firstOrNull { it is Inet4Address && !it.isLoopbackAddress && !it.isLinkLocalAddress }
                if (ip != null) return ip.hostAddress
            }
        } catch (_: Throwable) {}
        return null
    }

}
