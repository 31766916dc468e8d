// Stand-in for the React Native / Expo host (which cannot run here): only what this project calls.
package expo.modules

import android.app.Application
import android.content.res.Configuration

/** The stand-in's packages have no application-level listeners, so there is nothing to dispatch. */
@Suppress("UNUSED_PARAMETER")
object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
