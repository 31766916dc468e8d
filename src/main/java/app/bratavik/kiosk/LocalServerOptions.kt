package app.bratavik.kiosk

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Options for [LocalServer.start], passed from JS as one record.
 */
class LocalServerOptions : Record {
  /**
   * Empty defaults fail LocalServer's checks, so start reports "bad_options".
   */
  @Field
  val apiBaseUrl: String = ""

  @Field
  val deviceId: String = ""

  @Field
  val label: String? = null

  @Field
  val appVersion: String = ""
}
