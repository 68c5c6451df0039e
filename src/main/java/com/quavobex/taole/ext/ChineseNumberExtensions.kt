/*
 * Turns an Int into Chinese numerals for 0 to 99. A negative number gets a prefix and recurses on
 * its absolute value. Numbers above 99 come back as plain digits.
 */
package com.quavobex.taole.ext

/**
 * 将数字转换为中文汉字（支持0-99）
 */
fun Int.toChineseNumber(): String {
    // Example: -12 gives "负十二", and -100 gives "负100" because 100 is out of range.
    if (this < 0) return "负${(-this).toChineseNumber()}"
    
    return when (this) {
        0 -> "零"
        1 -> "一"
        2 -> "二"
        3 -> "三"
        4 -> "四"
        5 -> "五"
        6 -> "六"
        7 -> "七"
        8 -> "八"
        9 -> "九"
        10 -> "十"
        11 -> "十一"
        12 -> "十二"
        13 -> "十三"
        14 -> "十四"
        15 -> "十五"
        16 -> "十六"
        17 -> "十七"
        18 -> "十八"
        19 -> "十九"
        20 -> "二十"
        in 21..99 -> {
            // Example: 45 gives tens 4 → "四十" and ones 5 → "五", so the result is "四十五".
            val tens = this / 10
            val ones = this % 10
            val tensPart = when (tens) {
                2 -> "二十"
                3 -> "三十"
                4 -> "四十"
                5 -> "五十"
                6 -> "六十"
                7 -> "七十"
                8 -> "八十"
                9 -> "九十"
                else -> "${tens.toChineseNumber()}十"
            }
            // A zero ones digit adds nothing, so 30 gives "三十" and not "三十零".
            val onesPart = if (ones == 0) "" else ones.toChineseNumber()
            "$tensPart$onesPart"
        }
        else -> this.toString() // 超出99范围时返回阿拉伯数字
    }
}

/** The same, called with the number as its argument. */
@JvmName("toChineseNumberOf")
fun toChineseNumber(number: Int) = number.toChineseNumber()
