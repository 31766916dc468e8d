// Stand-in for the React Native / Expo host (which cannot run here): only what this project calls.
package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.ReactActivityDelegate

/** Fabric has no meaning in the stand-in; the flag is only kept. */
open class DefaultReactActivityDelegate(
  activity: Activity,
  mainComponentName: String,
  val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
