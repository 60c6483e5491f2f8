/*
 * Counts reconnect attempts and turns an attempt number into a wait time, using exponential
 * backoff from baseDelayMs capped at maxDelayMs and spread by random jitter. nextAttempt and reset
 * are synchronized, so the counter and its timestamp change together. The getters read the
 * volatile fields without locking.
 */
package com.lantezo.app.data.remote.ws

import kotlin.math.pow
import kotlin.random.Random

class ReconnectPolicy(
    private val baseDelayMs: Long = BASE_DELAY_MS,
    private val maxDelayMs: Long = MAX_DELAY_MS,
    private val jitterFactor: Float = JITTER_FACTOR,
    private val random: Random = Random.Default,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    @Volatile private var attempt: Int = 0
    @Volatile private var lastAttemptAtMillis: Long = 0

    /**
     * 加锁自增 attempt + 记录 lastAttemptAt。返回更新后的 attempt 值，
     * 调用方直接用返回值即可，避免再读一次 attempt 字段被并发 reset 干扰。
     */
    @Synchronized
    fun nextAttempt(): Int {
        attempt++
        lastAttemptAtMillis = clock()
        return attempt
    }

    fun currentAttempt(): Int = attempt

    fun lastAttemptAt(): Long = lastAttemptAtMillis

    @Synchronized
    fun reset() {
        attempt = 0
        lastAttemptAtMillis = 0
    }

    fun delayFor(attempt: Int): Long {
        val base = baseDelayFor(attempt)
        if (jitterFactor <= 0f) return base
        // The jitter is uniform in [-jitterFactor, jitterFactor). With the defaults, a 4000 ms
        // base lands between 3200 and 4800 ms.
        val jitter = (random.nextFloat() * 2f - 1f) * jitterFactor
        val jittered = (base * (1f + jitter)).toLong()
        // At attempt 1, negative jitter is lost, so the result is at least 1000 ms. At the 30000
        // ms cap, positive jitter is cut off.
        return jittered.coerceIn(baseDelayMs, maxDelayMs)
    }

    /**
     * base 公式：2^(attempt-1) * baseDelayMs，clamped 到 [baseDelayMs, maxDelayMs]。
     * 把 attempt-1 先 clamp 到 MAX_EXPONENT，避免 2^n 跑飞到 Long overflow。
     */
    fun baseDelayFor(attempt: Int): Long {
        val n = attempt.coerceAtLeast(1)
        val exp = (n - 1).coerceAtMost(MAX_EXPONENT)
        // For example, attempt 3 gives 1000 * 2^2 = 4000 ms, while attempt 6 would give 32000 ms
        // and is capped to 30000.
        val raw = (baseDelayMs * 2.0.pow(exp.toDouble())).toLong()
        return raw.coerceAtMost(maxDelayMs).coerceAtLeast(baseDelayMs)
    }

    companion object {
        const val BASE_DELAY_MS = 1_000L
        const val MAX_DELAY_MS = 30_000L
        const val JITTER_FACTOR = 0.2f
        private const val MAX_EXPONENT = 20
    }
}
