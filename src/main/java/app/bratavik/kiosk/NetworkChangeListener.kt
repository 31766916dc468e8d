/*
 * Relays each network change map unchanged through the module's sendEvent as "onNetworkChange".
 */
package app.bratavik.kiosk

/** ցանցի փոփոխություն */
internal class NetworkChangeListener(private val module: YeyaKioskModule) : (Map<String, Any?>) -> Unit {
  override fun invoke(s: Map<String, Any?>) {
    module.sendEvent("onNetworkChange", s)
  }
}
