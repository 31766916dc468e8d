/*
 * Passes each update progress map unchanged to JavaScript as "onUpdateProgress".
 */
package app.bratavik.kiosk

internal class UpdateProgressListener(private val module: YeyaKioskModule) : (Map<String, Any?>) -> Unit {
  override fun invoke(e: Map<String, Any?>) {
    module.sendEvent("onUpdateProgress", e)
  }
}
