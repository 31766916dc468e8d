/*
 * Forwards each barcode scan map unchanged to JavaScript as "onBarcodeScan".
 */
package app.bratavik.kiosk

internal class BarcodeScanListener(private val module: YeyaKioskModule) : (Map<String, Any?>) -> Unit {
  override fun invoke(e: Map<String, Any?>) {
    module.sendEvent("onBarcodeScan", e)
  }
}
