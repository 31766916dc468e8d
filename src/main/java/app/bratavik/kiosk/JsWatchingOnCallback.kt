/*
 * Sets Uninstall.jsWatching to true whenever invoked, taking no arguments at all.
 */
package app.bratavik.kiosk

private object JsWatchingOnCallback : () -> Unit {
  override fun invoke() {
    Uninstall.jsWatching = true
  }
}
