/*
 * Models the request and response of a blind box detail lookup: the request object carries a box
 * id and a platform number, and the nested classes hold the returned box, its prize combinations
 * and its per-box draw counters. Bean is the hub: most of its methods read the combination map or
 * the single_blind_box list and derive ordered prize lists, remaining or total draw counts, and
 * which box to show. Several list builders write back into the shared CombinationItem objects,
 * setting rarity to the map key and sometimes the isfft mark, so later readers see those values.
 * None of the counting methods change Bean's own fields; missing or null data yields zero, false
 * or an empty result.
 */
package com.quavobex.taole.http.api.box

import android.util.Log
import com.hjq.http.config.IRequestApi
import com.quavobex.taole.utils.sorts.CombinationSortUtils

/**
 * Request object for the box detail endpoint; with the EasyHttp library, the fields box_id and
 * platform are sent as request parameters under those names, so renaming them changes what the
 * server receives.
 */
class ShowBlindBoxApi : IRequestApi {
    /** 盲盒ID */
    private var box_id: String? = null
    /** 平台类型，默认 1 */
    private var platform: Int = 1

    /**
     * Relative path only; the request library adds it to its configured host.
     */
    override fun getApi(): String {
        return "products/showblindbox/"
    }

    /**
     * 设置平台类型，默认 1。
     */
    fun setPlatform(platform: Int): ShowBlindBoxApi {
        // Returns this so the setters can be chained, for example
        // ShowBlindBoxApi().setBoxId(id).setPlatform(2).
        this.platform = platform
        return this
    }

    /**
     * 设置盲盒ID
     */
    fun setBoxId(boxId: String?): ShowBlindBoxApi {
        this.box_id = boxId
        return this
    }

    /**
     * Response model for one blind box. The private snake_case fields hold the raw values and the
     * camelCase properties expose them read-only; the methods below derive display data from
     * combination and single_blind_box.
     */
    class Bean {
        /**
         * Each derived property pins its JVM getter name, because the default getter name (for
         * example getBoxIndexWhenAllSoldOut) would clash on the JVM with the explicit function of
         * the same name declared below. Every read recomputes the value, repeats the logging and,
         * for the list properties, writes rarity into the shared items again.
         */
        val boxIndexWhenAllSoldOut: Int @JvmName("boxIndexWhenAllSoldOut") get() = getBoxIndexWhenAllSoldOut()
        val combinationList: List<CombinationItem> @JvmName("combinationList") get() = getCombinationList()
        val combinationListWithContains: List<CombinationItem> @JvmName("combinationListWithContains") get() = getCombinationListWithContains()
        val pptCombinationList: List<CombinationItem> @JvmName("pptCombinationList") get() = getPPTCombinationList()
        val imgPath: List<String>? @JvmName("imgPath") get() = getImgPath()
        val recordRarityArray: Array<String> @JvmName("recordRarityArray") get() = getRecordRarityArray()
        val remainingCount: Int @JvmName("remainingCount") get() = getRemainingCount()
        val remainingDrawCount: Int @JvmName("remainingDrawCount") get() = getRemainingDrawCount()
        val sellPrice: Double? @JvmName("sellPrice") get() = getSellPrice()
        val singleBlindBoxList: List<SingleBlindBox>? @JvmName("singleBlindBoxList") get() = getSingleBlindBoxList()
        val sortedSingleBlindBoxList: List<SingleBlindBox> @JvmName("sortedSingleBlindBoxList") get() = getSortedSingleBlindBoxList()
        val totalBoxCount: Int @JvmName("totalBoxCount") get() = getTotalBoxCount()
        val totalItemCount: Int @JvmName("totalItemCount") get() = getTotalItemCount()
        val isOnlyLastType: Boolean @JvmName("onlyLastType") get() = isOnlyLastType()

        val id: String? get() = Id
        private var Id: String? = null

        val endTime: String? get() = end_time
        private var end_time: String? = null

        val beginTime: String? get() = begin_time
        private var begin_time: String? = null

        val blindBoxType: BlindBoxType? get() = blind_box_type
        private var blind_box_type: BlindBoxType? = null

        val boxNum: Int? get() = box_num
        private var box_num: Int? = null

        val buyerNum: Double? get() = buyer_num
        private var buyer_num: Double? = null

        /** 组合配置，key为稀有度 */
        var combination: Map<String, CombinationItem>? = null
            private set

        val imgPathList: List<String>? get() = img_path
        private var img_path: List<String>? = null

        val openPrice: Double? get() = open_price
        private var open_price: Double? = null

        var name: String? = null
            private set
        var tag: List<String>? = null
            private set
        var state: Int? = null
            private set

        val stopTime: String? get() = stop_time
        private var stop_time: String? = null
        val totalDrawNum: Int? get() = total_draw_num
        private var total_draw_num: Int? = null
        val singleBlindBox: List<SingleBlindBox>? get() = single_blind_box
        private var single_blind_box: List<SingleBlindBox>? = null
        val boomConfig: BoomConfig? get() = boom_config
        private var boom_config: BoomConfig? = null
        val drawWay: DrawWay? get() = draw_way
        private var draw_way: DrawWay? = null
        val singleBlindBoxSpecialNum: Int get() = single_box_special_num
        /**
         * Count taken away from a box's totalDrawNum in the total and remaining formulas below; it
         * stays 0 unless the response sets it.
         */
        private var single_box_special_num: Int = 0

        // 取图片列表，为空时返回 null
        fun getImgPath(): List<String>? = img_path?.takeIf { it.isNotEmpty() }

        /**
         * Returns the list in its received order, unlike sortedSingleBlindBoxList.
         */
        fun getSingleBlindBoxList(): List<SingleBlindBox>? = single_blind_box

        // 开盒价（null 占位 0）
        fun getSellPrice(): Double? = open_price ?: 0.0

        /**
         * getSellPrice never returns null, so the inner fallback is never used; a price of 9.0
         * formats as "¥9.0". The decimal separator follows the default locale.
         */
        fun getFormattedSellPrice(): String = "¥" + String.format("%.1f", getSellPrice() ?: 0.0)

        fun getFormattedOpenPrice(): String = "¥" + String.format("%.1f", open_price ?: 0.0)

        // 取开盒进度文案 “2/3抽”
        fun getDrawProgressText(): String = "${total_draw_num ?: 0}/${box_num ?: 0}抽"

        // 是否还有剩余抽奖名额
        fun hasRemaining(): Boolean = (total_draw_num ?: 0) < (box_num ?: 0)

        // 计算剩余抽奖名额
        fun getRemainingCount(): Int = ((box_num ?: 0) - (total_draw_num ?: 0)).coerceAtLeast(0)

        /**
         * 获取combination中所有商品项并按照优先级排序，同时标记福福桃
         */
        fun getCombinationList(): List<CombinationItem> {
            // Returns the combination items in the order given by CombinationSortUtils. Before
            // that it collects the bonus letters from keys such as "global_bonu_a_1" or "bonus_c",
            // then marks each item whose key relates to one of those letters as a bonus item.
            // Every returned item also gets its map key written into rarity.
            if (combination == null) return emptyList()
            Log.d("ddddd", "getCombinationList开始排序，总项目数: ${combination!!.size}")

            // 收集福福桃标识
            val fortuneTypes = mutableMapOf<String, String>() // key: 字母标识, value: 福福桃的key
            // Keyed by letter, so when two bonus keys share a letter, the one iterated later
            // replaces the earlier source key.
            combination!!.forEach { (key, _) ->
                // 检查是否是福福桃类型: global_bonu_a_1, bonus_c_* 等
                if (key.contains("global_bonu_") || key.contains("bonus_")) {
                    // 提取字母标识: global_bonu_a_1 -> a, bonus_c_xxx -> c
                    val match = Regex("(?:global_bonu_|bonus_)([a-z])(?:_\\d+)?", RegexOption.IGNORE_CASE).find(key)
                    // The regex is unanchored and case-insensitive; "global_bonu_a_1" yields "a"
                    // and "bonus_C_x" yields "C", which is lowercased next. A key that only
                    // contains the prefix with no letter after it adds nothing.
                    if (match != null) {
                        val letter = match.groupValues[1].lowercase()
                        fortuneTypes[letter] = key
                        Log.d("ddddd", "getCombinationList发现福福桃标识: $key -> 对应赏品: $letter")
                    }
                }
            }

            // 排序展示
            return combination!!
                .let { comb ->
                    CombinationSortUtils.sortMapEntriesByPriority(comb.entries)
                }
                .map { entry ->
                    entry.value.rarity = entry.key
                    // 设置福福桃标识
                    val targetLetter = entry.key.lowercase()
                    // Holds the bonus key for this entry. It stays null when no letter matches,
                    // and in that case the item's isfft flag is left as it already was.
                    var matchedSourceKey: String? = null

                    // 取第一个匹配的福福桃标识
                    for ((letter, sourceKey) in fortuneTypes) {
                        // Three tests are run per letter. For letter "a": "a" matches exactly,
                        // "a12" matches letter plus digits, and "x_a" or "x_a_3" match the suffix
                        // form. The bonus key "global_bonu_a_1" itself also matches the suffix
                        // form, so it is marked with itself as its source. The letters are checked
                        // in the order they were first inserted.
                        if (targetLetter == letter ||                           // 精确匹配
                            Regex("${letter}\\d+").matches(targetLetter) ||     // 字母+数字，如 a1, b2
                            Regex(".*_${letter}(?:_\\d+)?\$").matches(targetLetter)) { // 以 _字母 结尾，可带 _数字
                            matchedSourceKey = sourceKey
                            break
                        }
                    }

                    if (matchedSourceKey != null) {
                        // 设置isfft标记和源key
                        entry.value.setIsfft(true, matchedSourceKey)
                        Log.d("ddddd", "getCombinationList设置福福桃标识: ${entry.key} -> isfft = true, sourceKey = $matchedSourceKey")
                    }

                    Log.d("ddddd", "getCombinationList添加项目: ${entry.key}, 优先级: ${CombinationSortUtils.getSortPriority(entry.key)}, isfft: ${entry.value.getIsfft()}")
                    // The mutated original item is returned, not a copy, so the rarity and isfft
                    // changes stay on the objects held in combination.
                    entry.value
                }
                .also { result ->
                    Log.d("ddddd", "getCombinationList排序完成，总数: ${result.size}")
                }
        }

        /**
         * 用列表替换combination，键为各项的rarity（getCombinationList已把键写入rarity）
         */
        fun setCombinationList(list: List<CombinationItem>) {
            // Rebuilds the map from each item's rarity; items with a null rarity all go under the
            // key "", and with duplicate keys the last item in the list wins.
            combination = list.associateBy { it.rarity ?: "" }
        }

        /**
         * PPT专用排序方法：支持num大于1且is_expand_to_show=1的展开显示
         * 如果 is_expand_to_show=1 且 num>1，则展开为多个项目
         */
        fun getPPTCombinationList(): List<CombinationItem> {
            // Same ordering as getCombinationList, but each entry can become several list slots
            // through expandCombinationItem. Bonus marks are not computed here.
            if (combination == null) return emptyList()
            Log.d("ddddd", "getPPTCombinationList开始排序，总项目数: ${combination!!.size}")

            return combination!!
                .let { comb ->
                    CombinationSortUtils.sortMapEntriesByPriority(comb.entries)
                }
                .flatMap { entry ->
                    val originalItem = entry.value
                    // For example, an entry with num=3 and expand flag 1 contributes three slots,
                    // and any other entry contributes one.
                    val expandedItems = expandCombinationItem(entry.key, originalItem)
                    Log.d("ddddd", "getPPTCombinationList添加项目: ${entry.key}, 优先级: ${CombinationSortUtils.getSortPriority(entry.key)}, 展开后数量: ${expandedItems.size}")
                    expandedItems
                }
                .also { result ->
                    Log.d("ddddd", "getPPTCombinationList排序完成，总数: ${result.size}")
                }
        }

        /**
         * 展开CombinationItem：根据num和is_expand_to_show决定是否展开
         */
        private fun expandCombinationItem(rarity: String, originalItem: CombinationItem): List<CombinationItem> {
            // A null num counts as 1 and a null flag as 0, so items without these values are never
            // expanded.
            val optionalNum = originalItem.num ?: 1
            val expandFlag = originalItem.getIsExpandToShow() ?: 0

            // 判断是否需要展开：is_expand_to_show=1 且 num>1
            if (expandFlag == 1 && optionalNum > 1) {
                // 展开逻辑：将同一个item重复添加num次
                val expandedItems = mutableListOf<CombinationItem>()
                // Runs optionalNum times, for example 3 times when num is 3.
                for (i in 1..optionalNum) {
                    // apply returns the receiver itself, so the list holds optionalNum references
                    // to one object, and a change made through any slot shows in all of them.
                    val expandedItem = originalItem.apply {
                        this.rarity = rarity // 保持原始的key
                    }
                    expandedItems.add(expandedItem)
                }
                Log.d("ddddd", "expandCombinationItem展开完成: $rarity, 原始num=$optionalNum, 展开为${expandedItems.size}个项目")
                return expandedItems
            } else {
                // 不需要展开，直接返回原项目
                originalItem.rarity = rarity
                // rarity is written on this branch as well, so callers always get the key in
                // rarity whichever branch runs.
                Log.d("ddddd", "expandCombinationItem不需要展开: $rarity, num=$optionalNum, isExpandToShow=$expandFlag")
                return listOf(originalItem)
            }
        }

        /**
         * 按照自定义规则排序Map中的entries：
         * 先last类型，再global类型，最后其他项目；
         * 每组内按前缀、字母、数字依次升序排列
         */
        fun getCombinationListWithContains(): List<CombinationItem> {
            // Builds its own three-group order instead of using CombinationSortUtils: keys
            // containing "last" come first, then keys containing "global", then all others. Each
            // group is sorted by prizeComparator, and each item gets its key written into rarity.
            if (combination == null) return emptyList()

            val sortEntries = combination!!.entries
            val result = mutableListOf<CombinationItem>()

            // 定义排序比较器（用于各组内部排序）
            val prizeComparator = Comparator<String> { key1, key2 ->
                // 使用正则表达式解析 key 的组成部分：可选前缀_ + 字母 + 数字
                val pattern = Regex("(?:([a-zA-Z]+)_)?([a-zA-Z]+)(\\d*)")
                // find takes the first match anywhere in the key. "last_a2" parses as prefix
                // "last", letter "a", number 2, and "global_bonu_a_1" parses as prefix "global",
                // letters "bonu", number "" (taken as 0).
                val match1 = pattern.find(key1.lowercase())
                val match2 = pattern.find(key2.lowercase())

                // Only a key with no ASCII letters at all fails to match, for example "123"; such
                // pairs fall back to plain lowercase string order.
                if (match1 != null && match2 != null) {
                    val prefix1 = match1.groupValues[1] // 前缀
                    val letter1 = match1.groupValues[2] // 字母部分
                    // Numbers compare as integers, so "a9" sorts before "a10", and a missing
                    // number counts as 0, so "a" ties with "a0" at this step.
                    val number1 = match1.groupValues[3].toIntOrNull() ?: 0 // 数字部分

                    val prefix2 = match2.groupValues[1]
                    val letter2 = match2.groupValues[2]
                    val number2 = match2.groupValues[3].toIntOrNull() ?: 0

                    // 比较前缀
                    val prefixCompare = prefix1.compareTo(prefix2)
                    // An empty prefix sorts before any non-empty one, so "a1" comes before
                    // "last_a1" within a group.
                    if (prefixCompare != 0) return@Comparator prefixCompare

                    // 比较字母部分
                    val letterCompare = letter1.compareTo(letter2)
                    if (letterCompare != 0) return@Comparator letterCompare

                    // 比较数字部分（数字小的在前）
                    number1.compareTo(number2)
                } else {
                    // 如果正则匹配失败，使用简单字符串比较
                    key1.lowercase().compareTo(key2.lowercase())
                }
            }

            // 收集所有类型的项目（同时含last和global的项目在两组中都会出现）
            val lastTypeItems = mutableListOf<Map.Entry<String, CombinationItem>>()
            val globalTypeItems = mutableListOf<Map.Entry<String, CombinationItem>>()
            val otherItems = mutableListOf<Map.Entry<String, CombinationItem>>()

            // The first two tests are independent, so a key such as "last_global" goes into both
            // groups and appears twice in the result; the third group takes only keys containing
            // neither word.
            for (entry in sortEntries) {
                val lowerKey = entry.key.lowercase()
                if (lowerKey.contains("last")) {
                    lastTypeItems.add(entry)
                }
                if (lowerKey.contains("global")) {
                    globalTypeItems.add(entry)
                }
                if (!lowerKey.contains("last") && !lowerKey.contains("global")) {
                    otherItems.add(entry)
                }
            }

            // last类型按内部规则排序
            lastTypeItems.sortWith { entry1, entry2 ->
                prizeComparator.compare(entry1.key, entry2.key)
            }

            // global类型按内部规则排序
            globalTypeItems.sortWith { entry1, entry2 ->
                prizeComparator.compare(entry1.key, entry2.key)
            }

            // 其他项目按内部规则排序
            otherItems.sortWith { entry1, entry2 ->
                prizeComparator.compare(entry1.key, entry2.key)
            }

            // 添加到结果中：先last类型，然后global类型，最后其他项目
            for (entry in lastTypeItems) {
                // rarity is set on the shared item. For a key present in two groups, it is written
                // twice with the same value.
                entry.value.rarity = entry.key
                result.add(entry.value)
                Log.d("ddddd", "getCombinationListWithContains添加last项目: ${entry.key}")
            }

            for (entry in globalTypeItems) {
                entry.value.rarity = entry.key
                result.add(entry.value)
                Log.d("ddddd", "getCombinationListWithContains添加global项目: ${entry.key}")
            }

            for (entry in otherItems) {
                entry.value.rarity = entry.key
                result.add(entry.value)
                Log.d("ddddd", "getCombinationListWithContains添加其他项目: ${entry.key}")
            }

            Log.d("ddddd", "getCombinationListWithContains排序完成，总数: ${result.size}")
            return result
        }

        /**
         * 获取盲盒总商品数量
         * 从combination中计算所有商品的num总和
         */
        fun getTotalItemCount(): Int {
            // With no combination, the total is 0.
            if (combination == null) return 0
            // Sums num over all items and treats null as 0; for example, nums 2, null and 5 give
            // 7.
            return combination!!.values.sumOf { it.num ?: 0 }
        }

        /**
         * 获取当前正在抽的第几箱
         * 返回第一个仍有非global、非last商品剩余的单盒序号（从1开始）
         * 如果所有盒子都抽完了，返回0
         */
        fun getCurrentBoxIndex(): Int {
            // Returns the 1-based list position (not the sort value) of the first box, in received
            // order, that still has a plain prize left. Keys containing "global" or "last" are
            // ignored. 0 means no such box, or a null list.
            if (single_blind_box == null) return 0

            // 遍历单盒列表，找到第一个有未抽完商品的单盒
            for (index in single_blind_box!!.indices) {
                val singleBox = single_blind_box!![index]
                val prizeMsg = singleBox.prizeMsg

                // 检查该盒是否有自有商品未抽完（排除global和last）
                if (!prizeMsg.isNullOrEmpty()) {
                    // For example, prize_msg {"a":0,"last_a":1} does not count, because only the
                    // last prize is left, while {"b":2} does. A box with a null or empty prize_msg
                    // is skipped.
                    val hasDeduction = prizeMsg.any { (key, value) ->
                        val lowerKey = key.lowercase()
                        // 排除global和last类型，只检查普通商品
                        if (!lowerKey.contains("global") && !lowerKey.contains("last")) {
                            // 如果普通商品数量 > 0，说明该盒未抽完
                            value > 0
                        } else {
                            false
                        }
                    }

                    if (hasDeduction) {
                        // 返回该盒序号（index + 1，因为显示为1,2,3...）
                        val result = index + 1
                        Log.d("ddddd", "getCurrentBoxIndex找到第${result}箱有剩余商品（排除global和last）")
                        return result
                    }
                }
            }

            // 所有盒子都抽完了（排除global和last类型），返回0
            Log.d("ddddd", "getCurrentBoxIndex所有箱子都已抽完（排除global和last后）")
            return 0
        }

        /**
         * 当所有盒子都抽完时，获取应该显示的盒子序号
         * 如果所有盒子都抽完了，返回最后一个盒子的序号
         */
        fun getBoxIndexWhenAllSoldOut(): Int {
            // Uses 0 from getCurrentBoxIndex as the signal that every box has no plain prizes
            // left.
            val currentBoxIndex = getCurrentBoxIndex()
            // 如果所有盒子都抽完了，返回最后一个盒子的序号
            return if (currentBoxIndex == 0) {
                // Falls back to the last position, for example 4 for four boxes; an empty or null
                // list still gives 0.
                single_blind_box?.size ?: 0
            } else {
                currentBoxIndex
            }
        }

        /**
         * 获取总单盒数量
         */
        fun getTotalBoxCount(): Int {
            // Counts the boxes in the list; a null list gives 0.
            return single_blind_box?.size ?: 0
        }

        /**
         * 获取当前箱子的剩余抽奖名额（取 left_common_num）
         */
        fun getRemainingDrawCount(): Int {
            // Reads left_common_num from the box chosen by getCurrentBoxIndex and raises negatives
            // to 0. The result is 0 when no box has plain prizes left.
            if (single_blind_box == null) return 0
            val boxIndex = getCurrentBoxIndex()
            // Also catches the 0 returned when every box is drawn out, so the index below always
            // stays inside the list.
            if (boxIndex <= 0 || boxIndex > single_blind_box!!.size) return 0

            val singleBox = single_blind_box!![boxIndex - 1]
            val total = singleBox.totalDrawNum ?: 0
            val down = singleBox.downNum?.toInt() ?: 0

            val prizeMsg = singleBox.prizeMsg ?: emptyMap()

            // Only leftCommonNum decides the result; a null value gives 0.
            val r = singleBox.leftCommonNum?:0
            return r.coerceAtLeast(0)
        }

        /**
         * 获取当前箱子的总抽奖名额
         * 计算公式：总的数量 - single_box_special_num
         */
        fun getTotalDrawCount(): Int {
            // Same box choice as getRemainingDrawCount(); returns that box's totalDrawNum minus
            // single_box_special_num.
            if (single_blind_box == null) return 0
            val boxIndex = getCurrentBoxIndex()
            if (boxIndex <= 0 || boxIndex > single_blind_box!!.size) return 0

            val singleBox = single_blind_box!![boxIndex - 1]
            val total = singleBox.totalDrawNum ?: 0

            val prizeMsg = singleBox.prizeMsg ?: emptyMap()

            // For example, 30 - 2 = 28; with a total of 1 and a special count of 2, the -1 is
            // clamped to 0.
            val r = total - single_box_special_num
            return r.coerceAtLeast(0)
        }

        /**
         * 获取指定盒子的剩余抽奖名额（取 left_common_num）
         */
        fun getRemainingDrawCount(boxIndex: Int): Int {
            // Variant for a caller-given box. boxIndex is a 1-based list position, not a sort
            // value.
            if (single_blind_box == null) return 0
            // Positions outside 1..size, including 0 and negatives, return 0 instead of throwing.
            if (boxIndex <= 0 || boxIndex > single_blind_box!!.size) return 0

            val singleBox = single_blind_box!![boxIndex - 1]
            val total = singleBox.totalDrawNum ?: 0
            val down = singleBox.downNum ?: 0

            val prizeMsg = singleBox.prizeMsg ?: emptyMap()
            // As in the no-argument form, the result comes only from leftCommonNum; the other
            // values are only logged.
            val leftCommonNum = singleBox.leftCommonNum?:0
            Log.d("11111","total==${total}down == ${down}lastGlobalSum == ${single_box_special_num}leftCommonNum ==${leftCommonNum}")
            return leftCommonNum.coerceAtLeast(0)
        }

        /**
         * 获取指定盒子的剩余抽奖名额
         * 计算公式：总的数量 - downNum
         */
        fun getBbtRemainingDrawCount(boxIndex: Int): Int {
            // Remaining count worked out from the counters instead of left_common_num, for a
            // 1-based list position.
            if (single_blind_box == null) return 0
            if (boxIndex <= 0 || boxIndex > single_blind_box!!.size) return 0

            val singleBox = single_blind_box!![boxIndex - 1]
            val total = singleBox.totalDrawNum ?: 0
            val down = singleBox.downNum ?: 0

            val prizeMsg = singleBox.prizeMsg ?: emptyMap()

            // 总的数量 - downNum
            val r = total - down
            // For example, totalDrawNum 30 and downNum 12 give 18; if downNum exceeds the total,
            // the result is 0.
            return r.coerceAtLeast(0)
        }
        /**
         * 获取指定盒子的剩余抽奖名额
         * 计算公式：总的数量 - downNum - single_box_special_num
         */
        fun getPPTRemainingDrawCount(boxIndex: Int): Int {
            // Like getBbtRemainingDrawCount, but also takes single_box_special_num away.
            if (single_blind_box == null) return 0
            if (boxIndex <= 0 || boxIndex > single_blind_box!!.size) return 0

            val singleBox = single_blind_box!![boxIndex - 1]
            val total = singleBox.totalDrawNum ?: 0
            val down = singleBox.downNum ?: 0

            val prizeMsg = singleBox.prizeMsg ?: emptyMap()

            // For example, 30 - 12 - 2 = 16; a negative result is clamped to 0 on return.
            val r = total - down - single_box_special_num
            Log.d("ddddd", "getPPTRemainingDrawCount计算: totalDrawNum=$total, downNum=$down, lastGlobalSum=$single_box_special_num, remaining=$r")
            return r.coerceAtLeast(0)
        }

        /**
         * 获取指定盒子的总抽奖名额
         * 计算公式：总的数量 - single_box_special_num
         */
        fun getTotalDrawCount(boxIndex: Int): Int {
            // Total for a 1-based list position after taking single_box_special_num away.
            if (single_blind_box == null) return 0
            if (boxIndex <= 0 || boxIndex > single_blind_box!!.size) return 0

            val singleBox = single_blind_box!![boxIndex - 1]
            val total = singleBox.totalDrawNum ?: 0

            val prizeMsg = singleBox.prizeMsg ?: emptyMap()

            // For example, 30 - 2 = 28.
            val r = total -single_box_special_num
            Log.d("ddddd","======$total====" + single_box_special_num)
            return r.coerceAtLeast(0)
        }
        /**
         * 获取指定盒子的总抽奖名额
         * 计算公式：总的数量
         */
        fun getBbtTotalDrawCount(boxIndex: Int): Int {
            // Total with no deduction; a null totalDrawNum gives 0.
            if (single_blind_box == null) return 0
            if (boxIndex <= 0 || boxIndex > single_blind_box!!.size) return 0

            val singleBox = single_blind_box!![boxIndex - 1]
            val total = singleBox.totalDrawNum ?: 0

            // The clamp below only matters when the received total is negative.
            val r = total
            return r.coerceAtLeast(0)
        }

        /**
         * 获取指定盒子的总抽奖名额
         * 计算公式：总的数量 - single_box_special_num
         */
        fun getPPTTotalDrawCount(boxIndex: Int): Int {
            // Computes the same value as getTotalDrawCount(boxIndex); only the log text differs.
            if (single_blind_box == null) return 0
            if (boxIndex <= 0 || boxIndex > single_blind_box!!.size) return 0

            val singleBox = single_blind_box!![boxIndex - 1]
            val total = singleBox.totalDrawNum ?: 0

            val prizeMsg = singleBox.prizeMsg ?: emptyMap()

            // For example, 24 - 4 = 20; negatives become 0.
            val r = total - single_box_special_num
            Log.d("ddddd", "getPPTTotalDrawCount计算: totalDrawNum=$total, totalDeduction=$single_box_special_num, total=$r")
            return r.coerceAtLeast(0)
        }

        /**
         * 判断根据sort字段标识的箱子是否已抽完
         * @param boxSort 箱子的sort值
         * @return 该箱子是否已抽完，找不到对应箱子时返回false
         * 判断方法：
         * 1. 通过sort查找对应的 single_blind_box
         * 2. 如果 down_num >= total_draw_num，则已抽完
         */
        fun isBoxCompletedBySort(boxSort: Int): Boolean {
            // Unlike the position-based methods, this one looks a box up by its sort value.
            if (single_blind_box == null) return false

            // 通过sort字段查找对应的single_blind_box项
            val singleBox = single_blind_box!!.find { it.sort == boxSort }
            // When no box has this sort value, the result is false, so an unknown box reads as not
            // completed. A box whose sort is null never equals the Int passed in.
            if (singleBox == null) {
                return false
            }
            // 获取总抽数和已抽数量
            val totalDrawNum = singleBox.totalDrawNum ?: 0
            // Null counters count as 0, so a box with both counters null counts as completed (0 >=
            // 0).
            val downNum = singleBox.downNum ?: 0

            val prizeMsg = singleBox.prizeMsg ?: emptyMap()

            // With duplicate sort values, only the first box found decides the result for all of
            // them.
            return downNum >= totalDrawNum
        }

        /**
         * 获取排序后的单盒列表（用于显示第x箱）
         * 工作原理：
         * 1. 首先判断每个箱子是否已抽完（使用sort字段）
         * 2. 按sort从小到大找到第一个未抽完的箱子，它是需要优先显示的箱子
         * 3. 如果未抽完的箱子的sort是1，只返回该箱子
         * 4. 如果未抽完的箱子的sort > 1，将该箱子加入结果列表，然后按sort倒序添加sort小于它的箱子
         * 5. 如果所有箱子都抽完了，按sort倒序返回
         *
         * @return 排序后的单盒列表，结构为：[当前未抽完的箱子, 比它sort小的箱子1, 比它sort小的箱子2, ...]
         */
        fun getSortedSingleBlindBoxList(): List<SingleBlindBox> {
            // Returns the box to show first, followed by the earlier boxes. For sorts 1, 2 and 3
            // where box 1 is completed and box 2 is not, the result is [2, 1] and box 3 is left
            // out. If box 1 is not completed, the result is [1]; if all are completed, it is [3,
            // 2, 1].
            if (single_blind_box == null) return emptyList()
            Log.d("ddddd", "getSortedSingleBlindBoxList开始，总箱子数: ${single_blind_box!!.size}")

            // An empty list also returns early, so the searches below always have boxes to work
            // on.
            if (single_blind_box!!.isEmpty()) {
                Log.d("ddddd", "getSortedSingleBlindBoxList箱子列表为空")
                return emptyList()
            }

            // Filled only on the paths that found a box that is not completed.
            val resultList = mutableListOf<SingleBlindBox>()

            // 打印所有箱子的信息用于调试
            single_blind_box!!.forEachIndexed { index, box ->
                val sort = box.sort ?: 0
                val totalDrawNum = box.totalDrawNum ?: 0
                val downNum = box.downNum ?: 0
                Log.d("ddddd", "箱子[$index]: sort=$sort, totalDrawNum=$totalDrawNum, downNum=$downNum, 是否抽完=${isBoxCompletedBySort(sort)}")
            }

            // 按sort排序遍历，找到sort最小的未抽完箱子
            var firstUncompletedBox: SingleBlindBox? = null
            // Walks the boxes in ascending sort order, with a null sort treated as 0; sortedBy
            // keeps the received order for equal sort values.
            for (singleBox in single_blind_box!!.sortedBy { it.sort ?: 0 }) {
                val boxIndex = singleBox.sort ?: 0
                // The lookup goes back through sort, so with duplicate sort values this box takes
                // the status of the first box that has that sort.
                val isCompleted = isBoxCompletedBySort(boxIndex)
                Log.d("ddddd", "检查箱子sort=$boxIndex, 是否抽完=$isCompleted")

                if (!isCompleted) {
                    // 找到第一个未抽完的箱子
                    firstUncompletedBox = singleBox
                    Log.d("ddddd", "找到第一个未抽完的箱子: sort=$boxIndex")
                    break
                }
            }

            // 如果所有箱子都抽完了
            if (firstUncompletedBox == null) {
                // No box is left to draw, so every box is returned, highest sort first.
                Log.d("ddddd", "所有箱子都抽完了，按sort倒序返回")
                // 按sort倒序返回
                return single_blind_box!!.sortedByDescending { it.sort ?: 0 }.also { result ->
                    result.forEach { box ->
                        Log.d("ddddd", "返回已抽完箱子: sort=${box.sort}")
                    }
                }
            }

            // 找到了当前未抽完的箱子，这是需要优先显示的箱子
            val uncompletedBoxIndex = firstUncompletedBox.sort ?: 0
            Log.d("ddddd", "当前未抽完箱子的sort: $uncompletedBoxIndex")

            // 如果未抽完的箱子的sort是1，直接返回该箱子
            if (uncompletedBoxIndex == 1) {
                // Sort 1 has no earlier boxes, so the list holds just this box.
                Log.d("ddddd", "第一箱未抽完，只显示第一箱")
                resultList.add(firstUncompletedBox)
                return resultList
            }

            // 将未抽完的箱子放在最前面
            resultList.add(firstUncompletedBox)
            // The current box always stays at index 0, ahead of the earlier boxes added next.
            Log.d("ddddd", "添加当前未抽完的箱子: sort=$uncompletedBoxIndex")

            // 然后添加sort小于未抽完箱子sort的箱子
            // 按sort倒序添加，即从大到小（例如：如果未抽完的是第3箱，则显示第2箱、第1箱）
            val completedBoxes = single_blind_box!!.filter { singleBox ->
                val boxIndex = singleBox.sort ?: 0
                // Only boxes with a strictly lower sort are added. Boxes with the same sort as the
                // current one, and later boxes, are left out.
                val isSmaller = boxIndex < uncompletedBoxIndex
                Log.d("ddddd", "过滤箱子: sort=$boxIndex, 小于当前sort($uncompletedBoxIndex)=$isSmaller")
                isSmaller
            }.sortedByDescending { singleBox ->
                singleBox.sort ?: 0
            }

            Log.d("ddddd", "找到${completedBoxes.size}个已抽完的箱子")
            completedBoxes.forEach { box ->
                Log.d("ddddd", "添加已抽完箱子: sort=${box.sort}")
            }

            // For example, a current box with sort 3 followed by boxes 2 and 1 gives [3, 2, 1].
            resultList.addAll(completedBoxes)

            Log.d("ddddd", "getSortedSingleBlindBoxList完成，返回${resultList.size}个箱子")
            resultList.forEach { box ->
                Log.d("ddddd", "最终结果箱子: sort=${box.sort}")
            }

            return resultList
        }

        /**
         * 取记录稀有度数组（从combination的show_goods字段判断）
         * show_goods为true的稀有度会显示在记录中
         */
        fun getRecordRarityArray(): Array<String> {
            // Returns the keys whose item has show_goods exactly true; a null or false value
            // leaves the key out.
            if (combination == null) return emptyArray()

            // Collected in the map's iteration order; no sorting is applied.
            val rarityList = mutableListOf<String>()

            // 从combination中找出show_goods为true的稀有度
            combination!!.forEach { (key, value) ->
                if (value.showGoods == true) {
                    rarityList.add(key)
                    Log.d(
                        "ddddd",
                        "记录中显示的稀有度: $key, show_goods: ${value.showGoods}"
                    )
                }
            }

            Log.d(
                "ddddd",
                "获取记录稀有度数组: 总数=${rarityList.size}, 内容=${rarityList.joinToString(", ")}"
            )
            // Can be empty even when combination is not null.
            return rarityList.toTypedArray()
        }

        /**
         * 仅含Last类型检测
         * 检测combination中是否含有last类型且不含global类型
         *
         * @return true: 含last类型且不含global类型，false: 含global类型、没有last类型或无商品
         */
        fun isOnlyLastType(): Boolean {
            // A null or empty combination counts as having no last item, so the result is false.
            if (combination == null) return false
            if (combination!!.isEmpty()) {
                Log.d("ddddd", "isOnlyLastType: combination为空，返回false")
                return false
            }

            // Both flags start false, and the loop below only ever sets them to true.
            var hasLast = false
            var hasGlobal = false

            combination!!.forEach { (key, _) ->
                val lowerKey = key.lowercase()
                // The branches are exclusive, so a key containing both words, such as
                // "last_global", sets only hasLast; a map holding only that key returns true.
                when {
                    lowerKey.contains("last") -> {
                        hasLast = true
                        Log.d("ddddd", "isOnlyLastType: 发现last类型: $key")
                    }
                    lowerKey.contains("global") -> {
                        hasGlobal = true
                        Log.d("ddddd", "isOnlyLastType: 发现global类型: $key")
                    }
                    else -> {
                        Log.d("ddddd", "isOnlyLastType: 发现其他类型: $key")
                    }
                }
            }

            // 有last类型且没有global类型时返回true
            val result = hasLast && !hasGlobal
            // For example, {"last_a", "b"} gives true and {"last_a", "global_b"} gives false.
            Log.d("ddddd", "isOnlyLastType: hasLast=$hasLast, hasGlobal=$hasGlobal, result=$result")
            return result
        }

        /**
         * 福福桃通道 - 根据key获取combination中对应项目的num
         * @param key 要查找的key
         * @return 对应项目的num，没找到返回0
         */
        fun getFFTCombinationItemCount(key: String): Int {
            // The lookup is exact and case-sensitive, with no parsing of the key.
            if (combination == null) return 0
            // A missing key and a null num both give 0, so the two cases look the same to callers.
            val count = combination!![key]?.num ?: 0
            Log.d("ddddd", "getFFTCombinationItemCount: key=$key, count=$count")
            return count
        }

        /**
         * 福福桃通道 - 根据key获取combination中对应的CombinationItem
         * @param key 要查找的key，例如 "global_bonu_a_1"
         * @return 找到的CombinationItem对象，如果没找到返回null
         */
        fun getFFTCombinationItem(key: String): CombinationItem? {
            // Returns the stored item itself, not a copy.
            if (combination == null) return null
            val item = combination!![key]
            Log.d("ddddd", "getFFTCombinationItem: key=$key, found=${item != null}")
            // Writes the key into rarity, as the list builders do, so the item carries its key
            // even when it is fetched alone.
            item?.rarity=key
            return item
        }

        // 直接返回传入的箱子序号
        fun getCurrentBoxIndex(boxIndex: Int): Int = boxIndex

    }

    /**
     * One prize slot in a box. rarity, isfft and fftSourceKey are not response data: Bean's
     * methods fill them in on the shared instance.
     */
    class CombinationItem {
        var commodity: Commodity? = null
            private set

        var sku: Sku? = null
            private set

        var num: Int? = null
            private set

        /**
         * Read only through getIsExpandToShow; the value 1 turns on expansion in
         * getPPTCombinationList.
         */
        private var is_expand_to_show: Int? = null

        val showGoods: Boolean? get() = show_goods
        private var show_goods: Boolean? = null

        val showPrice: Boolean? get() = show_price
        private var show_price: Boolean? = null

        val showPriceInDetail: Boolean? get() = show_price_in_detail
        private var show_price_in_detail: Boolean? = null

        var probability: String? = null
        /**
         * Left public and mutable because Bean's list methods overwrite it with the combination
         * key on each call.
         */
        var rarity: String? = null
        /** 福福桃标识，true表示该商品是福福桃 */
        @get:JvmName("isfft") @set:JvmName("isfft") var isfft: Boolean = false
        /** 福福桃来源key，例如 "global_bonu_a_1" */
        var fftSourceKey: String? = null

        /**
         * Plain getter for the private flag, which is returned as received, including null.
         */
        fun getIsExpandToShow(): Int? = is_expand_to_show

        /** 设置福福桃标识 */
        fun setIsfft(value: Boolean) {
            // Sets only the flag and leaves fftSourceKey unchanged.
            this.isfft = value
        }

        /** 设置福福桃标识和来源key */
        fun setIsfft(value: Boolean, sourceKey: String?) {
            // Sets the flag and its source key together, as getCombinationList does.
            this.isfft = value
            this.fftSourceKey = sourceKey
        }

        /** 获取福福桃标识 */
        fun getIsfft(): Boolean = isfft
    }

    /**
     * Product data for a prize; the private snake_case fields hold the values and the camelCase
     * properties expose them read-only.
     */
    class Commodity {
        val id: String? get() = Id
        private var Id: String? = null

        val imgPathList: List<String>? get() = img_path
        private var img_path: List<String>? = null

        var classification: Int? = null
            private set
        var tag: String? = null
            private set
        var name: String? = null
            private set
        var brand: String? = null
            private set
        var parameter: String? = null
            private set
        var state: Int? = null
            private set
        val sellPrice: Double? get() = sell_price
        private var sell_price: Double? = null

        var module: Int? = null
            private set
        val previousId: Int? get() = previous_id
        private var previous_id: Int? = null

        val totalNum: Int? get() = total_num
        private var total_num: Int? = null

        val availableNum: Int? get() = available_num
        private var available_num: Int? = null

        val blindboxLockinNum: Int? get() = blindbox_lockin_num
        private var blindbox_lockin_num: Int? = null

        val goodsLockinNum: Int? get() = goods_lockin_num
        private var goods_lockin_num: Int? = null

        val blindboxNum: Int? get() = blindbox_num
        private var blindbox_num: Int? = null

        val presaleDate: String? get() = presale_date
        private var presale_date: String? = null

        val shortName: String? get() = short_name
        private var short_name: String? = null

        var platform: String? = null
            private set
        val addTime: String? get() = add_time
        private var add_time: String? = null
    }

    /**
     * Variant data for a prize, stored in the same way with private backing fields and read-only
     * accessors.
     */
    class Sku {
        val id: String? get() = Id
        private var Id: String? = null

        val imgPath: List<String>? get() = img_path
        private var img_path: List<String>? = null
        var specification: String? = null
            private set
        var price: Double? = null
            private set
        var state: Int? = null
            private set
        val marketPrice: Double? get() = market_price
        private var market_price: Double? = null

        val totalNum: Int? get() = total_num
        private var total_num: Int? = null

        val availableNum: Int? get() = available_num
        private var available_num: Int? = null

        val blindboxLockinNum: Int? get() = blindbox_lockin_num
        private var blindbox_lockin_num: Int? = null

        val goodsLockinNum: Int? get() = goods_lockin_num
        private var goods_lockin_num: Int? = null

        val blindboxNum: Int? get() = blindbox_num
        private var blindbox_num: Int? = null

        /**
         * Elements are typed Any, so callers have to cast them before use.
         */
        var activity: List<Any>? = null
            private set
        val lotteryDraw: List<Any>? get() = lottery_draw
        private var lottery_draw: List<Any>? = null
    }

    /**
     * Counters for one physical box. Bean reads totalDrawNum, downNum, prizeMsg, leftCommonNum and
     * sort to choose boxes and count draws.
     */
    class SingleBlindBox {
        val id: String? get() = Id
        private var Id: String? = null

        val totalDrawNum: Int? get() = total_draw_num
        private var total_draw_num: Int? = null

        val downNum: Int? get() = down_num
        private var down_num: Int? = null

        var pattern: Int? = null
            private set
        val mainBlindBox: String? get() = main_blind_box
        private var main_blind_box: String? = null

        /**
         * Maps prize keys to counts. Bean treats keys containing "global" or "last" as special and
         * counts only the others when deciding whether a box still has prizes.
         */
        val prizeMsg: Map<String, Int>? get() = prize_msg
        private var prize_msg: Map<String, Int>? = null

        val releaseDate: String? get() = release_date
        private var release_date: String? = null

        /**
         * The value returned as the remaining count by both getRemainingDrawCount overloads.
         */
        val leftCommonNum: Int? get() = left_common_num
        private var left_common_num: Int? = null

        /**
         * Box number used by isBoxCompletedBySort and getSortedSingleBlindBoxList; it is separate
         * from the box's position in the list.
         */
        var sort: Int? = null
            private set

        var state: Int? = null
            private set
    }

    /**
     * Configuration values attached to the box; nothing in this class reads them.
     */
    class BoomConfig {
        val drawNum: Int? get() = draw_num
        private var draw_num: Int? = null

        val everyGetPrize: Int? get() = every_get_prize
        private var every_get_prize: Int? = null

        val joinDrawLimit: Int? get() = join_draw_limit
        private var join_draw_limit: Int? = null

        val maxGlobal: Int? get() = max_global
        private var max_global: Int? = null

        var describe: String? = null
            private set

        val safeLine: Int? get() = safe_line
        private var safe_line: Int? = null
    }

    /**
     * Data class, so two instances are equal when both Id and name match.
     */
    data class DrawWay(
        val Id: Int,
        val name: String
    )

    /**
     * Type descriptor of the box, with read-only access to its values.
     */
    class BlindBoxType {
        val id: Int? get() = Id
        private var Id: Int? = null

        var name: String? = null
            private set

        var remark: String? = null
            private set

        var state: Int? = null
            private set

        var classification: Int? = null
            private set
    }
}
