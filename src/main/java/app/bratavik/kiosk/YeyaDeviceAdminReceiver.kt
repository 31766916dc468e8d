package app.bratavik.kiosk

import android.app.admin.DeviceAdminReceiver

/**
 * The Device Admin component of the kiosk.
 */
class YeyaDeviceAdminReceiver : DeviceAdminReceiver()
