// Stand-in for the React Native / Expo host (which cannot run here): only what this project calls.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import expo.modules.kotlin.JsBridge

/**
 * Loads the app when its activity is created: the stand-in bridge then creates the autolinked
 * modules. It also tells the bridge which activity is in front.
 */
open class ReactActivityDelegate(
  private val activity: Activity,
  @Suppress("unused") private val mainComponentName: String?,
) {
  open fun onCreate(savedInstanceState: Bundle?) {
    JsBridge.foreground(activity)
    JsBridge.load(activity.application)
  }

  open fun onResume() {
    JsBridge.foreground(activity)
  }

  /**
   * Empty here, while React Native's delegate pauses its host on this call.
   */
  open fun onPause() {}

  /** No JS side takes intents here, so none is handled. */
  open fun onNewIntent(intent: Intent): Boolean = false

  /** The host goes with its activity. */
  open fun onDestroy() {
    JsBridge.destroy()
    JsBridge.gone(activity)
  }
}
