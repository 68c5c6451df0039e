/*
 * Masks sensitive strings and reformats date-time strings, all as extensions on String. The
 * masking functions keep a few leading and trailing characters and star out the rest, and
 * maskPhoneNumber and maskIdCard route through maskCustom. Every date formatter except
 * formatToSmartDateTime calls formatToDate with a fixed output pattern. formatToSmartDateTime
 * picks its pattern by comparing the parsed time with the start of today, yesterday and this year.
 * None of them throw on input they cannot parse; they return the receiver unchanged.
 */
package com.quavobex.taole.ext

/**
 * 脱敏手机号、身份证号等敏感信息
 * @return 处理后的字符串
 */
fun String.maskSensitiveInfo(): String {
    // Needed: for an empty string the code-point count is 0, which would reach the else branch and
    // call repeat with -2.
    if (isEmpty()) return this
    // 按码点计数，处理多字节字符的脱敏
    return when (val codePointCount = codePointCount(0, length)) {
        1 -> "*"
        // Counting goes by code points, so a surrogate pair stays whole. "abcde" has 5 code points
        // and gives "a***e", and "ab" gives "a*".
        2 -> "${getFirstCodePoint()}*"
        else -> "${getFirstCodePoint()}${"*".repeat(codePointCount - 2)}${getLastCodePoint()}"
    }
}

/**
 * 获取字符串的第一个字符（支持多字节字符）
 */
private fun String.getFirstCodePoint(): String {
    if (isEmpty()) return ""
    val firstCodePoint = codePointAt(0)
    return String(Character.toChars(firstCodePoint))
}

/**
 * 获取字符串的最后一个字符（支持多字节字符）
 */
private fun String.getLastCodePoint(): String {
    if (isEmpty()) return ""
    val lastCodePoint = codePointBefore(length)
    return String(Character.toChars(lastCodePoint))
}

/**
 * 全脱敏处理
 * @return 始终返回"****"
 */
fun String.maskFullSensitive(): String {
    // The receiver is ignored, so even an empty string or a long one yields exactly four stars.
    return "****"
}

/** The same two, called with the text as their argument. */
@JvmName("maskSensitiveInfoOf")
fun maskSensitiveInfo(text: String) = text.maskSensitiveInfo()
@JvmName("maskFullSensitiveOf")
fun maskFullSensitive(text: String) = text.maskFullSensitive()

/**
 * 自定义脱敏处理（可设置保留前后字符数量）
 * @param prefixCount 前部保留字符数量，默认2
 * @param suffixCount 后部保留字符数量，默认2
 * @param maskChar 用于遮盖的字符，默认"*"
 * @param minLengthToMask 触发脱敏的最小长度，默认4
 * @return 处理后的字符串
 */
fun String.maskCustom(
    prefixCount: Int = 2,
    suffixCount: Int = 2,
    maskChar: Char = '*',
    minLengthToMask: Int = 4
): String {
    if (prefixCount < 0 || suffixCount < 0) {
        throw IllegalArgumentException("前后保留字符数量不能为负数")
    }

    // Unlike maskSensitiveInfo, this counts UTF-16 chars, not code points. A length equal to
    // minLengthToMask is also left unmasked.
    if (isEmpty() || length <= minLengthToMask) {
        return this
    }

    // 处理前后保留字符超过总长度的情况
    if (prefixCount + suffixCount >= length) {
        return this
    }

    val prefix = substring(0, prefixCount)
    val suffix = substring(length - suffixCount)
    // With the defaults, "abcdefgh" (8 chars) keeps "ab" and "gh" and masks 4, giving "ab****gh".
    val maskCount = length - prefixCount - suffixCount

    return "$prefix${maskChar.toString().repeat(maskCount)}$suffix"
}

/**
 * 手机号脱敏（保留前3后3位，例如：131****234）
 */
fun String.maskPhoneNumber(): String {
    return if (length >= 7) {
        // Because maskCustom returns unchanged when length <= 7, a 7-char input is never masked.
        // An 11-char "12345678901" becomes "123*****901".
        this.maskCustom(3, 3, minLengthToMask = 7)
    } else {
        this
    }
}

/**
 * 身份证号脱敏（保留前3后3位）
 */
fun String.maskIdCard(): String {
    return if (length >= 10) {
        // As with phone numbers, exactly 10 chars stays unmasked. An 18-char ID keeps 3 + 3 and
        // gets 12 stars.
        this.maskCustom(3, 3, minLengthToMask = 10)
    } else {
        this
    }
}

/**
 * Kotlin扩展方法：去除字符串两端的所有引号字符
 * 包括：单引号、双引号、中文引号（左引号、右引号、左双引号、右双引号）
 */
fun String.removeQuotes(): String {
    if (this.isEmpty()) return this

    // Trimming happens once, before the loop, so whitespace inside the quotes survives: "' a '"
    // becomes " a ".
    var result = this.trim()
    var previousLength: Int
    // 反复去除，直到不再变化或为空
    do {
        previousLength = result.length
        // Each regex removes a whole run, so "“'abc'”" becomes "abc" in the first pass. The second
        // pass sees no length change and stops the loop.
        result = result.replace(Regex("^['\"‘’“”]+"), "")
            .replace(Regex("['\"‘’“”]+$"), "")
    } while (result.length != previousLength && result.isNotEmpty())

    return result
}


/**
 * 时间字符串格式化扩展方法
 * @param inputFormat 输入时间字符串的格式
 * @param outputFormat 输出时间字符串的格式
 * @return 格式化后的时间字符串，如果解析失败则返回原字符串
 */
fun String.formatToDate(
    inputFormat: String = "yyyy-MM-dd HH:mm:ss",
    outputFormat: String = "yyyy年MM月dd日"
): String {
    if (this.isEmpty()) return this

    return try {
        // New formatters are built on every call, with the default locale.
        // DateFormat.parse(String) may ignore trailing text and throws when the start of the
        // string does not match; that exception lands in the catch.
        val inputSdf = java.text.SimpleDateFormat(inputFormat, java.util.Locale.getDefault())
        val outputSdf = java.text.SimpleDateFormat(outputFormat, java.util.Locale.getDefault())
        val date = inputSdf.parse(this)
        date?.let { outputSdf.format(it) } ?: this
    } catch (_: Exception) {
        this
    }
}

/**
 * 时间字符串格式化扩展方法 - 中文格式
 * 将"2023-07-31 12:00:00"格式化为"2023年07月31日"
 */
fun String.formatToChineseDate(): String {
    // Same as calling formatToDate with no arguments, since this output pattern is already the
    // default.
    return this.formatToDate(outputFormat = "yyyy年MM月dd日")
}

/**
 * 时间字符串格式化扩展方法 - 简洁格式
 * 将"2023-07-31 12:00:00"格式化为"2023/07/31"
 */
fun String.formatToSlashDate(): String {
    return this.formatToDate(outputFormat = "yyyy/MM/dd")
}

/**
 * 时间字符串格式化扩展方法 - 只显示日期
 * 将"2023-07-31 12:00:00"格式化为"2023-07-31"
 */
fun String.formatToDashDate(): String {
    return this.formatToDate(outputFormat = "yyyy-MM-dd")
}

/**
 * 时间字符串格式化扩展方法 - 只显示月日
 * 将"2023-07-31 12:00:00"格式化为"07月31日"
 */
fun String.formatToMonthDay(): String {
    return this.formatToDate(outputFormat = "MM月dd日")
}

/**
 * 时间字符串格式化扩展方法 - 只显示年月
 * 将"2023-07-31 12:00:00"格式化为"2023年07月"
 */
fun String.formatToYearMonth(): String {
    return this.formatToDate(outputFormat = "yyyy年MM月")
}

/**
 * 时间字符串格式化扩展方法 - 带时间
 * 将"2023-07-31 12:00:00"格式化为"2023年07月31日 12时00分"
 */
fun String.formatToChineseDateTime(): String {
    return this.formatToDate(outputFormat = "yyyy年MM月dd日 HH时mm分")
}

/**
 * 时间字符串格式化扩展方法 - 智能格式化
 * 根据时间远近自动选择合适的格式：
 * - 今天：显示时间，如"今天 14:30"
 * - 昨天：显示"昨天 14:30"
 * - 今年：显示"07月31日 14:30"
 * - 往年：显示"2023年07月31日 14:30"
 */
fun String.formatToSmartDateTime(): String {
    if (this.isEmpty()) return this

    return try {
        val inputSdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
        // Input must use the fixed "yyyy-MM-dd HH:mm:ss" pattern. Anything else returns the
        // receiver through the parse failure or this null check.
        val targetDate = inputSdf.parse(this) ?: return this

        val calendar = java.util.Calendar.getInstance()

        // 今天的开始时间
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 0)
        calendar.set(java.util.Calendar.MINUTE, 0)
        calendar.set(java.util.Calendar.SECOND, 0)
        calendar.set(java.util.Calendar.MILLISECOND, 0)
        // Calendar.getInstance() starts at the current moment; zeroing these fields gives local
        // midnight today.
        val todayStart = calendar.time

        // 昨天的开始时间
        calendar.add(java.util.Calendar.DAY_OF_YEAR, -1)
        // Moving back one day from midnight gives midnight yesterday, which is the lower bound for
        // the "昨天" branch.
        val yesterdayStart = calendar.time

        // 今年的开始时间
        calendar.time = todayStart
        // The calendar is reset to todayStart first because it now points at yesterday. On the
        // first day of a year, yesterday falls in the previous year, and setting DAY_OF_YEAR to 1
        // there would give the wrong January 1st.
        calendar.set(java.util.Calendar.DAY_OF_YEAR, 1)
        val thisYearStart = calendar.time

        // Branches run from newest bound to oldest, so the first match wins. Times later than now
        // also satisfy the first check and show as "今天".
        return when {
            // 今天
            targetDate >= todayStart -> {
                "今天 ${java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(targetDate)}"
            }
            // 昨天
            targetDate >= yesterdayStart -> {
                "昨天 ${java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(targetDate)}"
            }
            // 今年
            targetDate >= thisYearStart -> {
                // Covers anything from this year's January 1st midnight up to before yesterday's
                // midnight.
                java.text.SimpleDateFormat("MM月dd日 HH:mm", java.util.Locale.getDefault()).format(targetDate)
            }
            // 往年
            else -> {
                java.text.SimpleDateFormat("yyyy年MM月dd日 HH:mm", java.util.Locale.getDefault()).format(targetDate)
            }
        }
    } catch (_: Exception) {
        this
    }
}
