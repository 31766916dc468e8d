// Stand-in for the React Native / Expo host (which cannot run here): only what this project calls.
package expo.modules.core.interfaces

import android.content.Context

/** An autolinked package: what it adds to every ReactActivity's lifecycle. */
interface Package {
  fun createReactActivityLifecycleListeners(activityContext: Context): List<ReactActivityLifecycleListener> =
    emptyList()
}
