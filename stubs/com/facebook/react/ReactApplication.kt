// Stand-in for the React Native / Expo host (which cannot run here): only what this project calls.
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
