package app.bratavik.kiosk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import expo.modules.core.interfaces.Package
import expo.modules.core.interfaces.ReactActivityLifecycleListener

/**
 * Hooks the kiosk and the immersive chrome into every ReactActivity's
 * lifecycle.
 */
class YeyaKioskPackage : Package {
  override fun createReactActivityLifecycleListeners(
    activityContext: Context
  ): List<ReactActivityLifecycleListener> =
    listOf(object : ReactActivityLifecycleListener {
      override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        // The kiosk handles creation first; only when it does not are the
        // bars kept hidden here.
        if (!Kiosk.onCreate(activity)) {
          ImmersiveBars.keepHidden(activity)
        }
      }

      override fun onResume(activity: Activity) {
        // The bars are applied before the kiosk's resume handling runs.
        ImmersiveBars.apply(activity)
        Kiosk.onResume(activity)
      }

      override fun onPause(activity: Activity) {
        Kiosk.onPause(activity)
      }

      // The kiosk's own result decides whether the intent counts as handled.
      override fun onNewIntent(intent: Intent): Boolean = Kiosk.onNewIntent(intent)
    })
}
