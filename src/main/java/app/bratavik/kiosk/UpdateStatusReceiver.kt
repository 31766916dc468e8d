/*
 * Receives the status broadcast for the self-update install session and forwards the context and
 * intent unchanged to AppUpdate.onStatus.
 */
package app.bratavik.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** PackageInstaller's commit result for the self-update: hands it to [AppUpdate.onStatus]. */
class UpdateStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AppUpdate.onStatus(context, intent)
    }
}
