/*
 * Sets Uninstall.jsWatching to false whenever invoked, taking no arguments at all.
 */
package app.bratavik.kiosk

private object JsWatchingOffCallback : () -> Unit {
  override fun invoke() {
    Uninstall.jsWatching = false
  }
}
