/*
 * Maps characters to an uppercase index letter for contact grouping and sorting. ASCII letters and
 * digits pass through. Other characters are encoded as GBK, and their two-byte code is placed
 * among 23 ascending boundaries in SECTION_BOUNDARIES; each boundary pairs with the letter at the
 * same index in FIRST_LETTERS. Anything that cannot be placed yields '#'.
 */
package com.lantezo.app.core.util

import java.nio.charset.Charset

/**
 * 轻量拼音首字母工具（按 GB2312 一级汉字区 23 段定界，无需第三方库）。
 * 用于联系人 A–Z 索引分组与按拼音排序。
 * <p>
 * 非汉字的 ASCII：字母取首字母大写，数字保持原样，其他符号归 "#"。
 */
object Pinyin {
    private const val OTHER = '#'
    private val FIRST_LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ" // 23 个（无 I、U、V）
    // GB2312 一级汉字 23 个拼音首字母分界点（区位码，实用近似值）
    private val SECTION_BOUNDARIES = intArrayOf(
        1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787,
        3106, 3212, 3472, 3635, 3722, 3730, 3858, 4027, 4086,
        4390, 4558, 4684, 4925, 5249
    )

    private val GBK: Charset by lazy { Charset.forName("GBK") }

    /** 返回字符首字母大写（A–Z），非汉字为其本身（大写）或 '#'。*/
    fun firstLetter(ch: Char): Char {
        return runCatching {
            when {
                ch in 'A'..'Z' -> ch
                ch in 'a'..'z' -> ch.uppercaseChar()
                ch in '0'..'9' -> ch
                else -> firstLetterOfChinese(ch)
            }
        }.getOrDefault(OTHER)
    }

    /** 取字符串首个字符的首字母；空串返回 '#'。*/
    fun initial(text: String?): Char {
        val first = text?.trim()?.firstOrNull() ?: return OTHER
        return firstLetter(first)
    }

    /** 多音字（如"重"）仅取单音，可接受；此处提供按字符的便捷取值 */
    fun initials(text: String?, limit: Int = 8): String {
        if (text.isNullOrBlank()) return "#"
        val sb = StringBuilder()
        for (ch in text.trim()) {
            // limit counts output letters, and each input character, spaces included, adds exactly
            // one.
            if (sb.length >= limit) break
            sb.append(firstLetter(ch))
        }
        return sb.toString()
    }

    private fun firstLetterOfChinese(ch: Char): Char {
        val bytes = ch.toString().toByteArray(GBK)
        // Characters that GBK writes as one byte, such as ASCII punctuation, end here as '#'.
        if (bytes.size < 2) return OTHER
        val b1 = bytes[0].toInt() and 0xFF
        val b2 = bytes[1].toInt() and 0xFF
        // Example: bytes 0xB0 0xA1 give 16*100+1 = 1601; the loop stops at i = 1 because 1601 <
        // 1637, and it returns FIRST_LETTERS[0] = 'A'.
        val code = (b1 - 0xA0) * 100 + (b2 - 0xA0)
        // 低于首个分界点（符号区等）归 '#'
        if (code < SECTION_BOUNDARIES.first()) return OTHER
        for (i in SECTION_BOUNDARIES.indices) {
            if (code < SECTION_BOUNDARIES[i]) return FIRST_LETTERS[i - 1]
        }
        // Codes at or above the last boundary take the last letter.
        return FIRST_LETTERS.last()
    }

    /** 是否为常用汉字（在 23 段拼音表内） */
    fun isChinese(ch: Char): Boolean {
        val len = SECTION_BOUNDARIES.size
        val idx = sectionOf(ch)
        return idx in 0 until len
    }

    private fun sectionOf(ch: Char): Int {
        val bytes = runCatching { ch.toString().toByteArray(GBK) }.getOrNull() ?: return -1
        if (bytes.size < 2) return -1
        val b1 = bytes[0].toInt() and 0xFF
        val b2 = bytes[1].toInt() and 0xFF
        val code = (b1 - 0xA0) * 100 + (b2 - 0xA0)
        var idx = -1
        // Leaves idx at the last boundary not above code, or at -1 when code is below the first
        // boundary.
        for (i in SECTION_BOUNDARIES.indices) {
            if (code >= SECTION_BOUNDARIES[i]) idx = i else break
        }
        return idx
    }
}
