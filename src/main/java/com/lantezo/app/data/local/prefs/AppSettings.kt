/*
 * Holds an immutable snapshot of app settings, where each constructor default applies when no
 * value is given and copy() produces changed variants.
 */
package com.lantezo.app.data.local.prefs

/**
 * 应用设置快照。
 *
 * themeMode：dark / light / system（默认 system）。
 * glassQuality：玻璃强度（默认 1.0）。
 * motionEnabled：动效开关（默认开）。
 * serverBaseUrl：服务端地址覆盖；null 表示未覆盖。
 * messageNotify：消息提醒全局开关（默认开）。
 * soundEnabled：声音开关（默认开）。
 * fontSizeScale：字号档位百分比（默认 100）。
 */
data class AppSettings(
    val themeMode: String = THEME_SYSTEM,
    val glassQuality: Float = 1.0f,
    val motionEnabled: Boolean = true,
    val serverBaseUrl: String? = null,
    val messageNotify: Boolean = true,
    val soundEnabled: Boolean = true,
    val fontSizeScale: Int = 100
) {
    /**
     * The three theme strings; themeMode defaults to THEME_SYSTEM, and nothing in this class
     * rejects any other string.
     */
    companion object {
        const val THEME_DARK = "dark"
        const val THEME_LIGHT = "light"
        const val THEME_SYSTEM = "system"
    }
}
