/*
 * Resolves the Promise captured at construction with null, since no result is passed.
 */
package app.bratavik.kiosk

import expo.modules.kotlin.Promise

private class ResolveNullCallback(private val promise: Promise) : () -> Unit {
  override fun invoke() {
    promise.resolve(null)
  }
}
