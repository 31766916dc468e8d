// Stand-in for the React Native / Expo host (which cannot run here): only what this project calls.
package expo.modules.kotlin.modules

import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Builds what a module shows to JS. */
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).data

/** A module's definition as the bridge reads it. */
class ModuleDefinitionData internal constructor() {
  internal var name: String? = null
  internal val events = mutableListOf<String>()
  internal val constants = linkedMapOf<String, Any?>()
  internal val functions = linkedMapOf<String, FunctionComponent>()
  internal var onCreate: (() -> Unit)? = null
  internal var onDestroy: (() -> Unit)? = null
  internal val onStartObserving = hashMapOf<String, () -> Unit>()
  internal val onStopObserving = hashMapOf<String, () -> Unit>()
}

/**
 * One JS-callable function: the declared parameter types (a last Promise parameter means the
 * body settles the promise itself) and the body taking the converted arguments.
 */
class FunctionComponent internal constructor(
  internal val async: Boolean,
  internal val types: List<KType>,
  internal val body: (Array<Any?>) -> Any?,
) {
  internal var queue: Queues? = null

  fun runOnQueue(queue: Queues): FunctionComponent = apply { this.queue = queue }
}

@Suppress("FunctionName")
class ModuleDefinitionBuilder internal constructor() {
  internal val data = ModuleDefinitionData()

  fun Name(name: String) { data.name = name }

  fun Events(vararg names: String) { data.events += names }

  fun Constants(vararg pairs: Pair<String, Any?>) { data.constants += pairs }

  fun OnCreate(body: () -> Unit) { data.onCreate = body }

  fun OnDestroy(body: () -> Unit) { data.onDestroy = body }

  fun OnStartObserving(event: String, body: () -> Unit) { data.onStartObserving[event] = body }

  fun OnStopObserving(event: String, body: () -> Unit) { data.onStopObserving[event] = body }

  @PublishedApi
  internal fun add(async: Boolean, name: String, types: List<KType>, body: (Array<Any?>) -> Any?) =
    FunctionComponent(async, types, body).also { data.functions[name] = it }

  // In the arities the module uses. AsyncFunction: runs off the calling thread; its value (or its Promise parameter) settles the JS promise.
  fun AsyncFunction(name: String, body: () -> Any?) = add(true, name, emptyList()) { body() }

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?) =
    add(true, name, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> Any?) =
    add(true, name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified P0, reified P1, reified P2> AsyncFunction(
    name: String, crossinline body: (P0, P1, P2) -> Any?,
  ) = add(true, name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2)
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
    name: String, crossinline body: (P0, P1, P2, P3, P4) -> Any?,
  ) = add(true, name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6> AsyncFunction(
    name: String, crossinline body: (P0, P1, P2, P3, P4, P5, P6) -> Any?,
  ) = add(
    true, name,
    listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>(), typeOf<P6>()),
  ) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5, it[6] as P6) }

  // Function: runs at once on the calling thread; its value settles the JS call.
  fun Function(name: String, body: () -> Any?) = add(false, name, emptyList()) { body() }

  inline fun <reified P0> Function(name: String, crossinline body: (P0) -> Any?) =
    add(false, name, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified P0, reified P1, reified P2, reified P3> Function(
    name: String, crossinline body: (P0, P1, P2, P3) -> Any?,
  ) = add(false, name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4> Function(
    name: String, crossinline body: (P0, P1, P2, P3, P4) -> Any?,
  ) = add(false, name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
  }
}
