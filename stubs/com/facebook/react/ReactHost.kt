// Stand-in for the React Native / Expo host (which cannot run here): only what this project calls.
package com.facebook.react

import android.content.Context
import expo.modules.core.interfaces.Package

/** Holds the application's context and its autolinked packages. */
class ReactHost(val context: Context, val packages: List<Package>)
