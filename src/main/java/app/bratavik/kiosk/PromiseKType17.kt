/*
 * Returns the reflected non-null KType of the Expo Promise on each call.
 */
package app.bratavik.kiosk

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PromiseKType17 : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
