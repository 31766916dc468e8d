// Stand-in for the React Native / Expo host (which cannot run here): only what this project calls.
package expo.modules.kotlin.exception

object Exceptions {
  /**
   * A plain RuntimeException here, so JsBridge reports its class name as the code, while Expo's is
   * a CodedException with its own code.
   */
  class ReactContextLost : RuntimeException("The React context has been lost")
}
