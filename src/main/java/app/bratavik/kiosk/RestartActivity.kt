/*
 * Kills the process whose pid arrives in EXTRA_PID, starts the intent carried in EXTRA_START, then
 * finishes and ends its own process.
 */
package app.bratavik.kiosk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.util.Log
import kotlin.system.exitProcess

/**
 * Ends the old process, starts the replacement intent and then ends its
 * own process.
 */
class RestartActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dyingPid = intent.getIntExtra(Restart.EXTRA_PID, -1)
        // A missing extra reads as -1 and is skipped, as is its own pid, so the replacement start
        // still runs.
        if (dyingPid > 0 && dyingPid != Process.myPid()) Process.killProcess(dyingPid)
        val start = intent.getParcelableExtra<Intent>(Restart.EXTRA_START)
        if (start != null) {
            runCatching { startActivity(start) }
                .onFailure { Log.w("YeyaRestart", "could not start Yeya again", it) }
        }
        finish()
        // exitProcess stops this process if the kill has not yet taken effect.
        Process.killProcess(Process.myPid())
        exitProcess(0)
    }
}
