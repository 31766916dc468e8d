// Stand-in for the React Native / Expo host (which cannot run here): only what this project calls.
package expo.modules.core.interfaces

import android.app.Activity
import android.content.Intent
import android.os.Bundle

interface ReactActivityLifecycleListener {
  fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}

  fun onResume(activity: Activity) {}

  fun onPause(activity: Activity) {}

  /** Returns whether the intent was handled. */
  fun onNewIntent(intent: Intent): Boolean = false
}
