/*
 * Receives the check-in alarm broadcast and passes its context and intent straight to
 * CheckIn.onAlarm, doing no work itself.
 */
package app.bratavik.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** CheckIn's alarm: hands it to [CheckIn.onAlarm], which answers the wait it was set for. */
class CheckInReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        CheckIn.onAlarm(context, intent)
    }
}
