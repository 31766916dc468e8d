/*
 * Takes the kiosk's hold off the device and then removes the app, in three calls made in turn.
 * facts() reads how the app holds the device. prepare() acts on those facts through
 * UninstallCore's step list. start() then asks PackageInstaller, or the system uninstall prompt,
 * to remove the package. ownerAtCall is shared between request() and onStatus(), which runs later
 * when the status broadcast arrives. Every stage reaches the single registered listener as a map
 * posted to the main thread, and any outcome that is not an uninstall ends the window through
 * Kiosk.endUninstall.
 */
package app.bratavik.kiosk

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import android.util.Log
import android.widget.Toast

// Uninstalling the kiosk app itself. prepare() takes the policies off in the
// order UninstallCore.steps() gives, then start() waits for a plain device
// admin to go away and hands the uninstall to PackageInstaller; its status
// comes back through UninstallStatusReceiver into onStatus().
object Uninstall {
    private const val TAG = "YeyaUninstall"
    /**
     * The same code and the same receiver intent with FLAG_UPDATE_CURRENT make repeated requests
     * reuse one PendingIntent, with its extras updated.
     */
    private const val REQUEST_CODE = 22869

    /**
     * Both the admin poll in start() and the listener callbacks run on this main-thread handler.
     */
    internal val main = Handler(Looper.getMainLooper())

    // Whether this app was device owner when the uninstall was requested.
    @Volatile
    private var ownerAtCall = false

    // While the web side watches the stages, it reports the outcome itself.
    @Volatile
    var jsWatching = false

    /**
     * Only one listener is kept; a new listen() replaces the old one, and emit() drops stages
     * while none is set.
     */
    private var listener: ((Map<String, Any>) -> Unit)? = null

    fun listen(fn: (Map<String, Any>) -> Unit) {
        listener = fn
    }

    fun unlisten() {
        listener = null
    }

    /**
     * The listener is read when emit runs, so a stage posted just before unlisten() is still
     * delivered. The extra map is added after "stage", so emit("failed", mapOf("reason" to
     * "status_3")) gives {stage=failed, reason=status_3}.
     */
    private fun emit(stage: String, extra: Map<String, Any> = emptyMap()) {
        val fn = listener ?: return
        main.post { fn(mapOf("stage" to stage) + extra) }
    }

    private fun dpm(context: Context): DevicePolicyManager? =
        context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager

    private fun admin(context: Context): ComponentName =
        ComponentName(context, YeyaDeviceAdminReceiver::class.java)

    /**
     * Any exception counts as not active, which lets the poll in start() stop waiting.
     */
    private fun adminActive(context: Context): Boolean = try {
        dpm(context)?.isAdminActive(admin(context)) == true
    } catch (t: Throwable) {
        false
    }

    /**
     * Each query that throws or has no service reads as false. activeAdmin is set to true whenever
     * the app is device owner, without asking isAdminActive.
     */
    fun facts(context: Context): UninstallCore.Facts {
        val um = context.getSystemService(Context.USER_SERVICE) as? UserManager
        val restricted = if (um != null) {
            try {
                um.hasUserRestriction(UserManager.DISALLOW_UNINSTALL_APPS)
            } catch (t: Throwable) {
                false
            }
        } else {
            false
        }
        val blocked = try {
            dpm(context)?.isUninstallBlocked(null, context.packageName) == true
        } catch (t: Throwable) {
            false
        }
        val owner = LockTask.isDeviceOwner(context)
        return UninstallCore.Facts(
            deviceOwner = owner,
            activeAdmin = owner || adminActive(context),
            lockTask = LockTask.state(context) != ActivityManager.LOCK_TASK_MODE_NONE,
            restricted = restricted,
            uninstallBlocked = blocked,
        )
    }

    private fun permissionDeclared(context: Context): Boolean = try {
        val pm = context.packageManager
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong()),
            )
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        }
        info.requestedPermissions?.contains(Manifest.permission.REQUEST_DELETE_PACKAGES) == true
    } catch (t: Throwable) {
        false
    }

    /**
     * Reports what the web side can check before prepare(). permissionDeclared appears only here
     * and is not used to pick any step.
     */
    fun capability(context: Context): Map<String, Any> {
        val facts = facts(context)
        return mapOf(
            "deviceOwner" to facts.deviceOwner,
            "activeAdmin" to facts.activeAdmin,
            "lockTask" to facts.lockTask,
            "restricted" to facts.restricted,
            "uninstallBlocked" to facts.uninstallBlocked,
            "permissionDeclared" to permissionDeclared(context),
            "sdkInt" to Build.VERSION.SDK_INT,
        )
    }

    /**
     * When precheck refuses, it returns before touching any policy. A step that fails is logged
     * and the loop goes on, except clear_device_owner, which restores the lock and returns
     * "owner".
     */
    fun prepare(context: Context, activity: Activity?): Map<String, Any> {
        val facts = facts(context)
        val refused = UninstallCore.precheck(facts)
        if (refused != null) {
            Log.w(TAG, "a device policy forbids removing this app: nothing changed")
            return mapOf("ok" to false, "reason" to refused)
        }
        val dpm = dpm(context)
        val admin = admin(context)
        val pkg = context.packageName
        val done = mutableListOf<String>()
        var ownerCleared = false
        for (step in UninstallCore.steps(facts)) {
            when (step) {
                "stop_lock_task" -> {
                    // Only a device owner can change the lock-task allow-list. The activity still
                    // leaves lock task when the app is just pinned.
                    if (facts.deviceOwner && dpm != null) {
                        try {
                            dpm.setLockTaskPackages(admin, arrayOf())
                        } catch (t: Throwable) {
                            Log.w(TAG, "lock-task allow-list not cleared (${t.javaClass.simpleName})")
                        }
                    }
                    if (activity != null) LockTask.exit(activity)
                }
                "clear_home" -> if (dpm != null) {
                    try {
                        dpm.clearPackagePersistentPreferredActivities(admin, pkg)
                    } catch (t: Throwable) {
                        Log.w(TAG, "persistent preferred home not cleared (${t.javaClass.simpleName})")
                    }
                }
                "pull_back_off" -> Kiosk.beginUninstall(UninstallCore.WINDOW_MS)
                "clear_device_owner" -> try {
                    @Suppress("DEPRECATION")
                    dpm!!.clearDeviceOwnerApp(pkg)
                    Log.i(TAG, "gave up the device owner")
                    ownerCleared = true
                } catch (t: Throwable) {
                    Log.w(TAG, "the device owner was not given up (${t.javaClass.simpleName}): the lock comes back")
                    restore(activity)
                    return mapOf("ok" to false, "reason" to "owner")
                }
                "remove_admin" -> if (dpm != null) {
                    try {
                        dpm.removeActiveAdmin(admin)
                    } catch (t: Throwable) {
                        Log.w(TAG, "device admin not removed (${t.javaClass.simpleName})")
                    }
                }
            }
            // A step is recorded only after its branch completes without returning, so the
            // reported steps list what was done.
            done += step
        }
        return mapOf(
            "ok" to true,
            "deviceOwner" to facts.deviceOwner,
            "ownerCleared" to ownerCleared,
            "steps" to done,
        )
    }

    /**
     * done is called once, with "admin" when the admin outlives the poll, or with request()'s
     * "started" or "failed".
     */
    fun start(context: Context, done: (String) -> Unit) {
        val app = context.applicationContext
        var polls = 0
        // A plain device admin goes away asynchronously: poll until it has,
        // for at most UninstallCore.adminPolls() ticks.
        val tick = object : Runnable {
            override fun run() {
                // A device owner never waits here; only a plain admin that is still active does.
                val waiting = !LockTask.isDeviceOwner(app) && adminActive(app)
                // adminPolls() is 5000 / 200 = 25, so polls 0 to 24 each repost after 200 ms. The
                // 26th run falls through, which is about 5 s in all.
                if (waiting && polls++ < UninstallCore.adminPolls()) {
                    main.postDelayed(this, UninstallCore.ADMIN_POLL_MS)
                    return
                }
                if (waiting) {
                    Log.w(TAG, "the device admin is still active: not asking Android")
                    done("admin")
                    return
                }
                done(request(app))
            }
        }
        main.post(tick)
    }

    private fun request(context: Context): String {
        // Recorded before the call so that onStatus() can report a blocked status as "owner" when
        // the app was device owner.
        ownerAtCall = LockTask.isDeviceOwner(context)
        return try {
            val intent = Intent(context, UninstallStatusReceiver::class.java).setPackage(context.packageName)
            // PackageInstaller fills the status extras in, so the intent has to be mutable.
            val flags = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0) or
                PendingIntent.FLAG_UPDATE_CURRENT
            context.packageManager.packageInstaller.uninstall(
                context.packageName,
                PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags).intentSender,
            )
            Log.i(TAG, "uninstall handed to Android (owner=$ownerAtCall)")
            "started"
        } catch (t: Throwable) {
            Log.w(TAG, "PackageInstaller.uninstall refused (${t.javaClass.simpleName}): Android's uninstall prompt instead")
            // The fallback prompt needs a foreground activity; with none, the request just fails.
            val activity = Kiosk.currentActivity() ?: return "failed"
            val prompt = Intent(Intent.ACTION_DELETE, Uri.parse("package:${context.packageName}"))
            if (Kiosk.openUninstaller(activity, prompt) == "opened") {
                // No status broadcast follows this prompt, so the confirm stage is emitted here.
                emit("confirm")
                "started"
            } else {
                "failed"
            }
        }
    }

    internal fun onStatus(context: Context, intent: Intent) {
        // A status broadcast without EXTRA_STATUS defaults to STATUS_FAILURE and ends as "failed".
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, UninstallCore.STATUS_FAILURE)
        val out = UninstallCore.outcome(status, ownerAtCall)
        if (out == "confirm") {
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            val activity = Kiosk.currentActivity()
            val opened = if (confirm != null && activity != null) {
                Kiosk.openUninstaller(activity, confirm)
            } else {
                "failed"
            }
            if (opened == "opened") {
                emit("confirm")
                return
            }
            // The reason records why the prompt did not open, for example "confirm_failed" when no
            // activity or intent was there.
            finish(context, "failed", "confirm_$opened")
            return
        }
        // Success leaves the window open and does not call endUninstall.
        if (out == "uninstalled") {
            Log.i(TAG, "uninstalled")
            emit("uninstalled")
            return
        }
        // For example, status 3 becomes "cancelled" with reason "status_3", and status 2 while
        // owner becomes "owner".
        finish(context, out, "status_$status")
    }

    /**
     * Ends the uninstall window on the current activity. It shows a toast only when the web side
     * is not watching, and then emits the outcome with its reason.
     */
    private fun finish(context: Context, out: String, reason: String) {
        Log.w(TAG, "not uninstalled: $out ($reason)")
        Kiosk.endUninstall(Kiosk.currentActivity(), out)
        if (!jsWatching) {
            try {
                Toast.makeText(
                    context.applicationContext,
                    "${LockTask.appLabel(context)} was not uninstalled",
                    Toast.LENGTH_LONG,
                ).show()
            } catch (t: Throwable) {
                // the toast is only a courtesy
            }
        }
        emit(out, mapOf("reason" to reason))
    }

    /**
     * Used when giving up the device owner fails. It ends the window with the outcome "restore".
     */
    fun restore(activity: Activity?) {
        Kiosk.endUninstall(activity, "restore")
    }
}
