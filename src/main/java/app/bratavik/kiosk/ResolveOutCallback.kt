package app.bratavik.kiosk

import expo.modules.kotlin.Promise

/** ետ կանչեր, որոնք լուծում են սպասվող Promise-ը արդյունքով */
private class ResolveOutCallback(private val promise: Promise) : (Map<String, Any?>) -> Unit {
  /**
   * Resolves the held promise with the out map exactly as received.
   */
  override fun invoke(out: Map<String, Any?>) {
    promise.resolve(out)
  }
}
