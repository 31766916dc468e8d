package app.bratavik.kiosk

import android.os.SystemClock
import android.util.Base64
import android.util.Log

import java.util.concurrent.Executors

// Derives a key from a PIN on a one-thread background executor.
//
// KDF contract:
//   input  pin + base64 salt + explicit N r p dkLen
//   output { ok: true, key: base64, ms } or { ok: false, reason: "params" | "self_test" | "memory" | "failed" }
//
//   pin: utf8, >64 chars is refused
//   key: base64 of dkLen bytes
//   ms : wall clock for the derivation
object Scrypt {
  private const val TAG = "YeyaScrypt"

  // Longest PIN accepted, in chars.
  private const val MAX_PIN_CHARS = 64

  // One daemon thread; a second request waits its turn while the first derives.
  private val worker = Executors.newSingleThreadExecutor { r ->
    Thread(r, "yeya-scrypt").apply { isDaemon = true }
  }

  fun derive(
    pin: String,
    saltB64: String,
    n: Int,
    r: Int,
    p: Int,
    dkLen: Int,
    done: (Map<String, Any>) -> Unit
  ) {
    // The callback runs on the worker thread exactly once per request. It receives either run's
    // result or a refusal from one of the catches.
    worker.execute {
      done(
        try {
          run(pin, saltB64, n, r, p, dkLen)
        } catch (e: OutOfMemoryError) {
          // This clause comes before the Throwable clause, so a failed allocation of the V block
          // reports "memory" and not "failed".
          Log.w(TAG, "out of memory for N=$n r=$r p=$p")
          refuse("memory")
        } catch (t: Throwable) {
          Log.w(TAG, "derive failed (${t.javaClass.simpleName})")
          refuse("failed")
        }
      )
    }
  }

  // Failure result carrying a fixed reason code, never a message text.
  private fun refuse(reason: String): Map<String, Any> = mapOf("ok" to false, "reason" to reason)

  private fun run(pin: String, saltB64: String, n: Int, r: Int, p: Int, dkLen: Int): Map<String, Any> {
    // Refuse out-of-range parameters before touching key material.
    if (!ScryptCore.validParams(n, r, p, dkLen) || pin.isEmpty() || pin.length > MAX_PIN_CHARS) {
      // The limit counts UTF-16 chars, not bytes. 64 chars can encode to as many as 192 UTF-8
      // bytes.
      return refuse("params")
    }
    val salt = try {
      // An empty string decodes to an empty salt, which is accepted. Malformed base64 throws and
      // is refused as "params".
      Base64.decode(saltB64, Base64.DEFAULT)
    } catch (e: IllegalArgumentException) {
      return refuse("params")
    }

    // Output bytes are only trusted after the RFC 7914 vectors still
    // produce the standard outputs in this process.
    if (!passedSelfTest()) {
      return refuse("self_test")
    }

    // UTF-8 bytes of the PIN are zeroed in the finally below, so the PIN
    // does not linger in the heap after a derivation.
    val pinBytes = pin.toByteArray(Charsets.UTF_8)
    val t0 = SystemClock.elapsedRealtime()
    val key = try {
      ScryptCore.derive(pinBytes, salt, n, r, p, dkLen)
    } finally {
      pinBytes.fill(0)
    }
    // ScryptCore.derive repeats the parameter check, so null here is the same "params" refusal as
    // above.
    if (key == null) return refuse("params")
    val ms = SystemClock.elapsedRealtime() - t0
    Log.i(TAG, "derived N=$n r=$r p=$p dkLen=$dkLen in $ms ms")
    val keyB64 = Base64.encodeToString(key, Base64.NO_WRAP)
    // The raw key is wiped once it is encoded; only the base64 string leaves this method.
    key.fill(0)
    return mapOf("ok" to true, "key" to keyB64, "ms" to ms.toDouble())
  }

  // Cached per process: the result of two fixed vectors does not change at runtime.
  @Volatile private var selfTestPassed: Boolean? = null

  private fun passedSelfTest(): Boolean {
    // A cached failure is returned too. After one failed self-test, every later request is refused
    // without running the vectors again.
    selfTestPassed?.let { return it }
    val t0 = SystemClock.elapsedRealtime()
    // Any exception thrown while running the vectors counts as a failure.
    val good = runCatching { ScryptCore.selfTest() }.getOrDefault(false)
    val ms = SystemClock.elapsedRealtime() - t0
    if (good) {
      Log.i(TAG, "self-test passed (RFC 7914 vectors 1 and 2) in $ms ms")
    } else {
      Log.e(TAG, "self-test FAILED in $ms ms: native scrypt is off, Yeya uses its JS scrypt")
    }
    selfTestPassed = good
    return good
  }
}
