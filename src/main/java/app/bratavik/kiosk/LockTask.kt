package app.bratavik.kiosk

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

/**
 * Android lock-task mode (app pinning) for Yeya and the Viva payment apps.
 *
 * As device owner Yeya sets the lock-task policy itself; otherwise it only
 * checks that the device manager already allows Yeya and Viva to lock.
 */
object LockTask {
    private const val TAG = "YeyaLockTask"
    const val VIVA_PACKAGE = "com.vivawallet.spoc.payapp"
    const val VIVA_DEMO_PACKAGE = "com.vivawallet.spoc.payapp.demo"

    /** Packages allowed in lock-task mode: this app and both Viva apps. */
    fun allowlist(context: Context): Array<String> = arrayOf(
        context.packageName,
        VIVA_PACKAGE,
        VIVA_DEMO_PACKAGE,
    )

    /** The label of this app, or "this app" if it cannot be loaded. */
    fun appLabel(context: Context): String = runCatching {
        context.applicationInfo.loadLabel(context.packageManager).toString()
    }.getOrDefault("this app")

    private fun dpm(context: Context) =
        context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager

    /** Whether this app is the device owner. */
    fun isDeviceOwner(context: Context): Boolean = runCatching {
        dpm(context)?.isDeviceOwnerApp(context.packageName) == true
    }.getOrDefault(false)

    /**
     * Checks this app by default. Any failure or a missing service gives false.
     */
    fun permitted(context: Context, pkg: String = context.packageName): Boolean =
        runCatching { dpm(context)?.isLockTaskPermitted(pkg) == true }.getOrDefault(false)

    private fun installed(context: Context, pkg: String): Boolean = runCatching {
        // API 33 needs the PackageInfoFlags overload. A missing package throws, which gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0L))
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(pkg, 0)
        }
        true
    }.getOrDefault(false)

    /** Whether at least one installed Viva package is allowed to lock.
     *  True when no Viva package is installed. */
    fun vivaPermitted(context: Context): Boolean {
        val installed = listOf(VIVA_PACKAGE, VIVA_DEMO_PACKAGE).filter { installed(context, it) }
        // No Viva package installed counts as permitted, so a device without Viva can still lock.
        return installed.isEmpty() || installed.any { permitted(context, it) }
    }

    /**
     * A missing service or a failure reads as not locked.
     */
    fun state(context: Context): Int = runCatching {
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.lockTaskModeState
    }.getOrNull() ?: ActivityManager.LOCK_TASK_MODE_NONE

    /** Starts lock-task mode.
     *  Returns null on success, or the reason the lock could not be set. */
    fun enter(activity: Activity): String? {
        // Already fully locked, so the policy is not set again. A pinned state is not LOCKED and
        // goes on to the lock below.
        if (state(activity) == ActivityManager.LOCK_TASK_MODE_LOCKED) return null
        if (isDeviceOwner(activity)) {
            runCatching {
                val dpm = dpm(activity)!!
                val admin = ComponentName(activity, YeyaDeviceAdminReceiver::class.java)
                // The allowlist is set before startLockTask below, so this app and the Viva apps
                // can run inside the locked task.
                dpm.setLockTaskPackages(admin, allowlist(activity))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Only the global-actions dialog is enabled. The other lock-task features are
                    // left off. The feature API exists only from API 28.
                    dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS)
                }
                // A failure here also returns an error below, so no lock is started without the
                // home pin.
                pinHome(activity, dpm, admin)
            }.onFailure {
                Log.w(TAG, "device-owner lock-task policy refused", it)
                // onFailure is inline, so this return leaves enter itself with the error.
                return "Android refused the lock policy (${it.javaClass.simpleName})."
            }
        } else {
            // Check what the device manager allows and stop before pinning
            // if it does not hold.
            if (!permitted(activity)) {
                return "No device manager allows ${appLabel(activity)} to lock this device."
            }
            if (!vivaPermitted(activity)) {
                return "The device manager allows ${appLabel(activity)}" +
                    " but not the Viva app, so card payments would be blocked."
            }
        }
        // Both the owner and non-owner paths end here. The bars are applied only after
        // startLockTask succeeds.
        return runCatching {
            activity.startLockTask()
            ImmersiveBars.apply(activity)
            null
        }.also { it.exceptionOrNull()?.let { e -> Log.w(TAG, "startLockTask refused", e) } }
            .getOrElse { "Android refused the lock (${it.javaClass.simpleName})." }
    }

    /** Make this app's launcher activity the persistent preferred home activity. */
    private fun pinHome(context: Context, dpm: DevicePolicyManager, admin: ComponentName) {
        // Without a launcher activity no home is pinned, and the lock still proceeds.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: return
        val component = launch.component ?: return
        val filter = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        dpm.addPersistentPreferredActivity(admin, filter, component)
    }

    /** Clears the preferred home and the lock-task allowlist; the
     *  device-owner grant itself stays. */
    fun releaseOwnerPolicy(context: Context) {
        if (!isDeviceOwner(context)) return
        runCatching {
            val dpm = dpm(context)!!
            val admin = ComponentName(context, YeyaDeviceAdminReceiver::class.java)
            // Only the preferred activities of this package are cleared.
            dpm.clearPackagePersistentPreferredActivities(admin, context.packageName)
            dpm.setLockTaskPackages(admin, emptyArray<String>())
        }.onFailure { Log.w(TAG, "device-owner policy not cleared", it) }
    }

    /** Leaves lock-task mode. */
    fun exit(activity: Activity) {
        // Both LOCKED and PINNED states are stopped.
        if (state(activity) == ActivityManager.LOCK_TASK_MODE_NONE) return
        runCatching { activity.stopLockTask() }
            .onFailure { Log.w(TAG, "stopLockTask refused", it) }
        // The bars are applied again even when stopLockTask failed.
        ImmersiveBars.apply(activity)
    }
}
