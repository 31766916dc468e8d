// Stand-in for the React Native / Expo host (which cannot run here): only what this project calls.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  /** The stand-in shows no splash screen. */
  @Suppress("UNUSED_PARAMETER")
  fun registerOnActivity(activity: Activity) {}
}
