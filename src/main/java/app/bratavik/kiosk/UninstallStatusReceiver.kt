/*
 * Receives the uninstall session's status broadcast and forwards the context and intent unchanged
 * to Uninstall.onStatus.
 */
package app.bratavik.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** PackageInstaller's uninstall result: hands it to [Uninstall.onStatus]. */
class UninstallStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Uninstall.onStatus(context, intent)
    }
}
