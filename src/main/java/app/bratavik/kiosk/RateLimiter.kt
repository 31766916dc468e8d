package app.bratavik.kiosk

import kotlin.collections.ArrayDeque

/**
 * Small per-client admission window over the last minute.
 *
 * [admit] returns zero when a client is allowed to run immediately. A positive
 * value is the number of seconds the client should wait; -1 means the client
 * has reached twice the limit and should be refused.
 */
class RateLimiter(
    private val perMinute: Int,
    private val maxClients: Int,
    private val clock: () -> Long,
) {
    /**
     * Access order with eviction above maxClients drops the least recently used client.
     */
    private val hits =
        object : LinkedHashMap<String, ArrayDeque<Long>>(16, 0.75f, true) {
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<String, ArrayDeque<Long>>?,
            ): Boolean = size > maxClients
        }

    @Synchronized
    fun admit(ip: String): Long {
        val now = clock()
        val window = hits.getOrPut(ip) { ArrayDeque() }
        // Timestamps of 60 s or older drop out of the window.
        while (window.isNotEmpty() && now - window.first() >= 60_000L) {
            window.removeFirst()
        }
        // A refused call adds no timestamp, so the window holds at most twice perMinute entries.
        if (window.size >= perMinute * 2) return -1L
        window.addLast(now)
        if (window.size <= perMinute) return 0L
        // Example: the oldest hit is at 0 and now is 10 000 ms. 60 999 - 10 000 = 50 999 ms, so
        // the client waits 50 s.
        val waitMs = 60_999L - (now - window.first())
        return maxOf(1L, waitMs / 1_000L)
    }
}
