package app.bratavik.kiosk

/**
 * Device-local identity. [label] is nullable because a device may have no label.
 */
data class LocalIdentity(
    val apiBaseUrl: String,
    val deviceId: String,
    val label: String?,
    val appVersion: String,
)
