// Stand-in for the React Native / Expo host (which cannot run here): only what this project calls.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

/** What a module sees of the host: the application, and the activity in front (if any). */
class AppContext internal constructor(val reactContext: Context?) {
  val currentActivity: Activity?
    get() = JsBridge.currentActivity()
}
