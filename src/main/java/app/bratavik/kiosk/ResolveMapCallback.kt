/*
 * Resolves the Promise captured at construction with whatever output map it receives.
 */
package app.bratavik.kiosk

import expo.modules.kotlin.Promise

private class ResolveMapCallback(private val promise: Promise) : (Map<String, Any?>) -> Unit {
  override fun invoke(out: Map<String, Any?>) {
    promise.resolve(out)
  }
}
