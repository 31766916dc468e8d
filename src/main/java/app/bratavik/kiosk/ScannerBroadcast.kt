/*
 * Lets JS receive barcode scans that other apps broadcast: start registers one exported receiver
 * for the chosen actions, scans passes each matching broadcast's string extras to the single
 * listener, stop unregisters it, and diagnose reports packages and the current registration. start
 * always calls stop first, so there is at most one registration, and registeredOn and actions
 * describe it. start, stop and diagnose are synchronized on the object, while the receiver reads
 * the listener through an AtomicReference without the lock.
 */
package app.bratavik.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import java.util.concurrent.atomic.AtomicReference

/**
 * Barcode scanner apps that broadcast each scan: one receiver for the actions JS names, each
 * scan passed on as the onBarcodeScan event.
 */
object ScannerBroadcast {
    private const val TAG = "YeyaScanner"

    // One listener at a time is told about scans.
    private val listener = AtomicReference<Pair<Any, (Map<String, Any?>) -> Unit>?>(null)

    /** The latest caller replaces any earlier listener. */
    fun listen(owner: Any, fn: (Map<String, Any?>) -> Unit) { listener.set(owner to fn) }

    /** Only the owner that registered can clear it. */
    fun unlisten(owner: Any) { listener.get()?.let { if (it.first === owner) listener.compareAndSet(it, null) } }

    // The context the receiver is registered with (the one to unregister it from); null while
    // nothing is registered.
    private var registeredOn: Context? = null
    /**
     * The actions currently registered; diagnose reports them and stop resets them to empty.
     */
    private var actions: List<String> = emptyList()

    private val scans = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Without a listener a scan is dropped before its extras are read.
            val fn = listener.get()?.second ?: return
            // Scanner apps put the code under keys of their own: every string extra goes along.
            val extras = try {
                val bundle = intent.extras
                // Non-string extras are left out; for example, extras {data="123", length=3 as an
                // Int} give {data="123"}.
                bundle?.keySet()?.mapNotNull { key ->
                    @Suppress("DEPRECATION")
                    (bundle.get(key) as? String)?.let { key to it }
                }?.toMap() ?: emptyMap()
            } catch (t: Throwable) {
                // The receiver is exported: a broadcast whose extras cannot be read is dropped.
                Log.w(TAG, "unreadable scan extras (${t.javaClass.simpleName})")
                return
            }
            // The event carries the action so JS can tell which scanner sent the scan.
            try { fn(mapOf("action" to intent.action, "extras" to extras)) }
            catch (t: Throwable) { Log.w(TAG, "could not tell JS about a scan (${t.javaClass.simpleName})") }
        }
    }

    /**
     * Registers the receiver for [actions], replacing one already registered. The result tells
     * what is registered and which of [packages] are installed.
     */
    @Synchronized
    fun start(context: Context, packages: List<String>, actions: List<String>): Map<String, Any?> {
        val app = context.applicationContext
        // Stopping first means new actions replace the old filter, and a call with no usable
        // actions leaves nothing registered.
        stop(app)
        // Blank actions are dropped and duplicates merged, so ["a", "", "a", "b"] becomes ["a",
        // "b"].
        val wanted = actions.filter { it.isNotBlank() }.distinct()
        // The installed packages go into every result, the failure results included, so JS can
        // tell a missing scanner app from a bad action list.
        val installed = packages.filter { installed(app, it) }
        if (wanted.isEmpty()) {
            return mapOf("registered" to false, "reason" to "no_actions", "actions" to wanted, "installed" to installed)
        }
        val filter = IntentFilter().apply { wanted.forEach { addAction(it) } }
        try {
            // Exported: the scanners are other apps. The flag exists from API 33.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) app.registerReceiver(scans, filter, Context.RECEIVER_EXPORTED)
            else app.registerReceiver(scans, filter)
        } catch (t: Throwable) {
            Log.w(TAG, "could not listen for scans (${t.javaClass.simpleName})")
            return mapOf("registered" to false, "reason" to "register_failed", "actions" to wanted, "installed" to installed)
        }
        // State is recorded only after registration succeeded, so a failed register leaves
        // diagnose reporting registered false.
        registeredOn = app
        this.actions = wanted
        Log.i(TAG, "listening for scans: ${wanted.joinToString()}")
        return mapOf("registered" to true, "actions" to wanted, "installed" to installed)
    }

    /** Unregisters the receiver; true when one was registered. */
    @Synchronized
    fun stop(context: Context): Boolean {
        val on = registeredOn ?: return false
        // State is cleared before unregistering, so even if unregisterReceiver throws, the object
        // counts as stopped and the result is still true.
        registeredOn = null
        actions = emptyList()
        try {
            on.unregisterReceiver(scans)
            Log.i(TAG, "no longer listening for scans")
        } catch (t: Throwable) {
            Log.w(TAG, "could not stop listening for scans (${t.javaClass.simpleName})")
        }
        return true
    }

    /** Per package whether it is installed and its version, and what the receiver listens for. */
    @Synchronized
    fun diagnose(context: Context, packages: List<String>): Map<String, Any?> {
        val app = context.applicationContext
        return mapOf(
            "packages" to packages.map { pkg ->
                val version = version(app, pkg)
                mapOf(
                    "packageName" to pkg,
                    "installed" to (version != null),
                    "versionName" to version?.get("versionName"),
                    "versionCode" to version?.get("versionCode"),
                )
            },
            "registered" to (registeredOn != null),
            "actions" to actions,
        )
    }

    private fun installed(app: Context, pkg: String) = version(app, pkg) != null

    /**
     * Any failure looking up a package counts as not installed.
     */
    private fun version(app: Context, pkg: String): Map<String, Any?>? = try {
        DeviceInfo.packageVersion(app, pkg)
    } catch (t: Throwable) {
        Log.w(TAG, "could not look up $pkg (${t.javaClass.simpleName})")
        null
    }
}
