// Stand-in for the React Native / Expo host (which cannot run here): only what this project calls.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/** An Activity that hands its lifecycle to the delegate it makes in onCreate. */
abstract class ReactActivity : Activity() {
  private var delegate: ReactActivityDelegate? = null

  protected abstract fun getMainComponentName(): String

  /** The name as a property, for callers that read it so; the JVM name keeps it apart from the function. */
  @get:JvmName("mainComponentNameValue")
  protected val mainComponentName: String
    get() = getMainComponentName()

  protected open fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegate(this, mainComponentName)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    delegate = createReactActivityDelegate().also { it.onCreate(savedInstanceState) }
  }

  override fun onResume() {
    super.onResume()
    delegate?.onResume()
  }

  override fun onPause() {
    super.onPause()
    delegate?.onPause()
  }

  override fun onNewIntent(intent: Intent) {
    if (delegate?.onNewIntent(intent) != true) super.onNewIntent(intent)
  }

  override fun onDestroy() {
    super.onDestroy()
    delegate?.onDestroy()
  }

  /** There is no JS back handler here, so a back press always takes the default path. */
  @Deprecated("Deprecated in Android")
  override fun onBackPressed() {
    invokeDefaultOnBackPressed()
  }

  @Suppress("DEPRECATION")
  open fun invokeDefaultOnBackPressed() {
    super.onBackPressed()
  }
}
