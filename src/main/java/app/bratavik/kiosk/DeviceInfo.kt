package app.bratavik.kiosk

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build

/**
 * Read-only device facts: the installed version of a package, a battery
 * reading and the hardware identity - all local state, no server involved.
 */
internal object DeviceInfo {

    /** versionName + versionCode of [pkg], or null if it is not installed. */
    fun packageVersion(context: Context, pkg: String): Map<String, Any?>? {
        return try {
            // The PackageInfoFlags overload exists only from API 33.
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(pkg, 0)
            }
            // longVersionCode exists from API 28 and also carries versionCodeMajor in its high
            // bits.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
            }
            mapOf(
                "packageName" to pkg,
                "versionName" to info.versionName,
                "versionCode" to code.toDouble(),
            )
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
    }

    /** Battery fraction (0..1) and charging state, or nulls if unavailable. */
    fun battery(context: Context): Map<String, Any?> {
        // A null receiver reads the sticky battery broadcast. The result is null when none is
        // available.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // FULL counts as charging.
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        return mapOf(
            "level" to (if (level >= 0 && scale > 0) level.toDouble() / scale.toDouble() else null),
            "charging" to (if (status >= 0) charging else null),
        )
    }

    /** Hardware identity: brand, model and the Android version. */
    fun hardware(): Map<String, Any?> = mapOf(
        "brand" to Build.BRAND,
        "model" to Build.MODEL,
        "androidVersion" to Build.VERSION.RELEASE,
        "sdkInt" to Build.VERSION.SDK_INT,
    )
}
