/*
 * Builds price, prize and plain-number strings, using DecimalFormat for the digits and
 * RelativeSizeSpan to scale parts of a SpannableString. formatPriceText and formatPrizeText do all
 * the span work; the other span-returning functions fix some of their arguments, and
 * safeFormatPrice first screens the value with isValidPrice. The String formatters work apart from
 * those, and each catches formatting exceptions and falls back to toString or a fixed text.
 * DecimalFormat is built without an explicit locale, so the decimal separator follows the default
 * locale, and rounding uses its default half-even mode.
 */
package com.quavobex.taole.utils

import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.Log
import java.text.DecimalFormat

/**
 * 文本格式化工具类
 * 用于格式化价格显示，实现货币符号和数值的不同字体大小效果
 */
object TextFormatUtils {
    
    private const val TAG = "TextFormatUtils"
    
    /**
     * 灵活的价格文本格式化方法
     * 支持货币符号大小、数值大小、格式精度的完全自定义
     * @param price 价格数值
     * @param currencySymbol 货币符号（默认"¥"，可自定义为"$"、"€"等）
     * @param currencyScale 货币符号大小比例（默认0.8）
     * @param numberScale 数值大小比例（默认1.2）
     * @param suffix 后缀文字（如"元"、"分"等，默认为空）
     * @param decimalPlaces 小数位数（默认2，可设置为0、1、2等）
     * @return 格式化后的SpannableString
     */
    fun formatPriceText(
        price: Double,
        currencySymbol: String = "¥",
        currencyScale: Float = 0.8f,
        numberScale: Float = 1.2f,
        suffix: String = "",
        decimalPlaces: Int = 2
    ): SpannableString {
        // Any exception in formatting or span setup, such as the IllegalArgumentException padEnd
        // throws for a negative decimalPlaces, lands in the catch and yields the unstyled
        // fallback.
        return try {
            // 根据小数位数参数格式化数字
            val formattedNumber = when (decimalPlaces) {
                // Rounds to a whole number half-even, so 2.5 gives 2 and 3.5 gives 4.
                0 -> DecimalFormat("0").format(price)
                2 -> {
                    // 对整数显示整数，对小数最多显示两位
                    val decimalFormat = DecimalFormat("0.00")
                    val formatted = decimalFormat.format(price)
                    // Comparing against the locale's own separator keeps the trim working where it
                    // is a comma. Traces: 3.0 gives 3.00 then 3; 1.5 gives 1.50 then 1.5; 2.25
                    // stays 2.25; 0.004 gives 0.00 then 0.
                    if (formatted.endsWith("${decimalFormat.decimalFormatSymbols.decimalSeparator}00")) {
                        formatted.substring(0, formatted.length - 3)  // 去掉.00
                    } else if (formatted.endsWith("0")) {
                        formatted.substring(0, formatted.length - 1)  // 去掉尾随0
                    } else {
                        formatted
                    }
                }
                else -> {
                    // Builds 0, the separator and decimalPlaces zeros, such as 0.000 for 3, so
                    // trailing zeros are kept.
                    val pattern = if (decimalPlaces != 0) "0.${"".padEnd(decimalPlaces, '0')}" else "0"
                    DecimalFormat(pattern).format(price)
                }
            }
            
            // 创建完整文本
            val fullText = "$currencySymbol$formattedNumber$suffix"
            // Symbol, digits and suffix sit back to back, so the spans are found by length alone:
            // for ¥, 1.5 and 元 the symbol covers 0 until 1, the number 1 until 4, and the suffix
            // the rest.
            val spannable = SpannableString(fullText)
            
            // 设置货币符号大小
            if (currencySymbol.isNotEmpty()) {
                // An empty symbol gets no span, and the number span then starts at 0.
                spannable.setSpan(
                    RelativeSizeSpan(currencyScale),
                    0,
                    currencySymbol.length,
                    SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            
            // 设置数字大小
            val numberStart = currencySymbol.length
            val numberEnd = numberStart + formattedNumber.length
            if (numberEnd <= fullText.length) {
                // No span covers the suffix, so it draws at the TextView's normal size.
                spannable.setSpan(
                    RelativeSizeSpan(numberScale),
                    numberStart,
                    numberEnd,
                    SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            
            spannable
            
        } catch (e: Exception) {
            // The fallback uses Double.toString, with no trimming and no scaling, giving text such
            // as ¥1.5 or ¥1.0E7.
            Log.e(TAG, "格式化价格文本失败: ${e.message}")
            // 回退到简单格式
            SpannableString("$currencySymbol$price$suffix")
        }
    }
   
    /**
     * 简单价格格式化（简化版）
     * 使用默认样式：符号0.8倍，数字1.2倍，最多保留2位小数
     * @param price 价格数值
     * @param suffix 后缀文字（如"元"、"分"等）
     * @return 格式化后的SpannableString
     */
    fun formatSimplePrice(
        price: Double,
        suffix: String = ""
    ): SpannableString {
        // Same arguments as formatDecimalPrice, so both return the same text and spans for the
        // same input.
        return formatPriceText(
            price = price,
            currencySymbol = "¥",
            currencyScale = 0.8f,
            numberScale = 1.2f,
            suffix = suffix,
            decimalPlaces = 2
        )
    }
    
    /**
     * 整数价格格式化
     * 不显示小数点，适合整数金额
     */
    fun formatIntegerPrice(
        price: Double,
        suffix: String = ""
    ): SpannableString {
        // Half-even rounding applies, so 9.5 shows as ¥10 and 8.5 as ¥8.
        return formatPriceText(
            price = price,
            currencySymbol = "¥",
            currencyScale = 0.8f,
            numberScale = 1.2f,
            suffix = suffix,
            decimalPlaces = 0
        )
    }
    
    
    /**
     * 高精度价格格式化
     * 最多保留2位小数
     */
    fun formatDecimalPrice(
        price: Double,
        suffix: String = ""
    ): SpannableString {
        return formatPriceText(
            price = price,
            currencySymbol = "¥",
            currencyScale = 0.8f,
            numberScale = 1.2f,
            suffix = suffix,
            decimalPlaces = 2
        )
    }
    
    /**
     * 美元价格格式化
     * 使用美元符号
     */
    fun formatDollarPrice(
        price: Double,
        suffix: String = ""
    ): SpannableString {
        // Only the symbol differs from formatSimplePrice; the trimming still uses the default
        // locale's separator.
        return formatPriceText(
            price = price,
            currencySymbol = "$",
            currencyScale = 0.8f,
            numberScale = 1.2f,
            suffix = suffix,
            decimalPlaces = 2
        )
    }
    
    /**
     * 自定义货币格式化
     * 支持使用任何货币符号
     */
    fun formatCustomPrice(
        price: Double,
        currencySymbol: String,
        suffix: String = "",
        decimalPlaces: Int = 2
    ): SpannableString {
        // Scales stay at 0.8 and 1.2; decimalPlaces is passed through, so 2 trims trailing zeros
        // and other counts keep them.
        return formatPriceText(
            price = price,
            currencySymbol = currencySymbol,
            currencyScale = 0.8f,
            numberScale = 1.2f,
            suffix = suffix,
            decimalPlaces = decimalPlaces
        )
    }
    
    /**
     * 高级自定义格式化
     * 完全自定义所有参数
     */
    fun formatAdvancedPrice(
        price: Double,
        currencySymbol: String = "¥",
        currencyScale: Float = 0.8f,
        numberScale: Float = 1.2f,
        suffix: String = "",
        decimalPlaces: Int = 1
    ): SpannableString {
        // Its default of one decimal goes through the padded-pattern branch, so 3.0 shows as ¥3.0
        // and 2.25 rounds half-even to ¥2.2.
        return formatPriceText(
            price = price,
            currencySymbol = currencySymbol,
            currencyScale = currencyScale,
            numberScale = numberScale,
            suffix = suffix,
            decimalPlaces = decimalPlaces
        )
    }
    
    /**
     * 验证价格是否有效
     * @param price 价格值
     * @return 是否为有效价格
     */
    fun isValidPrice(price: Double): Boolean {
        // Zero counts as valid; negative, NaN and infinite values do not.
        return price >= 0 && !price.isNaN() && !price.isInfinite() && !price.isNaN()
    }
    
    /**
     * 安全格式化价格（带异常处理）
     * @param price 价格值
     * @param suffix 后缀
     * @param defaultText 默认显示文本
     * @return 格式化后的SpannableString
     */
    fun safeFormatPrice(
        price: Double,
        suffix: String = "",
        defaultText: String = "--"
    ): SpannableString {
        // Invalid prices give defaultText with no spans, while valid ones get the ¥ symbol and the
        // two-decimal trimming of formatSimplePrice.
        return if (isValidPrice(price)) {
            formatSimplePrice(price, suffix)
        } else {
            SpannableString(defaultText)
        }
    }
    
    /**
     * 格式化奖项文本（如：全局赏、A赏、Last赏等）
     * 前缀和后缀可使用不同的大小比例
     * @param prizeText 奖项文本（如"全局"、"A"、"B"、"Last"等）
     * @param prizeSuffix 奖项后缀（默认"赏"）
     * @param prefixScale 奖项前缀大小比例（默认1.3）
     * @param suffixScale 奖项后缀大小比例（默认1.0）
     * @return 格式化后的SpannableString
     */
    fun formatPrizeText(
        prizeText: String,
        prizeSuffix: String = "赏",
        prefixScale: Float = 1.3f,
        suffixScale: Float = 1.0f
    ): SpannableString {
        // Splits the text into a prefix span and an optional suffix span by length, the same way
        // formatPriceText does.
        return try {
            // 创建完整文本
            val fullText = "$prizeText$prizeSuffix"
            val spannable = SpannableString(fullText)
            
            // 设置前缀字符串大小
            if (prizeText.isNotEmpty()) {
                // An empty prizeText gets no span, and any suffix span then starts at 0.
                spannable.setSpan(
                    RelativeSizeSpan(prefixScale),
                    0,
                    prizeText.length,
                    SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            
            // 设置后缀字符串大小（如果scale不是1.0）
            val suffixStart = prizeText.length
            val suffixEnd = fullText.length
            // A scale of exactly 1.0 changes nothing, so no span is added then; an empty
            // prizeSuffix also skips it.
            if (suffixStart < suffixEnd && suffixScale != 1.0f) {
                spannable.setSpan(
                    RelativeSizeSpan(suffixScale),
                    suffixStart,
                    suffixEnd,
                    SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            
            spannable
            
        } catch (e: Exception) {
            Log.e(TAG, "格式化奖项文本失败: ${e.message}")
            // 回退到简单格式
            SpannableString("$prizeText$prizeSuffix")
        }
    }
    
    /**
     * 简单奖项格式化（使用默认样式）
     * @param prizeText 奖项文本（如"全局"、"A"、"B"等）
     * @return 格式化后的SpannableString
     */
    fun formatSimplePrize(prizeText: String): SpannableString {
        // formatLastPrize, formatGlobalPrize and the A, B and C variants all come through here, so
        // they share the 1.3 prefix scale and the unscaled 赏 suffix.
        return formatPrizeText(
            prizeText = prizeText,
            prizeSuffix = "赏",
            prefixScale = 1.3f,
            suffixScale = 1.0f
        )
    }
    /**
     * 格式化Last奖项
     */
    fun formatLastPrize(): SpannableString {
        return formatSimplePrize("Last")
    }
    
    /**
     * 格式化全局奖项
     */
    fun formatGlobalPrize(): SpannableString {
        return formatSimplePrize("全局")
    }
    
    /**
     * 格式化A区奖项
     */
    fun formatAPrize(): SpannableString {
        return formatSimplePrize("A")
    }
    
    /**
     * 格式化B区奖项
     */
    fun formatBPrize(): SpannableString {
        return formatSimplePrize("B")
    }

    /**
     * 格式化C区奖项
     */
    fun formatCPrize(): SpannableString {
        return formatSimplePrize("C")
    }

    /**
     * 智能数字格式化：整数不显示小数点，小数保留有效数字
     * @param number 数字
     * @return 格式化后的字符串
     */
    fun formatSmartNumber(number: Double): String {
        return try {
            // 使用DecimalFormat格式化：0.## 表示最多显示2位小数，自动去掉尾随0
            val result = DecimalFormat("0.##").format(number)
            Log.d(TAG, "formatSmartNumber: input=$number, output=$result")
            result
        } catch (e: Exception) {
            Log.e(TAG, "格式化智能数字失败: ${e.message}")
            number.toString()
        }
    }
    
    /**
     * 自定义小数位格式化：智能格式化，最多指定位数的小数
     * @param number 数字
     * @param maxDecimalPlaces 最多显示的小数位数（默认2）
     * @return 格式化后的字符串
     */
    fun formatSmartNumberWithDecimal(number: Double, maxDecimalPlaces: Int = 2): String {
        return try {
            // Zero or negative counts fall back to the integer pattern; 3 gives 0.###, so 1.23456
            // prints as 1.235.
            val pattern = if (maxDecimalPlaces <= 0) {
                "0"
            } else {
                "0.${"".padEnd(maxDecimalPlaces, '#')}"
            }
            val result = DecimalFormat(pattern).format(number)
            Log.d(TAG, "formatSmartNumberWithDecimal: input=$number, maxDecimal=$maxDecimalPlaces, output=$result")
            result
        } catch (e: Exception) {
            Log.e(TAG, "格式化智能数字（自定义小数位）失败: ${e.message}")
            number.toString()
        }
    }
    
    /**
     * 智能价格数字格式化：整数显示整数，小数点保留最多2位
     * 特别优化的价格场景：对0.50显示0.5，对1.00显示1
     * @param price 价格数字
     * @return 格式化后的字符串
     */
    fun formatSmartPriceNumber(price: Double): String {
        return try {
            // 对价格使用特殊处理：优先去掉.00，然后去掉尾随0
            val decimalFormat = DecimalFormat("0.00")
            val formatted = decimalFormat.format(price)
            // Same trimming as the two-decimal branch of formatPriceText, but returned as plain
            // text with no symbol or spans.
            val result = if (formatted.endsWith("${decimalFormat.decimalFormatSymbols.decimalSeparator}00")) {
                formatted.substring(0, formatted.length - 3)  // 去掉.00
            } else if (formatted.endsWith("0")) {
                formatted.substring(0, formatted.length - 1)  // 去掉尾随0
            } else {
                formatted
            }
            Log.d(TAG, "formatSmartPriceNumber: input=$price, output=$result")
            result
        } catch (e: Exception) {
            Log.e(TAG, "格式化智能价格数字失败: ${e.message}")
            price.toString()
        }
    }
    
    /**
     * 格式化数字（Double类型）
     * @param number 数字
     * @return 格式化后的字符串
     */
    fun formatNumber(number: Double?): String {
        // A null number shows as 0; otherwise the pattern matches formatSmartNumber, so both give
        // the same text for the same value.
        if (number == null) return "0"
        return try {
            val result = DecimalFormat("0.##").format(number)  // 最多显示2位小数，去掉尾随0
            Log.d(TAG, "formatNumber: input=$number, output=$result")
            result
        } catch (e: Exception) {
            Log.e(TAG, "格式化数字失败: ${e.message}")
            number.toString()
        }
    }
    
    /**
     * 格式化赛果数字（去掉不必要的.00）
     * @param scores 赛果数字
     * @return 格式化后的字符串
     */
    fun formatScores(scores: Double?): String {
        // Delegates entirely, so a null score also shows as 0.
        return formatNumber(scores)
    }
    
    /**
     * 格式化金额（固定两位小数）
     * @param amount 金额
     * @return 格式化后的字符串
     */
    fun formatAmount(amount: Double?): String {
        // Always two decimals: 5 gives 5.00 and 0.125 gives 0.12 under half-even rounding; null
        // and failures both give 0.00.
        if (amount == null) return "0.00"
        return try {
            val result = DecimalFormat("0.00").format(amount)
            Log.d(TAG, "formatAmount: input=$amount, output=$result")
            result
        } catch (e: Exception) {
            Log.e(TAG, "格式化金额失败: ${e.message}")
            "0.00"
        }
    }
    
    /**
     * 格式化整数（Int类型）
     * @param number 整数
     * @return 格式化后的字符串
     */
    fun formatInteger(number: Int?): String {
        // The 0 pattern has no grouping separators, so 1234567 prints as 1234567.
        if (number == null) return "0"
        return try {
            val result = DecimalFormat("0").format(number)
            Log.d(TAG, "formatInteger: input=$number, output=$result")
            result
        } catch (e: Exception) {
            Log.e(TAG, "格式化整数失败: ${e.message}")
            number.toString()
        }
    }
    
    /**
     * 格式化长整数（Long类型）
     * @param number 长整数
     * @return 格式化后的字符串
     */
    fun formatLong(number: Long?): String {
        // Same as formatInteger for Long values, including 0 for null.
        if (number == null) return "0"
        return try {
            val result = DecimalFormat("0").format(number)
            Log.d(TAG, "formatLong: input=$number, output=$result")
            result
        } catch (e: Exception) {
            Log.e(TAG, "格式化长整数失败: ${e.message}")
            number.toString()
        }
    }
}
