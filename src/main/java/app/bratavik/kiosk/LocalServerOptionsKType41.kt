/*
 * Returns the reflected non-null KType of LocalServerOptions on every invocation.
 */
package app.bratavik.kiosk

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object LocalServerOptionsKType41 : () -> KType {
  override fun invoke(): KType = typeOf<LocalServerOptions>()
}
