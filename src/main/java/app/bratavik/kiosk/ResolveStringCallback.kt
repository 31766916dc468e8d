/*
 * Resolves the Promise captured at construction with the string it receives.
 */
package app.bratavik.kiosk

import expo.modules.kotlin.Promise

private class ResolveStringCallback(private val promise: Promise) : (String) -> Unit {
  override fun invoke(out: String) {
    promise.resolve(out)
  }
}
