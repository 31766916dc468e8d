// Stand-in for the React Native / Expo host (which cannot run here): the JS bridge's part, played
// by a caller (a test or the start command) instead of JavaScript.
package expo.modules.kotlin

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import expo.modules.Autolinking
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.FunctionComponent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.lang.ref.WeakReference
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.reflect.KType
import kotlin.reflect.javaType

/**
 * The JS side of the autolinked modules: call their functions by name with JSON-like values
 * (Boolean, Number, String, List, Map, null), read their constants, listen to their events.
 */
object JsBridge {
  private class Loaded(val module: Module, val def: ModuleDefinitionData)

  private class Rejection(val code: String, message: String) : Exception(message)

  private val modules = ConcurrentHashMap<String, Loaded>()
  private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<(Map<String, Any?>?) -> Unit>>()
  private val background = Executors.newSingleThreadExecutor { Thread(it, "js-bridge-async").apply { isDaemon = true } }

  @Volatile private var loadedFor: Application? = null
  @Volatile private var front: WeakReference<Activity>? = null

  /**
   * Calls [function] of [module]. A Function runs at once on this thread; an AsyncFunction runs on
   * a background thread, or is posted to the main looper when it runs on Queues.MAIN.
   */
  fun call(module: String, function: String, vararg args: Any?): JsCall {
    val call = JsCall()
    val f = modules[module]?.def?.functions?.get(function)
      ?: return call.apply { settle(null, "ERR_FUNCTION_NOT_FOUND", "$module.$function is not a function") }
    val run = Runnable { invoke(f, args, call) }
    when {
      // A Function settles its JsCall before call returns, while in Expo JS gets a Function's
      // value directly, with no promise.
      !f.async -> run.run()
      f.queue == Queues.MAIN -> Handler(Looper.getMainLooper()).post(run)
      else -> background.execute(run)
    }
    return call
  }

  fun constants(module: String): Map<String, Any?> = loaded(module).def.constants.toMap()

  /** The first listener of an event starts the module observing it. */
  fun addListener(module: String, event: String, listener: (Map<String, Any?>?) -> Unit) {
    val m = loaded(module)
    val first = synchronized(listeners) {
      val list = listeners.getOrPut("$module/$event") { CopyOnWriteArrayList() }
      list += listener
      list.size == 1
    }
    if (first) m.def.onStartObserving[event]?.invoke()
  }

  /** Removes the event's listeners; the module stops observing it. */
  fun removeListener(module: String, event: String) {
    val m = loaded(module)
    if (listeners.remove("$module/$event") != null) m.def.onStopObserving[event]?.invoke()
  }

  /** The host goes: every module's OnDestroy runs, then the modules and listeners are forgotten. */
  fun destroy() = synchronized(this) {
    modules.values.forEach { it.def.onDestroy?.invoke() }
    modules.clear()
    listeners.clear()
    loadedFor = null
  }

  /** Loads the app: creates each autolinked module with its AppContext and runs its OnCreate. */
  internal fun load(app: Application) = synchronized(this) {
    if (loadedFor === app) return
    destroy()
    loadedFor = app
    for (className in Autolinking.modules()) {
      val module = Autolinking.create<Module>(className)
      module.appContext = AppContext(app)
      val def = module.definition()
      modules[def.name ?: module.javaClass.simpleName] = Loaded(module, def)
      def.onCreate?.invoke()
    }
  }

  internal fun emit(module: Module, event: String, body: Map<String, Any?>?) {
    val name = modules.entries.firstOrNull { it.value.module === module }?.key ?: return
    listeners["$name/$event"]?.forEach { it(body) }
  }

  internal fun foreground(activity: Activity) { front = WeakReference(activity) }

  internal fun gone(activity: Activity) { if (front?.get() === activity) front = null }

  internal fun currentActivity(): Activity? = front?.get()

  private fun loaded(module: String) = modules[module] ?: throw IllegalArgumentException("no module $module")

  private fun invoke(f: FunctionComponent, args: Array<out Any?>, call: JsCall) {
    try {
      val promised = f.types.lastOrNull()?.classifier == Promise::class
      val declared = if (promised) f.types.dropLast(1) else f.types
      if (args.size > declared.size) {
        throw Rejection("ERR_ARGUMENTS", "takes ${declared.size} argument(s), got ${args.size}")
      }
      val values = declared.mapIndexed { i, t -> argument(args.getOrNull(i), t, i) }
      val promise = object : Promise {
        override fun resolve(value: Any?) = call.settle(value, null, null)
        override fun reject(code: String, message: String?, cause: Throwable?) = call.settle(null, code, message)
      }
      val result = f.body((if (promised) values + promise else values).toTypedArray())
      if (!promised) call.settle(result.takeUnless { it == Unit }, null, null)
    } catch (e: Throwable) {
      call.settle(null, (e as? Rejection)?.code ?: e.javaClass.simpleName, e.message ?: e.toString())
    }
  }

  @OptIn(ExperimentalStdlibApi::class)
  private fun argument(value: Any?, type: KType, index: Int): Any? = when {
    value != null -> convert(value, type.javaType)
    type.isMarkedNullable -> null
    else -> throw Rejection("ERR_ARGUMENTS", "argument $index (${type.javaType.typeName}) is missing")
  }

  /** Converts a JSON-like value to [type]; null stays null. */
  private fun convert(value: Any?, type: Type): Any? {
    if (value == null) return null
    if (type is WildcardType) return convert(value, type.upperBounds[0])
    val raw = (if (type is ParameterizedType) type.rawType else type) as Class<*>
    val of = (type as? ParameterizedType)?.actualTypeArguments
    return when {
      raw.kotlin == Boolean::class -> value as? Boolean
      raw.kotlin == Int::class -> (value as? Number)?.toInt()
      raw.kotlin == Long::class -> (value as? Number)?.toLong()
      raw.kotlin == Double::class -> (value as? Number)?.toDouble()
      raw == String::class.java -> value as? String
      raw == List::class.java -> (value as? List<*>)?.map { convert(it, of!![0]) }
      raw == Map::class.java -> (value as? Map<*, *>)?.mapValues { convert(it.value, of!![1]) }
      Record::class.java.isAssignableFrom(raw) -> (value as? Map<*, *>)?.let { record(raw, it) }
      else -> null
    } ?: throw Rejection("ERR_ARGUMENT_CAST", "cannot convert $value to ${type.typeName}")
  }

  /** A Record made with its no-argument constructor, then filled field by field from [map]. */
  private fun record(cls: Class<*>, map: Map<*, *>): Any {
    val r = cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    generateSequence<Class<*>>(cls) { it.superclass }.flatMap { it.declaredFields.asSequence() }
      .filter { it.isAnnotationPresent(Field::class.java) && map.containsKey(it.name) }
      .forEach { it.isAccessible = true; it.set(r, convert(map[it.name], it.genericType)) }
    return r
  }
}

/** One call's outcome as JS sees it: settled with a value, or rejected with a code and message. */
class JsCall internal constructor() {
  @Volatile var settled = false
    private set
  @Volatile var value: Any? = null
    private set
  @Volatile var code: String? = null
    private set
  @Volatile var message: String? = null
    private set

  /** Only the first settlement counts. */
  internal fun settle(value: Any?, code: String?, message: String?) = synchronized(this) {
    if (!settled) {
      this.value = value
      this.code = code
      this.message = message
      settled = true
    }
  }
}
