/*
 * Resolves the Promise captured at construction with whatever answer map it receives.
 */
package app.bratavik.kiosk

import expo.modules.kotlin.Promise

private class ResolveAnswerCallback(private val promise: Promise) : (Map<String, Any?>) -> Unit {
  override fun invoke(answer: Map<String, Any?>) {
    promise.resolve(answer)
  }
}
