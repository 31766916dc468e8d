// Stand-in for the React Native / Expo host (which cannot run here): only what this project calls.
package expo.modules.kotlin

/** The JS promise of an AsyncFunction call; only its first settlement counts. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
