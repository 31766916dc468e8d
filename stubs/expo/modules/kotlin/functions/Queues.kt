// Stand-in for the React Native / Expo host (which cannot run here): only what this project calls.
package expo.modules.kotlin.functions

/** MAIN: the function runs on Android's main looper. */
enum class Queues { MAIN }
