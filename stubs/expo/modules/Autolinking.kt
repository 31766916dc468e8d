// Stand-in for the React Native / Expo host (which cannot run here): only what this project calls.
package expo.modules

import org.json.JSONArray
import org.json.JSONObject

/**
 * Autolinking read at run time: the "android" part of every expo-module.config.json on the class
 * path whose "platforms" include android, with "modules" and "packages" listing class names. A
 * class loader may see one file more than once, so each name counts once.
 */
internal object Autolinking {
  private val android: List<JSONObject> by lazy {
    loader().getResources("expo-module.config.json").toList()
      .map { JSONObject(it.readText()) }
      .filter { "android" in names(it.optJSONArray("platforms")) }
      .mapNotNull { it.optJSONObject("android") }
  }

  fun modules(): List<String> = android.flatMap { names(it.optJSONArray("modules")) }.distinct()

  fun packages(): List<String> = android.flatMap { names(it.optJSONArray("packages")) }.distinct()

  /** Makes an instance of the named class through its no-argument constructor. */
  @Suppress("UNCHECKED_CAST")
  fun <T> create(className: String): T =
    Class.forName(className, true, loader()).getDeclaredConstructor().newInstance() as T

  private fun loader(): ClassLoader = Autolinking::class.java.classLoader!!

  private fun names(a: JSONArray?): List<String> = List(a?.length() ?: 0) { a!!.getString(it) }
}
