package app.bratavik.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.UserManager
import android.util.Log

/**
 * Starts Yeya when the device boots: through the home intent where Yeya is the
 * home app, otherwise through its own launch intent. A released device is left
 * alone.
 *
 * Handles both the normal BOOT_COMPLETED and the early LOCKED_BOOT_COMPLETED.
 * The early event only starts Yeya when the user is already unlocked; otherwise
 * the launch waits for BOOT_COMPLETED.
 */
class BootReceiver : BroadcastReceiver() {
    /**
     * HANDLED lists vendor quick-boot actions besides the two standard ones; any other action
     * returns at the check below.
     */
    private companion object {
        const val TAG = "YeyaBootReceiver"
        val HANDLED = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action !in HANDLED) return
        // While the user is still locked, wait for BOOT_COMPLETED so Yeya is started once.
        if (action == Intent.ACTION_LOCKED_BOOT_COMPLETED && !userUnlocked(context)) {
            Log.i(TAG, "locked boot: waiting for BOOT_COMPLETED")
            return
        }
        // A released tablet stays released at boot too.
        if (Kiosk.isReleased(context)) {
            Log.i(TAG, "released: Yeya is not started at boot")
            return
        }
        try {
            val launch: Intent = if (Kiosk.isHomeApp(context)) {
                Kiosk.homeIntent(context)
            } else {
                // A receiver has no activity task, so NEW_TASK is required; CLEAR_TASK drops any
                // task left behind. Without a launch intent nothing is started or logged.
                context.packageManager.getLaunchIntentForPackage(context.packageName)
                    ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    ?: return
            }
            context.startActivity(launch)
            Log.i(TAG, "boot broadcast ($action) - started Yeya")
        } catch (t: Throwable) {
            Log.e(TAG, "could not start Yeya on boot", t)
        }
    }

    /**
     * When UserManager is missing or throws, the user counts as unlocked, so the locked-boot event
     * starts Yeya.
     */
    private fun userUnlocked(context: Context): Boolean = try {
        val um = context.getSystemService(Context.USER_SERVICE) as? UserManager
        um?.isUserUnlocked ?: true
    } catch (_: Throwable) {
        true
    }
}
