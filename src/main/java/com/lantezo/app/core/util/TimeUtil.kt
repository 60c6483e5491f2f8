/*
 * Keeps a server clock offset and turns epoch timestamps into chat-style labels. updateServerTime
 * stores the offset, and now() adds it to the device clock. Each formatter compares a timestamp
 * with now() through daysBetween, which counts local calendar days. Until updateServerTime runs,
 * the offset is zero and labels follow the device clock. The time zone is read once, when the
 * object loads.
 */
package com.lantezo.app.core.util

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * 时间工具：服务器时间对齐 + 会话列表/消息列表 的时间文案。
 *
 * 天数差以自然日边界（本地时区 startOfDay）计算。
 */
object TimeUtil {

    private const val TAG = "TimeUtil"

    private val ZONE: ZoneId = ZoneId.systemDefault()

    private val FMT_HM = DateTimeFormatter.ofPattern("HH:mm", Locale.CHINA)
    private val FMT_MD = DateTimeFormatter.ofPattern("M月d日", Locale.CHINA)
    private val FMT_YMD = DateTimeFormatter.ofPattern("yyyy年M月d日", Locale.CHINA)
    private val FMT_YMD_SLASH = DateTimeFormatter.ofPattern("yyyy/M/d", Locale.CHINA)
    /**
     * EEE with Locale.CHINA yields the short Chinese weekday name used by the 2–6 day branches.
     */
    private val FMT_WEEK = DateTimeFormatter.ofPattern("EEE", Locale.CHINA)

    // 与服务器时间的偏移（serverTime - clientTime）。
    @Volatile
    var clockSkewMs: Long = 0L
        private set

    /** 校正：从服务器响应 / 事件中读到的权威时间戳。*/
    fun updateServerTime(serverEpochMs: Long, clientEpochMs: Long = System.currentTimeMillis()) {
        // Example: a server time of 1_000_500 and a client time of 1_000_000 give a skew of 500,
        // so now() runs 500 ms ahead of the device. A device clock that runs fast gives a negative
        // skew.
        clockSkewMs = serverEpochMs - clientEpochMs
        Logger.d(TAG, "clockSkew=$clockSkewMs ms")
    }

    /** 当前"对齐后"的时间戳。*/
    fun now(): Long = System.currentTimeMillis() + clockSkewMs

    /** 取给定时间戳所在日期的 startOfDay（ms）。*/
    fun startOfDay(epochMs: Long): Long =
        LocalDate.ofInstant(Instant.ofEpochMilli(epochMs), ZONE)
            .atStartOfDay(ZONE)
            .toInstant()
            .toEpochMilli()

    /** 两个时间戳是否在同一个自然日。*/
    fun isSameDay(a: Long, b: Long): Boolean = startOfDay(a) == startOfDay(b)

    /**
     * 消息时间文案：
     * 今天 今天 HH:mm，昨天 昨天 HH:mm，2–6 天前 周X HH:mm，更早 M月d日 HH:mm
     */
    fun formatMessageTime(epochMs: Long): String {
        val dt = LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMs), ZONE)
        val days = daysBetween(epochMs, now())
        return when {
            days == 0 -> "今天 ${FMT_HM.format(dt)}"
            days == 1 -> "昨天 ${FMT_HM.format(dt)}"
            // Limiting this branch to six days back means a weekday name never stands for two
            // different dates.
            days in 2..6 -> "${FMT_WEEK.format(dt)} ${FMT_HM.format(dt)}"
            else -> "${FMT_MD.format(dt)} ${FMT_HM.format(dt)}"
        }
    }

    /** 日期分隔条文案：今天 / 昨天 / 周X / yyyy年M月d日。*/
    fun formatDateDivider(epochMs: Long): String {
        val dt = LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMs), ZONE)
        val days = daysBetween(epochMs, now())
        return when {
            days == 0 -> "今天"
            days == 1 -> "昨天"
            days in 2..6 -> FMT_WEEK.format(dt)
            else -> FMT_YMD.format(dt)
        }
    }

    /**
     * 会话列表右侧时间：
     * 今天 HH:mm，昨天 昨天，2–6 天前 周X，更早 yyyy/M/d
     */
    fun formatConversationTime(epochMs: Long): String {
        val dt = LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMs), ZONE)
        val days = daysBetween(epochMs, now())
        return when {
            days == 0 -> FMT_HM.format(dt)
            days == 1 -> "昨天"
            days in 2..6 -> FMT_WEEK.format(dt)
            else -> FMT_YMD_SLASH.format(dt)
        }
    }

    /** 相对时间（"刚刚"、"N 分钟前"、"N 小时前"、"昨天"、"yyyy/M/d"）。*/
    fun formatRelative(epochMs: Long): String {
        // Future timestamps clamp to 0 and show as just now.
        val diff = (now() - epochMs).coerceAtLeast(0L)
        return when {
            diff < MS_PER_MINUTE -> "刚刚"
            // Integer division floors the value: a 90_000 ms gap shows 1 minute.
            diff < MS_PER_HOUR -> String.format(Locale.CHINA, "%d 分钟前", diff / MS_PER_MINUTE)
            // The calendar check keeps hour counts within today. For example, 22:00 yesterday seen
            // at 01:00 is only 3 hours old but gets the yesterday label.
            diff < MS_PER_DAY && daysBetween(epochMs, now()) == 0 ->
                String.format(Locale.CHINA, "%d 小时前", diff / MS_PER_HOUR)
            daysBetween(epochMs, now()) == 1 -> "昨天"
            else -> FMT_YMD_SLASH.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMs), ZONE))
        }
    }

    /** 时长（音视频气泡）：m:ss */
    fun formatDuration(durationMs: Long): String {
        // Negative input counts as zero, and minutes are not capped: 125_400 ms gives 2:05, and
        // 3_700_000 ms gives 61:40.
        val totalSec = (durationMs.coerceAtLeast(0L) / 1000).toInt()
        val m = totalSec / 60
        val s = totalSec % 60
        return String.format(Locale.CHINA, "%d:%02d", m, s)
    }

    /** 用 startOfDay 差值而非 24 小时差值，避免跨天午夜边界抖动。 */
    fun daysBetween(fromMs: Long, toMs: Long): Int {
        val from = startOfDay(fromMs)
        val to = startOfDay(toMs)
        // Both ends are local midnights, so this counts calendar days; rounding absorbs the hour
        // a daylight-saving day lacks or adds. A timestamp on a later day than now gives a
        // negative count, which falls to the full-date branches.
        return Math.round((to - from).toDouble() / MS_PER_DAY).toInt()
    }

    /**
     * These are declared after they are used, which const values allow; MS_PER_DAY is 86_400_000.
     */
    private const val MS_PER_MINUTE = 60_000L
    private const val MS_PER_HOUR = 60 * MS_PER_MINUTE
    private const val MS_PER_DAY = 24 * MS_PER_HOUR
}
