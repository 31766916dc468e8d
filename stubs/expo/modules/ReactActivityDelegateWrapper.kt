// Stand-in for the React Native / Expo host (which cannot run here): only what this project calls.
package expo.modules

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactApplication

/**
 * Wraps a delegate and runs the activity lifecycle listeners of every autolinked package (the
 * packages handed to the application's ReactHost) around it.
 */
class ReactActivityDelegateWrapper(
  private val activity: Activity,
  @Suppress("unused") private val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  private val listeners = (activity.application as? ReactApplication)?.reactHost?.packages.orEmpty()
    .flatMap { it.createReactActivityLifecycleListeners(activity) }

  override fun onCreate(savedInstanceState: Bundle?) {
    listeners.forEach { it.onCreate(activity, savedInstanceState) }
    delegate.onCreate(savedInstanceState)
  }

  override fun onResume() {
    delegate.onResume()
    listeners.forEach { it.onResume(activity) }
  }

  override fun onPause() {
    listeners.forEach { it.onPause(activity) }
    delegate.onPause()
  }

  /** Every listener sees the intent; it counts as handled when any of them (or the delegate) says so. */
  override fun onNewIntent(intent: Intent): Boolean {
    val handled = listeners.map { it.onNewIntent(intent) }.any { it }
    return delegate.onNewIntent(intent) || handled
  }

  /**
   * Listeners are not told of the destroy here, while Expo's wrapper also calls each listener's
   * onDestroy.
   */
  override fun onDestroy() {
    delegate.onDestroy()
  }
}
