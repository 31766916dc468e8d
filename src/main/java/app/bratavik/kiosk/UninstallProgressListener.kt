/*
 * Passes each uninstall progress map unchanged to JavaScript as "onUninstallProgress" events.
 */
package app.bratavik.kiosk

internal class UninstallProgressListener(private val module: YeyaKioskModule) : (Map<String, Any?>) -> Unit {
  override fun invoke(e: Map<String, Any?>) {
    module.sendEvent("onUninstallProgress", e)
  }
}
