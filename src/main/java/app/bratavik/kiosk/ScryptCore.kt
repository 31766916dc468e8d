package app.bratavik.kiosk

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

// RFC 7914 scrypt, pure Kotlin: PBKDF2-HMAC-SHA256 around the Salsa20/8 core
// and BlockMix from RFC 7914.
object ScryptCore {
  // Bounds accepted by validParams.
  const val MAX_N = 1 shl 20
  const val MAX_R = 32
  const val MAX_P = 4
  const val MAX_DK_LEN = 64
  const val MIN_DK_LEN = 16
  const val MIN_N = 1 shl 10
  // The peak allocation accepted for the V block.
  const val MAX_MEMORY = 64L * 1024 * 1024 // 64 MiB

  fun derive(password: ByteArray, salt: ByteArray, n: Int, r: Int, p: Int, dkLen: Int): ByteArray? {
    if (!validParams(n, r, p, dkLen)) return null
    return compute(password, salt, n, r, p, dkLen)
  }

  fun validParams(n: Int, r: Int, p: Int, dkLen: Int): Boolean {
    // The rules are a power-of-two n from 1024, r 1..32, p 1..4, dkLen 16..64, and a V block of
    // 128*r*n bytes within 64 MiB. For example, r=8 with n=65536 is exactly 64 MiB and passes,
    // while n=131072 does not.
    return n >= MIN_N && n <= MAX_N && (n and (n - 1)) == 0 &&
      r in 1..MAX_R && p in 1..MAX_P &&
      dkLen in MIN_DK_LEN..MAX_DK_LEN &&
      128L * r * n <= MAX_MEMORY
  }

  // Checks RFC 7914 test vector 1 (N=16, r=1, p=1) and vector 2 (N=1024, r=8, p=16).
  fun selfTest(): Boolean = try {
    val v1 = compute(ByteArray(0), ByteArray(0), 16, 1, 1, 64)
    // The lambda runs vector 2 only when vector 1 matched. Vector 2 allocates a 1 MiB V block
    // (128*8*1024 bytes).
    hex(v1) == RFC_1 && {
      val pw = "password".toByteArray(Charsets.UTF_8)
      val salt = "NaCl".toByteArray(Charsets.UTF_8)
      hex(compute(pw, salt, 1024, 8, 16, 64)) == RFC_2
    }()
  } catch (e: Throwable) {
    false
  }

  fun compute(password: ByteArray, salt: ByteArray, n: Int, r: Int, p: Int, dkLen: Int): ByteArray {
    // These bounds are wider than validParams. Vector 2 uses p=16, which validParams refuses.
    require(n in 2..MAX_N && (n and (n - 1)) == 0) { "N" }
    require(r in 1..MAX_R && p in 1..16 && dkLen in 1..(MAX_DK_LEN * 2)) { "r, p, dkLen" }
    require(128L * r * n <= MAX_MEMORY) { "memory" }
    // A 128*r byte block is 32*r little-endian ints, so r=8 gives 256 ints.
    val blockInts = 32 * r
    // The first PBKDF2 yields p blocks of 128*r bytes. With r=8 and p=16 that is 16384 bytes, or
    // 512 HMAC-SHA256 outputs.
    var siv = pbkdf2(password, salt, 128 * r * p)
    val b = IntArray(blockInts * p) { le(siv, it * 4) }
    // n is a power of two (n - 1 is its low-bit mask) and 128 * r * n was bounded
    // above, so the V block stays within MAX_MEMORY.
    val v = IntArray(blockInts * n)
    val x = IntArray(blockInts)
    val y = IntArray(blockInts)
    val t = IntArray(16)
    val mask = n - 1
    try {
      for (i in 0 until p) {
        val base = i * blockInts
        System.arraycopy(b, base, x, 0, blockInts)
        for (j in 0 until n) {
          // V[j] holds x as it was before the j-th BlockMix.
          System.arraycopy(x, 0, v, j * blockInts, blockInts)
          blockMix(x, y, t, r)
        }
        for (j in 0 until n) {
          // Integerify: the low word of block 2r-1, masked to n-1 (a power of two).
          val idx = (x[(2 * r - 1) * 16] and mask) * blockInts
          // idx is a word offset into v. blockInts*n stays within Int range because the memory
          // bound caps v at 16 Mi ints.
          for (k in 0 until blockInts) x[k] = x[k] xor v[idx + k]
          blockMix(x, y, t, r)
        }
        System.arraycopy(x, 0, b, base, blockInts)
      }
      // The mixed ints are written back little-endian over siv, whose 128*r*p bytes become the
      // salt of the second PBKDF2.
      for (i in b.indices) putLe(siv, i * 4, b[i])
      // The second PBKDF2 reads the mixed bytes, and must run before the finally wipes them.
      return pbkdf2(password, siv, dkLen)
    } finally {
      // Wipe the working buffers.
      v.fill(0)
      x.fill(0)
      y.fill(0)
      t.fill(0)
      b.fill(0)
      siv.fill(0)
    }
  }

  private fun pbkdf2(password: ByteArray, salt: ByteArray, dkLen: Int): ByteArray {
    val mac = Mac.getInstance("HmacSHA256")
    // SecretKeySpec rejects an empty key; a single zero byte gives the same HMAC,
    // since HMAC zero-pads the key.
    mac.init(SecretKeySpec(if (password.isEmpty()) ByteArray(1) else password, "HmacSHA256"))
    val out = ByteArray(dkLen)
    var pos = 0
    var block = 1
    while (pos < dkLen) {
      // The block index is encoded as a 4-byte big-endian counter starting at 1.
      val ctr = intArrayOf(block ushr 24 and 0xff, block ushr 16 and 0xff, block ushr 8 and 0xff, block and 0xff)
      mac.update(salt)
      mac.update(ByteArray(4) { ctr[it].toByte() })
      // Only U1 is used because scrypt runs PBKDF2 with one iteration. doFinal also resets the
      // Mac, so the next block reuses the same key.
      val u = mac.doFinal()
      val take = minOf(u.size, dkLen - pos)
      System.arraycopy(u, 0, out, pos, take)
      u.fill(0)
      pos += take
      block++
    }
    return out
  }

  // RFC 7914 BlockMix: even-numbered outputs go to the first half of Y, odd ones
  // to the second half, then Y is copied back into B.
  private fun blockMix(b: IntArray, y: IntArray, t: IntArray, r: Int) {
    val m = 2 * r
    // t starts as the last 64-byte sub-block of B, which is the BlockMix starting value.
    System.arraycopy(b, (m - 1) * 16, t, 0, 16)
    for (i in 0 until m) {
      val s = i * 16
      for (k in 0 until 16) t[k] = t[k] xor b[s + k]
      salsa208(t)
      // For example, i = 0, 2, 4 land in slots 0, 1, 2, and i = 1, 3, 5 land in slots r, r+1, r+2.
      val o = (if (i and 1 == 0) i shr 1 else r + (i shr 1)) * 16
      System.arraycopy(t, 0, y, o, 16)
    }
    System.arraycopy(y, 0, b, 0, m * 16)
  }

  // Salsa20/8: four double rounds over the 16-word state. The quarter-round rotates
  // are rotl32(a, 7), (a, 9), (a, 13), (a, 18) against the running sums.
  private fun salsa208(s: IntArray) {
    val x0 = s[0]; val x1 = s[1]; val x2 = s[2]; val x3 = s[3]
    val x4 = s[4]; val x5 = s[5]; val x6 = s[6]; val x7 = s[7]
    val x8 = s[8]; val x9 = s[9]; val x10 = s[10]; val x11 = s[11]
    val x12 = s[12]; val x13 = s[13]; val x14 = s[14]; val x15 = s[15]
    var a0 = x0; var a1 = x1; var a2 = x2; var a3 = x3
    var a4 = x4; var a5 = x5; var a6 = x6; var a7 = x7
    var a8 = x8; var a9 = x9; var a10 = x10; var a11 = x11
    var a12 = x12; var a13 = x13; var a14 = x14; var a15 = x15
    for (i in 0 until 4) {
      a4 = a4 xor (a0 + a12).rotateLeft(7); a8 = a8 xor (a4 + a0).rotateLeft(9)
      a12 = a12 xor (a8 + a4).rotateLeft(13); a0 = a0 xor (a12 + a8).rotateLeft(18)
      a9 = a9 xor (a5 + a1).rotateLeft(7); a13 = a13 xor (a9 + a5).rotateLeft(9)
      a1 = a1 xor (a13 + a9).rotateLeft(13); a5 = a5 xor (a1 + a13).rotateLeft(18)
      a14 = a14 xor (a10 + a6).rotateLeft(7); a2 = a2 xor (a14 + a10).rotateLeft(9)
      a6 = a6 xor (a2 + a14).rotateLeft(13); a10 = a10 xor (a6 + a2).rotateLeft(18)
      a3 = a3 xor (a15 + a11).rotateLeft(7); a7 = a7 xor (a3 + a15).rotateLeft(9)
      a11 = a11 xor (a7 + a3).rotateLeft(13); a15 = a15 xor (a11 + a7).rotateLeft(18)
      a1 = a1 xor (a0 + a3).rotateLeft(7); a2 = a2 xor (a1 + a0).rotateLeft(9)
      a3 = a3 xor (a2 + a1).rotateLeft(13); a0 = a0 xor (a3 + a2).rotateLeft(18)
      a6 = a6 xor (a5 + a4).rotateLeft(7); a7 = a7 xor (a6 + a5).rotateLeft(9)
      a4 = a4 xor (a7 + a6).rotateLeft(13); a5 = a5 xor (a4 + a7).rotateLeft(18)
      a11 = a11 xor (a10 + a9).rotateLeft(7); a8 = a8 xor (a11 + a10).rotateLeft(9)
      a9 = a9 xor (a8 + a11).rotateLeft(13); a10 = a10 xor (a9 + a8).rotateLeft(18)
      a12 = a12 xor (a15 + a14).rotateLeft(7); a13 = a13 xor (a12 + a15).rotateLeft(9)
      a14 = a14 xor (a13 + a12).rotateLeft(13); a15 = a15 xor (a14 + a13).rotateLeft(18)
    }
    // This feed-forward adds the input words back in. Int addition wraps mod 2^32, as Salsa20
    // requires.
    s[0] = x0 + a0; s[1] = x1 + a1; s[2] = x2 + a2; s[3] = x3 + a3
    s[4] = x4 + a4; s[5] = x5 + a5; s[6] = x6 + a6; s[7] = x7 + a7
    s[8] = x8 + a8; s[9] = x9 + a9; s[10] = x10 + a10; s[11] = x11 + a11
    s[12] = x12 + a12; s[13] = x13 + a13; s[14] = x14 + a14; s[15] = x15 + a15
  }

  /**
   * The top byte needs no mask, because shl 24 discards the sign-extended bits.
   */
  private fun le(b: ByteArray, o: Int): Int =
    (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8) or
      ((b[o + 2].toInt() and 0xff) shl 16) or (b[o + 3].toInt() shl 24)

  private fun putLe(b: ByteArray, o: Int, v: Int) {
    b[o] = v.toByte()
    b[o + 1] = (v ushr 8).toByte()
    b[o + 2] = (v ushr 16).toByte()
    b[o + 3] = (v ushr 24).toByte()
  }

  fun hex(b: ByteArray): String {
    val hex = "0123456789abcdef"
    val sb = StringBuilder(b.size * 2)
    for (x in b) {
      // Digits are lowercase, matching the case of RFC_1 and RFC_2.
      sb.append(hex[(x.toInt() ushr 4) and 15])
      sb.append(hex[x.toInt() and 15])
    }
    return sb.toString()
  }

  /**
   * These are the expected 64-byte outputs of vectors 1 and 2, as lowercase hex.
   */
  const val RFC_1 = "77d6576238657b203b19ca42c18a0497f16b4844e3074ae8dfdffa3fede21442fcd0069ded0948f8326a753a0fc81f17e8d3e0fb2e0d3628cf35e20c38d18906"
  const val RFC_2 = "fdbabe1c9d3472007856e7190d01e9fe7c6ad7cbc8237830e77376634b3731622eaf30d92e22a3886ff109279d9830dac727afb94a83ee6d8360cbdfa2cc0640"
}
