// Stand-in for the React Native / Expo host (which cannot run here): only what this project calls.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import expo.modules.core.interfaces.Package

object ExpoReactHostFactory {
  /**
   * This only pairs the context with the packages, while Expo's factory builds a host that loads
   * and runs the JS bundle.
   */
  fun getDefaultReactHost(context: Context, packageList: List<Package>): ReactHost =
    ReactHost(context, packageList)
}
