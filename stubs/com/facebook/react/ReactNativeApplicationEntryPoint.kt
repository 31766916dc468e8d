// Stand-in for the React Native / Expo host (which cannot run here): only what this project calls.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  /** There are no native libraries to load in the stand-in. */
  @Suppress("UNUSED_PARAMETER")
  fun loadReactNative(context: Context) {}
}
