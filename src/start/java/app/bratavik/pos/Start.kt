/*
 * Drives the app without a device by calling JsBridge directly: run builds the activity,
 * subscribes to every module event, plays the requested calls, then keeps ticking the main looper
 * until the linger deadline while polling the input file. Each play waits by ticking until its
 * answer settles or the timeout property, 30 seconds by default, runs out. tick advances
 * Robolectric's main looper by exactly the wall time since the last tick, so delayed messages fire
 * at real-time pace.
 */
package app.bratavik.pos

import android.os.Looper
import expo.modules.kotlin.JsBridge
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import java.io.File
import java.time.Duration

/**
 * The start: launches the app under Robolectric as Android does (MainApplication, then MainActivity
 * through the host), then plays the JS side for the calls in -Dcalls, a JSON array of
 * [function, args...], printing each call, its answer and every event the module sends.
 * Without calls it prints the constants and getLockStatus; -Dlinger=N keeps the app running N
 * seconds after the last call, playing each line appended meanwhile to the file -Dinput=FILE as
 * one more call. Run through the README's start command.
 */
// Robolectric's Conscrypt does not show the key manager the name a client asks for; the
// JDK's TLS provider serves here, as Conscrypt does on a device.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class Start {
    private val module = "YeyaKiosk"
    private val events = listOf("onTillRequest", "onNetworkChange", "onUpdateProgress", "onUninstallProgress", "onBarcodeScan")
    /**
     * Wall time of the last tick; the next tick advances the looper by the gap since then.
     */
    private var wall = System.currentTimeMillis()

    /** Runs the main looper, Android's clock moving with the wall clock. */
    private fun tick() {
        // The short sleep keeps the loop from spinning and lets real time pass between ticks.
        Thread.sleep(10)
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - wall))
        wall = now
    }

    @Test
    fun run() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        events.forEach { e -> JsBridge.addListener(module, e) { println("event $e ${json(it)}") } }
        // plain turns the parsed JSON into lists, maps and null, so [["scrypt","1234"]] becomes a
        // list holding one list.
        val calls = System.getProperty("calls")?.let { plain(JSONArray(it)) as List<*> }
        if (calls == null) {
            println("constants ${json(JsBridge.constants(module))}")
            play(listOf("getLockStatus"))
        } else {
            calls.forEach { play(it as List<*>) }
        }
        // Without a linger property the deadline is now, and the loop below does not run.
        val end = System.currentTimeMillis() + (System.getProperty("linger")?.toLong() ?: 0L) * 1000
        val input = System.getProperty("input")?.let(::File)
        var played = 0
        while (System.currentTimeMillis() < end) {
            tick()
            // Only whole lines: the text after the last newline may still be being written.
            val lines = input?.takeIf(File::exists)?.readText()?.split('\n')?.dropLast(1).orEmpty()
            // played counts the lines already handled, so each appended line is played once; blank
            // lines are counted but not played.
            lines.drop(played).forEach { if (it.isNotBlank()) play(plain(JSONArray(it)) as List<*>) }
            // maxOf keeps played from going back if the file shrinks, so earlier lines are not
            // played again.
            played = maxOf(played, lines.size)
        }
    }

    private fun play(call: List<*>) {
        println("call ${json(call)}")
        // call[0] is the function name, and the rest are its arguments.
        val answer = JsBridge.call(module, call[0] as String, *call.drop(1).toTypedArray())
        val end = System.currentTimeMillis() + (System.getProperty("timeout")?.toLong() ?: 30L) * 1000
        while (!answer.settled && System.currentTimeMillis() < end) tick()
        println(
            when {
                !answer.settled -> "  no answer within the time limit"
                answer.code != null -> "  rejected ${answer.code}: ${answer.message}"
                else -> "  -> ${json(answer.value)}"
            }
        )
    }

    /**
     * JSONObject.wrap turns maps and lists into JSON, and a bare String is quoted so that it
     * prints as a JSON string.
     */
    private fun json(v: Any?): String = when (val w = JSONObject.wrap(v)) {
        is String -> JSONObject.quote(w)
        else -> w.toString()
    }

    private fun plain(v: Any?): Any? = when (v) {
        is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
        is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
        // JSON null becomes Kotlin null, so calls can pass null arguments.
        JSONObject.NULL -> null
        else -> v
    }
}
