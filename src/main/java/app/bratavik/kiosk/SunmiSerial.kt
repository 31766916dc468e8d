package app.bratavik.kiosk

import android.content.Context
import android.util.Log

// The tablet's hardware serial.
//
// If a read fails the result is null, never a constant.
object SunmiSerial {
  private const val TAG = "YeyaSunmiSerial"

  // Tries the Sunmi customer source first, then the ro.sunmi.serial system property.
  fun read(context: Context): String? =
    fromSunmiCustomer(context) ?: fromSystemProperty("ro.sunmi.serial")

  // Reads a system property through the hidden SystemProperties.get by reflection;
  // blank or "unknown" values count as absent.
  fun fromSystemProperty(key: String): String? {
    return try {
      val cls = Class.forName("android.os.SystemProperties")
      // SystemProperties is hidden, so it is reached by reflection. The one-argument get returns
      // an empty string for an unset key, and the filter below turns that into null.
      val getOne = cls.getMethod("get", String::class.java)
      (getOne.invoke(null, key) as? String)
        ?.trim()
        ?.takeIf { it.isNotEmpty() && it != "unknown" }
    } catch (t: Throwable) {
      // Any reflection failure, such as a missing class or method, is logged and reads as absent.
      Log.w(TAG, "could not read $key", t)
      null
    }
  }

  // No Sunmi customer source is read; always null, so the system property answers.
  fun fromSunmiCustomer(@Suppress("UNUSED_PARAMETER") context: Context): String? {
    return null
  }
}
