package app.bratavik.kiosk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Process
import android.util.Log

/**
 * Restarts Yeya through [RestartActivity].
 *
 * As wanted home app it restarts the home intent, otherwise the launcher
 * activity in a fresh task.
 */
object Restart {
    private const val TAG = "YeyaRestart"

    /** Extra for the pid of the process to end. */
    const val EXTRA_PID = "app.bratavik.kiosk.restart.pid"
    /** Extra for the intent that starts the replacement app. */
    const val EXTRA_START = "app.bratavik.kiosk.restart.start"

    /** The intent that starts Yeya again. */
    fun startIntent(context: Context): Intent? {
        val status = Kiosk.status(context)
        // A missing or non-true status value takes the launcher path.
        return if (status["wanted"] == true && status["homeApp"] == true) {
            Kiosk.homeIntent(context).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        } else {
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: return null
            // The new task clears the existing task of the launcher component.
            Intent.makeRestartActivityTask(launch.component)
        }
    }

    /** Starts [RestartActivity], which ends this process and starts Yeya
     *  again. Returns whether it could be started. */
    fun restart(context: Context, activity: Activity?): Boolean {
        // Without a start intent nothing is started and the process stays alive.
        val start = startIntent(context) ?: return false
        val intent = Intent(context, RestartActivity::class.java)
            .putExtra(EXTRA_PID, Process.myPid())
            .putExtra(EXTRA_START, start)
        // A non-Activity context needs NEW_TASK to start an activity.
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return runCatching {
            (activity ?: context).startActivity(intent)
            Log.i(TAG, "restarting Yeya")
            true
        }.getOrElse {
            Log.w(TAG, "could not start the restart", it)
            false
        }
    }
}
