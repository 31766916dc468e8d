// Stand-in for the React Native / Expo host (which cannot run here): only what this project calls.
package com.facebook.react

import android.app.Application
import expo.modules.Autolinking
import expo.modules.core.interfaces.Package

/** The autolinked packages, made from the names in the class path's expo-module.config.json. */
class PackageList(@Suppress("unused") private val application: Application) {
  /**
   * Here the list holds Expo Package objects made from the class path, while React Native's
   * generated PackageList gives ReactPackage instances.
   */
  val packages: List<Package>
    get() = Autolinking.packages().map { Autolinking.create(it) }
}
