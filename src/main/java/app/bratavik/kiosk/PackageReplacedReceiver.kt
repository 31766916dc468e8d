package app.bratavik.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Get Yeya running again after it has been updated.
 *
 * As home app it starts the home intent, otherwise its launcher activity.
 * Nothing is started when the kiosk is released or not wanted.
 */
class PackageReplacedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        // A released or unwanted kiosk stays stopped after an update.
        if (Kiosk.isReleased(context) || !Kiosk.isWanted(context)) {
            Log.i(TAG, "updated: not paired, Yeya is not started")
            return
        }
        // Any failure to start an activity is only logged, so the receiver never crashes.
        try {
            if (Kiosk.isHomeApp(context)) {
                context.startActivity(Kiosk.homeIntent(context))
                Log.i(TAG, "updated: started Yeya again")
            } else {
                // NEW_TASK is required when starting from a receiver context. CLEAR_TASK drops any
                // old task of the app.
                context.packageManager.getLaunchIntentForPackage(context.packageName)
                    ?.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK,
                    )
                    ?.let {
                        context.startActivity(it)
                        Log.i(TAG, "updated: started Yeya again")
                    }
            }
        } catch (t: Throwable) {
            Log.e(TAG, "could not start Yeya after the update", t)
        }
    }

    private companion object {
        const val TAG = "YeyaUpdated"
    }
}
