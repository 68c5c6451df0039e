/*
 * Turns prize records from an order response into result beans and orders them by a ranking taken
 * from the lowercase prize name. getPrizePriority maps each name to a tier from 1 to 8 using the
 * String extension checks. Both sorting entry points compare tiers first and call
 * compareAlphabetPrizes only to break ties within tiers 5 to 7. The object holds no mutable state,
 * so its methods can be called in any order. getPrizeTypeDescription runs the same checks in the
 * same order, so its labels line up with the tiers.
 */
package com.quavobex.taole.utils

import android.util.Log
import com.quavobex.taole.bean.BlindBoxResultBean
import com.quavobex.taole.http.api.orders.AddOrderApi

/**
 * 奖品排序工具类
 * 根据奖品名称规则实现复杂的排序逻辑
 */
object PrizeSortUtils {

    private const val TAG = "PrizeSortUtils"

    /**
     * 处理AddOrderApi.PrizeInfo列表为BlindBoxResultBean列表并按规则排序
     * @param prizeList 原始奖品列表
     * @param blindBoxId 盲盒ID
     * @return 排序后的BlindBoxResultBean列表
     */
    fun processPrizeListToResults(prizeList: List<AddOrderApi.PrizeInfo>?, blindBoxId: String): ArrayList<BlindBoxResultBean> {
        val  tempBlindBoxResults = arrayListOf<BlindBoxResultBean>()

        Log.d(TAG, "奖品列表: prizeList=$prizeList, size=${prizeList?.size ?: 0}")

        // A null or empty list skips all work and returns the empty list created above.
        if (prizeList != null && prizeList.isNotEmpty()) {
            // 1. 先处理原始数据为BlindBoxResultBean
            val processedItems = mutableListOf<BlindBoxResultBean>()

            prizeList.forEachIndexed { index, prizeInfo ->
                val skuInfo = prizeInfo.skuMsg
                Log.d(TAG, "处理奖品[$index]: prizeName=${prizeInfo.prizeName}, skuInfo=$skuInfo")

                // Missing sku data or fields become empty strings instead of failing. Only the
                // first image path is kept, and every item gets the same blindBoxId.
                val item = BlindBoxResultBean(
                    id = skuInfo?.id ?: "",
                    name = skuInfo?.commodity?.name ?: "",
                    image = skuInfo?.imgPath?.firstOrNull() ?: "",
                    prize_name = prizeInfo.prizeName ?: "",
                    blind_box_id = blindBoxId
                )

                processedItems.add(item)
            }

            // 2. 按照指定规则排序
            val sortedResults = processedItems.sortedWith { prize1, prize2 ->
                val prizeName1 = prize1.prize_name.lowercase()
                val prizeName2 = prize2.prize_name.lowercase()

                // 定义优先级：
                // 1. 福福桃(bonus) - 优先级1
                // 2. 福桃(global + bonus) - 优先级2
                // 3. Global(global) - 优先级3
                // 4. Last(last) - 优先级4
                // 5. s开头 - 优先级5
                // 6. 其他英文字母开头 - 优先级6
                // 7. n开头 - 优先级7
                // 8. 剩下的 - 优先级8

                val priority1 = getPrizePriority(prizeName1)
                val priority2 = getPrizePriority(prizeName2)

                Log.d(TAG, "排序比较: $prizeName1 (优先级$priority1) vs $prizeName2 (优先级$priority2)")

                // 按优先级排序
                if(priority1!=priority2){
                    // A lower tier sorts first. sortedWith is stable, so items the comparator
                    // treats as equal keep their input order; this covers everything in tiers 1 to
                    // 4 and 8.
                    priority1.compareTo(priority2)
                }else{
                    //同样优先级情况下，字母类奖品按字母和数字比较，其余视为相等

                    val result= when(priority1){
                        // Only tiers 5 to 7 get a finer order. For example, s3, sa, s and ss all
                        // fall in tier 5 and end up ordered ss, s, s3, sa.
                        5,6,7->{
                            compareAlphabetPrizes(prizeName1, prizeName2)
                        }
                        else->{
                            0
                        }
                    }




                    result

                }

            }

            tempBlindBoxResults.addAll(sortedResults)

            // 打印排序结果
            val bonusFuCount = sortedResults.count { it.prize_name.lowercase().isFuFuTao() }
            val globalBonusCount = sortedResults.count { it.prize_name.lowercase().isFuTao() }
            // These counts are only logged, and they can overlap: lastCount includes any name
            // containing last, even one ranked as global or bonus.
            val globalCount = sortedResults.count {
                val name = it.prize_name.lowercase()
                name.contains("global") && !name.isFuTao()
            }
            val lastCount = sortedResults.count { it.prize_name.lowercase().contains("last") }

            Log.d(TAG, "奖品排序完成: 福福桃=${bonusFuCount}个, 福桃=${globalBonusCount}个, global=${globalCount}个, last=${lastCount}个")
        }

        return tempBlindBoxResults
    }

    /**
     * 对盲盒结果列表进行排序
     * @param resultList 原始结果列表
     * @return 排序后的结果列表
     */
    fun sortBlindBoxResults(resultList: List<BlindBoxResultBean>): List<BlindBoxResultBean> {
        // Applies the same comparator as processPrizeListToResults to beans that already exist. It
        // returns a new list and leaves resultList as it was.
        return resultList.sortedWith { prize1, prize2 ->
            val prizeName1 = prize1.prize_name.lowercase()
            val prizeName2 = prize2.prize_name.lowercase()

            val priority1 = getPrizePriority(prizeName1)
            val priority2 = getPrizePriority(prizeName2)

            Log.d(TAG, "排序比较: $prizeName1 (优先级$priority1) vs $prizeName2 (优先级$priority2)")

            // 按优先级排序
            if(priority1!=priority2){
                priority1.compareTo(priority2)
            }else{
                //同样优先级情况下，字母类奖品按字母和数字比较，其余视为相等

                val result= when(priority1){
                    5,6,7->{
                        compareAlphabetPrizes(prizeName1, prizeName2)
                    }
                    else->{
                        0
                    }
                }




                result

            }
        }
    }

    /**
     * 获取奖品优先级
     * @param prizeName 奖品名称（小写）
     * @return 优先级数字，数字越小优先级越高
     */
    private fun getPrizePriority(prizeName: String): Int {
        // The order of the branches settles names that match several rules: a name with both
        // global and last lands in tier 3. Examples: bonus_x gives 1, global_bonus gives 2, last1
        // gives 4, n3 gives 7, and 12 or an empty name gives 8.
        return when {
            // 1. 福福桃(bonus) - 优先级1
            prizeName.isFuFuTao() -> 1

            // 2. 福桃(global + bonus) - 优先级2
            prizeName.isFuTao() -> 2

            // 3. Global(global) - 优先级3
            prizeName.contains("global") -> 3

            // 4. Last(last) - 优先级4
            prizeName.contains("last") -> 4

            // 5. s开头 - 优先级5
            prizeName.isLetterS() -> 5

            // 6. 其他英文字母开头 - 优先级6
            prizeName.isOtherLetters() -> 6

            // 7. n开头 - 优先级7
            prizeName.isLetterN() -> 7

            // 8. 剩下的 - 优先级8
            else -> 8
        }
    }

    /**
     * 判断是否为福福桃(bonus)
     * @receiver 奖品名称（小写）
     * @return 是否为福福桃
     */
    private fun String.isFuFuTao(): Boolean {
        // Any name containing bonus counts here unless it contains the exact substring
        // global_bonus. So globalbonus, or global bonus with a space, also lands in tier 1.
        return this.contains("bonus") && !this.contains("global_bonus")
    }

    /**
     * 判断是否为福桃(global + bonus)
     * @receiver 奖品名称（小写）
     * @return 是否为福桃
     */
    private fun String.isFuTao(): Boolean {
        return this.contains("bonus") && this.contains("global_bonus")
    }

    /**
     * 判断是否为s开头的字母
     * @receiver 奖品名称（小写）
     * @return 是否为s开头的字母
     */
    private fun String.isLetterS(): Boolean {
        // The regex only needs the name to start with s, because the trailing .* accepts anything
        // after it. Both sa and sn qualify, so tier 5 holds more than pure runs of s.
        val regex = Regex("""^(s+)(\d*).*""")
        return regex.find(this) != null &&
               !this.contains("global") &&
               !this.contains("last") &&
               !this.contains("bonus")
    }

    /**
     * 判断是否为n开头的字母
     * @receiver 奖品名称（小写）
     * @return 是否为n开头的字母
     */
    private fun String.isLetterN(): Boolean {
        // This accepts any name starting with n, but getPrizePriority checks isOtherLetters first.
        // Only names whose leading letter run is all n, such as n, nn or n12x, reach tier 7; na
        // goes to tier 6.
        val regex = Regex("""^(n+)(\d*).*""")
        return regex.find(this) != null &&
               !this.contains("global") &&
               !this.contains("last") &&
               !this.contains("bonus")
    }

    /**
     * 判断是否为其他英文字母开头（除s、n外）
     * @receiver 奖品名称（小写）
     * @return 是否为其他英文字母开头
     */
    private fun String.isOtherLetters(): Boolean {
        // 匹配任意英文字母开头，排除特殊关键字
        val regex = Regex("""^([a-z]+)(\d*).*""")
        // The letter group is the whole leading run of a to z, so abc12 gives abc. A run made only
        // of s or only of n is rejected here, while a mixed run like na passes.
        val match = regex.find(this)
        if (match != null) {
            val letter = match.groupValues[1]
            // 排除特殊关键字和s、n开头的字母
            return !this.contains("bonus") && !this.contains("global") && !this.contains("last") &&
                   !letter.matches(Regex("s+")) && !letter.matches(Regex("n+")) &&
                   letter.matches(Regex("[a-z]+"))
        }
        // Names that start with a digit, a non-ASCII character or a symbol end here and fall to
        // tier 8.
        return false
    }

    /**
     * 比较两个奖品名称中的字母和数字
     * @param prizeName1 奖品名称1（小写）
     * @param prizeName2 奖品名称2（小写）
     * @return 比较结果：负数表示name1排在前面，0表示相等，正数表示name2排在前面
     */
    private fun compareAlphabetPrizes(prizeName1: String, prizeName2: String): Int {
        // 提取字母和数字部分
        val regex = Regex("""^([a-z]+)([0-9]*).*""")
        // Both names must begin with a lowercase ASCII letter to be parsed. Otherwise the plain
        // string order at the end decides.
        val match1 = regex.find(prizeName1)
        val match2 = regex.find(prizeName2)

        if (match1 != null && match2 != null) {
            val letter1 = match1.groupValues[1]
            val num1 = match1.groupValues[2]
            val letter2 = match2.groupValues[1]
            val num2 = match2.groupValues[2]

            // A pure run of s comes before any other name that starts with s.
            val isRunS1 = letter1.matches(Regex("s+"))
            val isRunS2 = letter2.matches(Regex("s+"))
            // Within tier 5, a pure run like ss beats a mixed run like sa whatever their numbers.
            if (isRunS1 != isRunS2) return if (isRunS1) -1 else 1

            // 如果是s开头，先按字母长度降序，再按数字升序
            if (isRunS1 && isRunS2) {
                // The arguments are swapped so longer runs come first: sss, then ss, then s.
                val lengthCompare = letter2.length.compareTo(letter1.length)  // 长度降序
                if (lengthCompare != 0) return lengthCompare

                // 字母长度相同，按数字升序，无数字的排在前面
                return when {
                    // A missing number ranks first, then numbers ascend by value, giving s, s2,
                    // s10. Digits too long for an Int become 0 through toIntOrNull.
                    num1.isEmpty() && num2.isNotEmpty() -> -1
                    num1.isNotEmpty() && num2.isEmpty() -> 1
                    else -> (num1.toIntOrNull()?:0).compareTo(num2.toIntOrNull()?:0)
                }
            }

            // 如果是n开头，先按字母长度降序，再按数字升序
            if (letter1.matches(Regex("n+")) && letter2.matches(Regex("n+"))) {
                // In tier 7 only pure n runs arrive, and they are ordered like the s runs: nn
                // before n, then n before n1 before n5.
                val lengthCompare = letter2.length.compareTo(letter1.length)  // 长度降序
                if (lengthCompare != 0) return lengthCompare

                // 字母长度相同，按数字升序，无数字的排在前面
                return when {
                    num1.isEmpty() && num2.isNotEmpty() -> -1
                    num1.isNotEmpty() && num2.isEmpty() -> 1
                    else -> (num1.toIntOrNull()?:0).compareTo(num2.toIntOrNull()?:0)
                }
            }

            // 其他情况：先按字母顺序，再按数字
            val letterCompare = letter1.compareTo(letter2)
            // Letter runs compare lexicographically, so ab comes before b and b comes before ba.
            if (letterCompare != 0) return letterCompare

            // 字母相同，无数字的排在前面
            return when {
                // Only equal letter runs reach this point, giving x before x1 before x2.
                num1.isEmpty() && num2.isNotEmpty() -> -1
                num1.isNotEmpty() && num2.isEmpty() -> 1
                num1.isEmpty() && num2.isEmpty() -> letter1.length.compareTo(letter2.length)
                else -> (num1.toIntOrNull()?:0).compareTo(num2.toIntOrNull()?:0)
            }
        }

        // 如果解析失败，按字符串顺序比较
        return prizeName1.compareTo(prizeName2)
    }

    /**
     * 获取奖品类型描述
     * @param prizeName 奖品名称
     * @return 类型描述
     */
    fun getPrizeTypeDescription(prizeName: String): String {
        // The name is lowercased here, so callers may pass raw names. The branch order mirrors
        // getPrizePriority, so each label matches the tier the name would sort into.
        val name = prizeName.lowercase()
        return when {
            name.isFuFuTao() -> "福福桃"
            name.isFuTao() -> "福桃"
            name.contains("global") -> "Global"
            name.contains("last") -> "Last"
            name.isLetterS() -> "字母S系列"
            name.isOtherLetters() -> "其他字母"
            name.isLetterN() -> "字母N系列"
            else -> "其他"
        }
    }

 }
