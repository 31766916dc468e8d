/*
 * Wakes the screen if a React context exists, then always emits "onTillRequest" with the id as
 * requestId.
 */
package app.bratavik.kiosk

internal class TillRequestListener(private val module: YeyaKioskModule) : (String) -> Unit {
  override fun invoke(id: String) {
    module.appContext.reactContext?.let { Screen.wakeIfOff(it, "till request") }
    module.sendEvent("onTillRequest", mapOf("requestId" to id))
  }
}
