// Stand-in for the React Native / Expo host (which cannot run here): only what this project calls.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.JsBridge

/** A native module: the bridge gives it its AppContext, then reads its definition. */
abstract class Module {
  lateinit var appContext: AppContext
    internal set

  /** Sends an event to the JS listeners of [name]; with none, it is dropped. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    JsBridge.emit(this, name, body)
  }

  abstract fun definition(): ModuleDefinitionData
}
