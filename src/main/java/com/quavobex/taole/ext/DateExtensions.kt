package com.quavobex.taole.ext

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 日期时间扩展函数工具类
 * 为String类型的日期时间提供扩展方法
 */

/**
 * 格式化日期为指定格式
 * @param targetFormat 目标格式，默认 "yyyy-MM-dd HH:mm:ss"
 * @param sourceFormat 源格式，默认 "yyyy-MM-dd HH:mm:ss"
 * @return 格式化后的日期字符串，失败返回原字符串
 */
fun String.formatDate(targetFormat: String = "yyyy-MM-dd HH:mm:ss", sourceFormat: String = "yyyy-MM-dd HH:mm:ss"): String {
    return try {
        val sourceSdf = SimpleDateFormat(sourceFormat, Locale.getDefault())
        val targetSdf = SimpleDateFormat(targetFormat, Locale.getDefault())
        // A null parse result or a thrown exception returns the receiver unchanged, so bad input
        // is shown as-is. Parsing and formatting use the default locale and time zone.
        sourceSdf.parse(this)?.let { targetSdf.format(it) } ?: this
    } catch (e: Exception) {
        this
    }
}

/**
 * 将日期字符串转换为Date对象
 * @param format 日期格式，默认 "yyyy-MM-dd HH:mm:ss"
 * @return Date对象，失败返回null
 */
fun String.toDate(format: String = "yyyy-MM-dd HH:mm:ss"): Date? {
    return try {
        val sdf = SimpleDateFormat(format, Locale.getDefault())
        sdf.parse(this)
    } catch (e: Exception) {
        null
    }
}

/**
 * 将日期字符串转换为友好显示格式
 * @return 友好显示的日期字符串
 */
fun String.toFriendlyDate(): String {
    return formatDate("yyyy年M月d日")
}

/** The same, called with the date as its argument. */
@JvmName("toFriendlyDateOf")
fun toFriendlyDate(date: String) = date.toFriendlyDate()

/**
 * 将日期字符串转换为短日期格式（月-日）
 * @return 短日期格式字符串
 */
fun String.toShortDate(): String {
    return formatDate("MM-dd")
}

/**
 * 将时间字符串转换为时分格式（HH:mm）
 * @return 时分格式字符串
 */
fun String.toTimeOnly(): String {
    return formatDate("HH:mm")
}

/**
 * 将日期字符串转换为日期格式（yyyy-MM-dd）
 * @return 日期格式字符串
 */
fun String.toDateOnly(): String {
    return formatDate("yyyy-MM-dd")
}

/**
 * 判断日期是否是今天
 * @return true表示是今天
 */
fun String.isToday(): Boolean {
    return toDate()?.let { date ->
        val today = Calendar.getInstance()
        val targetDate = Calendar.getInstance().apply { time = date }
        
        // Matching year and day of year means the time of day is ignored.
        today.get(Calendar.YEAR) == targetDate.get(Calendar.YEAR) &&
        today.get(Calendar.DAY_OF_YEAR) == targetDate.get(Calendar.DAY_OF_YEAR)
    } ?: false
}

/**
 * 判断日期是否是明天
 * @return true表示是明天
 */
fun String.isTomorrow(): Boolean {
    // Adding one day rolls over the year, so the day after 31 Dec matches 1 Jan of the following
    // year.
    return toDate()?.let { date ->
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
        val targetDate = Calendar.getInstance().apply { time = date }
        
        tomorrow.get(Calendar.YEAR) == targetDate.get(Calendar.YEAR) &&
        tomorrow.get(Calendar.DAY_OF_YEAR) == targetDate.get(Calendar.DAY_OF_YEAR)
    } ?: false
}

/**
 * 获取相对时间描述
 * @return 相对时间描述（今天、明天、后天、X天后）
 */
fun String.getRelativeTimeDescription(): String {
    return when {
        isToday() -> "今天"
        isTomorrow() -> "明天"
        else -> {
            val date = toDate()
            if (date != null) {
                // Counts calendar days from today. A target five days ahead gives 5, shown
                // as "5天后". A value of 2 gives "后天", and anything else falls back to
                // toFriendlyDate.
                val daysDiff = getDaysFromNow()
                
                when {
                    daysDiff == 2 -> "后天"
                    daysDiff > 0 && daysDiff <= 7 -> "${daysDiff}天后"
                    else -> toFriendlyDate()
                }
            } else {
                this
            }
        }
    }
}

/**
 * 获取日期的时间戳
 * @return 时间戳，失败返回0
 */
fun String.getTimestamp(): Long {
    return toDate()?.time ?: 0L
}

/**
 * 判断日期是否已过期
 * @return true表示已过期
 */
fun String.isExpired(): Boolean {
    val timestamp = getTimestamp()
    // An unparseable string yields 0, which this check excludes, so such strings never count as
    // expired.
    return timestamp > 0 && timestamp < System.currentTimeMillis()
}

/**
 * 计算从现在到指定日期的天数差
 * @return 天数差，失败返回0
 */
fun String.getDaysFromNow(): Int {
    return toDate()?.let { date ->
        val now = Calendar.getInstance()
        val target = Calendar.getInstance().apply { time = date }
        
        // 重置时间到00:00:00
        now.set(Calendar.HOUR_OF_DAY, 0)
        now.set(Calendar.MINUTE, 0)
        now.set(Calendar.SECOND, 0)
        now.set(Calendar.MILLISECOND, 0)
        
        target.set(Calendar.HOUR_OF_DAY, 0)
        target.set(Calendar.MINUTE, 0)
        target.set(Calendar.SECOND, 0)
        target.set(Calendar.MILLISECOND, 0)
        
        // Both calendars were set to midnight, so this counts calendar days: today 23:00 to
        // tomorrow 01:00 gives 1. The division is rounded to the nearest whole day.
        val diffInMillis = target.timeInMillis - now.timeInMillis
        Math.round(diffInMillis / (1000.0 * 60 * 60 * 24)).toInt()
    } ?: 0
}
