/*
 * Returns the reflected non-null KType of String on every call made.
 */
package app.bratavik.kiosk

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringKType49 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
