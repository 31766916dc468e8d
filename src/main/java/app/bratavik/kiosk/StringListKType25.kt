/*
 * Returns the reflected non-null KType of List<String> on every call made.
 */
package app.bratavik.kiosk

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringListKType25 : () -> KType {
  override fun invoke(): KType = typeOf<List<String>>()
}
