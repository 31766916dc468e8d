/*
 * Test helpers that start the app under Robolectric and call module functions the way JS does,
 * turning a rejected call into a JsRejected exception.
 */
package app.bratavik

import android.os.Looper
import app.bratavik.pos.MainActivity
import expo.modules.kotlin.JsBridge
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A JS call that the module rejected. */
class JsRejected(val code: String, message: String?) : Exception("$code: $message")

/** Starts the app as Android does: MainApplication, then MainActivity created and resumed. */
fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

/** Calls a YeyaKiosk function as JS does; the main looper runs until the answer comes. */
fun js(function: String, vararg args: Any?, timeoutMs: Long = 10_000): Any? {
    val call = JsBridge.call("YeyaKiosk", function, *args)
    val end = System.currentTimeMillis() + timeoutMs
    /**
     * Idles the main looper and sleeps briefly until the call settles, and fails with an
     * IllegalStateException once timeoutMs has passed.
     */
    while (!call.settled) {
        check(System.currentTimeMillis() < end) { "$function did not settle within $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(2)
    }
    /**
     * A rejected call throws, so a caller gets either the value or the rejection code.
     */
    call.code?.let { throw JsRejected(it, call.message) }
    return call.value
}
