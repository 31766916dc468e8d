/*
 * Tests ScryptCore's built-in check against the RFC 7914 vectors, and its parameter bounds. derive
 * returns null for parameters outside the bounds, while compute throws.
 */
package app.bratavik.kiosk

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScryptCoreTest {
    @Test fun rfc7914VectorsOneAndTwoPass() = assertTrue(ScryptCore.selfTest())

    @Test fun parametersOutsideTheBoundsAreRefused() {
        val pw = "1234".toByteArray()
        assertTrue(ScryptCore.validParams(65536, 8, 1, 16))
        // The V block takes 128 × r × N bytes: 128 × 8 × 131072 is 128 MiB, while 65536 above
        // gives exactly 64 MiB and passes.
        assertNull(ScryptCore.derive(pw, pw, 131072, 8, 1, 32)) // V block over 64 MiB
        assertNull(ScryptCore.derive(pw, pw, 1536, 8, 1, 32)) // not a power of two
        // 512 is a power of two with a small block, so it is refused for being below the lower
        // bound on N.
        assertNull(ScryptCore.derive(pw, pw, 512, 8, 1, 32))
        assertNull(ScryptCore.derive(pw, pw, 1024, 33, 1, 32))
        assertNull(ScryptCore.derive(pw, pw, 1024, 8, 5, 32))
        assertNull(ScryptCore.derive(pw, pw, 1024, 8, 1, 15))
        assertFalse(ScryptCore.validParams(1024, 8, 1, 65))
        // compute throws on an N of 24 instead of returning null.
        assertTrue(runCatching { ScryptCore.compute(pw, pw, 24, 1, 1, 16) }.isFailure)
    }
}
