/*
 * Turns an epoch-millisecond timestamp into a Chinese relative label, falling back to a yyyy-MM-dd
 * date after a week.
 */
package com.lantezo.app.ui.feature.moments

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 相对时间文案（纯格式化）。 */
fun formatRelativeTime(ts: Long): String {
    if (ts <= 0L) return ""
    val diff = System.currentTimeMillis() - ts
    val sec = diff / 1000
    return when {
        sec < 60 -> "刚刚"
        // Integer division truncates, so 150 seconds gives "2 分钟前".
        sec < 3600 -> "${sec / 60} 分钟前"
        sec < 86_400 -> "${sec / 3600} 小时前"
        sec < 604_800 -> "${sec / 86_400} 天前"
        else -> SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            .format(Date(ts))
    }
}
