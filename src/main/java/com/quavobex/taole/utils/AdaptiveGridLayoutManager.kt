/*
 * Assigns each RecyclerView item a width of 2, 3 or 6 columns in a fixed 6-column grid, based on
 * how wide its text would render. A SpanSizeLookup installed at construction sends every span
 * query to calculateSpanSize. That method measures the item's text with a shared Paint and
 * classifies it as short, medium or long against a screen-derived width. It then looks at the
 * item's neighbours: getCurrentRowInfo works out which row the item falls in by packing base spans
 * forward, and findBestCombination matches the types of up to three items from that row's start.
 * No span or measurement is stored, so every query re-reads and re-measures adapter text, and
 * updateLayout only has to request a new layout after content changes.
 */
package com.quavobex.taole.utils

import android.content.Context
import android.graphics.Paint
import android.util.Log

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * 自适应网格布局管理器（6列）
 * 
 * 测量策略：
 * - 通过 ContentLengthProvider 接口获取实际文字内容
 * - 使用 Paint.measureText() 进行像素宽度测量
 * - 按文字宽度占可用宽度（屏幕宽度减去32dp）的比例分为三类：短/中/长
 * 
 * 分类阈值：
 * - 短文字 SHORT: ≤ 25% 可用宽度
 * - 中文字 MEDIUM: 25-45% 可用宽度
 * - 长文字 LONG: > 45% 可用宽度
 * 
 * 布局规则：
 * 1. 三个短文字: 各占2格
 * 2. 两个短文字: 各占3格
 * 3. 两个中文字: 各占3格
 * 4. 短文字+中文字组合: 各占3格
 * 5. 长文字及其他情况: 占满一行
 * 
 * API使用指南：
 * ```kotlin
 * // 1. 创建Adapter实现ContentLengthProvider接口
 * class TextAdapter : RecyclerView.Adapter<ViewHolder>(), 
 *         AdaptiveGridLayoutManager.ContentLengthProvider {
 *     override fun getTextContent(position: Int): String = "文字内容"
 * }
 * 
 * // 2. 设置到RecyclerView
 * val layoutManager = AdaptiveGridLayoutManager(context, adapter)
 * recyclerView.layoutManager = layoutManager
 * recyclerView.adapter = adapter
 * 
 * // 3. 更新内容时重新测量
 * layoutManager.updateLayout()
 * ```
 * 
 * 异常处理：
 * - Adapter未实现ContentLengthProvider：使用 "Item 位置" 作为内容，记录警告日志
 * 
 * @param context 上下文
 * @param adapter RecyclerView.Adapter，应实现ContentLengthProvider接口
 */
class AdaptiveGridLayoutManager(
    private val context: Context,
    private val adapter: RecyclerView.Adapter<*>
) : GridLayoutManager(context, 6) {
    
    /**
     * 内容长度提供者接口
     * 
     * 用于获取Adapter中每个item的实际文字内容，支持精确的文字测量
     * 当文字内容变化时，可以重新调用 updateLayout() 来更新布局
     */
    interface ContentLengthProvider {
        /**
         * 获取指定位置的文字内容
         * 
         * @param position item在列表中的位置
         * @return 该位置的文字内容，不应为空
         */
        fun getTextContent(position: Int): String
    }
    
    /**
     * Only used for measureText, so only the text size matters for classification. The size is 12
     * multiplied by the screen density, not the font-scale density, so a user's font size setting
     * does not change which category an item falls into.
     */
    private val textPaint = Paint().apply {
        textSize = 12f * context.resources.displayMetrics.density
        isAntiAlias = true
    }
    
    // 延迟计算可用宽度：屏幕宽度减去32dp
    private val availableWidth: Float by lazy {
        // Example: with 1080 px width and density 3, this is 1080 - 96 = 984 px, so short text is
        // at most 246 px and medium text is at most about 443 px.
        context.resources.displayMetrics.widthPixels - (32f * context.resources.displayMetrics.density)
    }
    
    /**
     * Width category of an item's text, derived on every lookup from measured pixel width; it is
     * never stored per item.
     */
    private enum class TextType {
        SHORT, MEDIUM, LONG
    }
    
    companion object {
        private const val TAG = "AdaptiveGridLayoutManager"
        // 文字类型判断阈值（相对于可用宽度的比例）
        private const val SHORT_TEXT_RATIO = 0.25f  // 25%
        /**
         * Both ratios are inclusive upper bounds: a ratio of exactly 0.25 is SHORT, and exactly
         * 0.45 is MEDIUM.
         */
        private const val MEDIUM_TEXT_RATIO = 0.45f // 45%
    }
    
    init {
        // The lookup holds no state of its own; each answer is recomputed from the adapter's
        // current text, which is why updateLayout needs no extra bookkeeping.
        setSpanSizeLookup(object : SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return calculateSpanSize(position)
            }
        })
    }
    
    /**
     * 根据文字内容计算span size
     */
    private fun calculateSpanSize(position: Int): Int {
        // Positions at or beyond the adapter's count get a full row, so the lookup never asks the
        // adapter for text it does not have.
        if (position >= adapter.itemCount) return spanCount
        
        // Each call measures text again here, and the row and combination helpers measure the same
        // and earlier items again, so the work per query grows with how far back the current row's
        // anchor lies.
        val text = getTextContent(position)
        val textWidth = measureTextWidth(text)
        val textType = getTextType(textWidth)
        
        Log.d(TAG, "Position: $position, Text: '$text', Width: $textWidth, Type: $textType")
        
        // The exhaustive when over TextType guarantees every item resolves to some span; only
        // SHORT and MEDIUM depend on neighbouring items.
        val spanSize = when (textType) {
            TextType.SHORT -> calculateShortTextSpan(position)
            TextType.MEDIUM -> calculateMediumTextSpan(position)
            TextType.LONG -> spanCount // 长文字独占一行
        }
        
        Log.d(TAG, "Position: $position, SpanSize: $spanSize")
        return spanSize
    }
    
    /**
     * 获取文字内容，如果无法获取则使用默认内容
     */
    private fun getTextContent(position: Int): String {
        return when {
            // The smart cast works because adapter is a private val, so the check and the call see
            // the same object.
            adapter is ContentLengthProvider -> {
                adapter.getTextContent(position)
            }
            else -> {
                // This warning is logged on every text lookup, which happens several times per
                // span query.
                Log.w(TAG, "Adapter does not implement ContentLengthProvider, using position as fallback")
                "Item $position"
            }
        }
    }
    
    /**
     * 测量文字宽度
     */
    private fun measureTextWidth(text: String): Float {
        return textPaint.measureText(text)
    }
    
    /**
     * 根据文字宽度判断文字类型
     */
    private fun getTextType(textWidth: Float): TextType {
        // Example: 300 px text over a 984 px available width gives about 0.305, which is above
        // 0.25 and at most 0.45, so it is MEDIUM.
        val ratio = textWidth / availableWidth
        return when {
            ratio <= SHORT_TEXT_RATIO -> TextType.SHORT
            ratio <= MEDIUM_TEXT_RATIO -> TextType.MEDIUM
            else -> TextType.LONG
        }
    }
    
    /**
     * 计算短文字的span size
     * 根据所在组合分为2格、3格或占满一行
     */
    private fun calculateShortTextSpan(position: Int): Int {
        // The combination is chosen from the row's first item onward, not from this position, so
        // all items in a row read the same combination.
        val combination = findBestCombination(position)
        
        return when (combination.type) {
            CombinationType.THREE_SHORT -> {
                // 3个短文字组合，每个占2格
                Log.d(TAG, "THREE_SHORT - Position: $position, PositionInRow: ${position - getCurrentRowInfo(position).startPosition}, span: 2")
                // Three items at 2 columns each fill the 6-column row exactly.
                2
            }
            CombinationType.TWO_SHORT -> {
                // 2个短文字组合，每个占3格
                val rowInfo = getCurrentRowInfo(position)
                Log.d(TAG, "TWO_SHORT - Position: $position, CurrentRowInfo: startPos=${rowInfo.startPosition}, usedSpan=${rowInfo.usedSpan}")
                Log.d(TAG, "TWO_SHORT - PositionInRow: ${position - rowInfo.startPosition}, span: 3")
                // Two items at 3 columns each fill the row exactly.
                3
            }
            CombinationType.SHORT_MEDIUM -> {
                // 短文字+中文字组合，短文字3格
                3
            }
            // FILL_ROW is reached, for example, when a short item is the only collected item, as
            // with a short item that is last in the list.
            CombinationType.FILL_ROW -> {
                // 其他组合，短文字占满一行
                val fillSpan = spanCount
                Log.d(TAG, "FILL_ROW - Position: $position, span: $fillSpan")
                fillSpan
            }
            else -> {
                // 默认处理，短文字占满一行
                val defaultSpan = spanCount
                // With the four named cases above, this branch only receives TWO_MEDIUM.
                Log.d(TAG, "Default case - Position: $position, span: $defaultSpan")
                defaultSpan
            }
        }
    }
    
    /**
     * 计算中文字的span size
     * 中文字占3格，或2个中文字各占3格
     */
    private fun calculateMediumTextSpan(position: Int): Int {
        // 检查当前行已占用的span
        val currentRowInfo = getCurrentRowInfo(position)
        // A medium item after something in the same row takes whatever is left. The spans
        // actually given to the earlier items are subtracted, so after a short item this returns 3.
        if (currentRowInfo.usedSpan > 0) {
            // 如果同一行已经有内容，中文字占剩余的span
            val remainingSpan = spanCount - (currentRowInfo.startPosition until position).sumOf { calculateSpanSize(it) }
            // The recursion only goes to positions before this one within the same row, so it
            // ends. Example: for SHORT then MEDIUM at 0 and 1, item 1 has usedSpan 2. Item 0
            // resolves to SHORT_MEDIUM, which gives 3, so this returns 6 - 3 = 3.
            return remainingSpan
        }
        
        // This is reached only when the medium item opens its row, since usedSpan is 0.
        val combination = findBestCombination(position)
        
        return when (combination.type) {
            // This covers both orders, medium then short and short then medium, because
            // findBestCombination maps both to SHORT_MEDIUM.
            CombinationType.SHORT_MEDIUM -> {
                // 中文字+短文字组合，中文字3格
                Log.d(TAG, "SHORT_MEDIUM - Medium text, span: 3")
                3
            }
            CombinationType.FILL_ROW -> {
                // 其他组合，中文字占满一行
                val fillSpan = spanCount
                Log.d(TAG, "FILL_ROW - Position: $position, span: $fillSpan")
                fillSpan
            }
            CombinationType.TWO_MEDIUM -> {
                // 2个中文字组合，每个占3格
                val rowInfo = getCurrentRowInfo(position)
                Log.d(TAG, "TWO_MEDIUM - PositionInRow: ${position - rowInfo.startPosition}, span: 3")
                3
            }
            else -> {
                // 默认处理，占满一行
                val defaultSpan = spanCount
                // This receives THREE_SHORT and TWO_SHORT, which can only match here if the row's
                // first items are short while this item is medium.
                Log.d(TAG, "Default case - Position: $position, span: $defaultSpan")
                defaultSpan
            }
        }
    }
    
    /**
     * 文字组合类型
     */
    private enum class CombinationType {
        THREE_SHORT,    // 3个短文字，每个占2格
        TWO_SHORT,      // 2个短文字，每个占3格（各占半行）
        TWO_MEDIUM,     // 2个中文字，每个占3格（各占半行）
        SHORT_MEDIUM,   // 短文字+中文字组合
        FILL_ROW        // 其他组合，占满一行
    }
    
    /**
     * itemCount records how many leading items of the row the matched combination covers: 3, 2, or
     * 1 for FILL_ROW.
     */
    private data class CombinationInfo(
        val type: CombinationType,
        val itemCount: Int
    )
    
    /**
     * 查找最佳的文字组合
     * 从当前行起始位置开始最多取3个item的类型进行匹配
     */
    private fun findBestCombination(position: Int): CombinationInfo {
        // 获取当前行已占用的span和起始位置
        val rowInfo = getCurrentRowInfo(position)
        /**
         * The scan starts from the row's first item, so an item's own type only matters if it is
         * among the first three of its row.
         */
        val rowStartPosition = rowInfo.startPosition
        val rowSpan = rowInfo.usedSpan
        
        Log.d(TAG, "findBestCombination - Position: $position, startPos: $rowStartPosition, usedSpan: $rowSpan")
        
        val types = mutableListOf<TextType>()
        var currentPos = rowStartPosition
        
        // 收集当前行已有的item类型
        while (currentPos < minOf(rowStartPosition + 3, adapter.itemCount)) {
            val text = getTextContent(currentPos)
            val textWidth = measureTextWidth(text)
            val textType = getTextType(textWidth)
            types.add(textType)
            
            Log.d(TAG, "findBestCombination - Collecting item $currentPos: '$text', type: $textType")
            
            // 如果遇到长文字，停止收集
            if (textType == TextType.LONG) {
                break
            }
            
            currentPos++
        }
        
        Log.d(TAG, "findBestCombination - Collected ${types.size} items: $types")
        
        // 按优先级匹配组合
        return when {
            // 优先检查是否为3个短文字
            types.size >= 3 && types.take(3).all { it == TextType.SHORT } -> {
                Log.d(TAG, "findBestCombination - Position: $position, combination: THREE_SHORT")
                CombinationInfo(CombinationType.THREE_SHORT, 3)
            }
            // 优先检查是否为2个短文字（半半布局）
            types.size >= 2 && types.take(2).all { it == TextType.SHORT } -> {
                Log.d(TAG, "findBestCombination - Position: $position, combination: TWO_SHORT")
                CombinationInfo(CombinationType.TWO_SHORT, 2)
            }
            // 检查是否为2个中文字（半半布局）
            types.size >= 2 && types.take(2).all { it == TextType.MEDIUM } -> {
                Log.d(TAG, "findBestCombination - Position: $position, combination: TWO_MEDIUM")
                CombinationInfo(CombinationType.TWO_MEDIUM, 2)
            }
            // 检查是否为短文字+中文字组合
            types.size >= 2 && types[0] == TextType.SHORT && types[1] == TextType.MEDIUM -> {
                Log.d(TAG, "findBestCombination - Position: $position, combination: SHORT_MEDIUM")
                CombinationInfo(CombinationType.SHORT_MEDIUM, 2)
            }
            // 检查是否为中文字+短文字组合
            types.size >= 2 && types[0] == TextType.MEDIUM && types[1] == TextType.SHORT -> {
                Log.d(TAG, "findBestCombination - Position: $position, combination: SHORT_MEDIUM")
                CombinationInfo(CombinationType.SHORT_MEDIUM, 2)
            }
            // 其他情况，独占一行处理
            else -> {
                Log.d(TAG, "findBestCombination - Position: $position, combination: FILL_ROW")
                CombinationInfo(CombinationType.FILL_ROW, 1)
            }
        }
    }
    
    /**
     * 获取单个item的基础span
     * 根据文字类型确定
     */
    private fun getBaseSpan(position: Int): Int {
        val text = getTextContent(position)
        val textWidth = measureTextWidth(text)
        val textType = getTextType(textWidth)
        
        return when (textType) {
            // These base spans describe standalone needs and are used only for row reconstruction.
            // The spans actually returned to the grid come from the combination rules and can
            // differ, as with short items in TWO_SHORT, which get 3.
            TextType.SHORT -> 2    // 短文字占2格
            TextType.MEDIUM -> 3   // 中文字占3格
            // The literal 6 equals spanCount because the constructor fixes the grid at 6 columns,
            // so the comparison with spanCount in getCurrentRowInfo treats LONG items as full
            // rows.
            TextType.LONG -> 6     // 长文字占6格
        }
    }
    
    /**
     * startPosition is the first item of the row holding the queried position. usedSpan is the
     * total base span of the items before that position in the row.
     */
    private data class RowInfo(
        val startPosition: Int,
        val usedSpan: Int
    )
    
    /**
     * 获取当前position所在行的起始位置和已使用的span
     * 通过从当前position向前遍历来计算
     * 使用getBaseSpan()来获取每个item的原始span需求
     */
    private fun getCurrentRowInfo(position: Int): RowInfo {
        // 先确定当前position的基础span
        val currentText = getTextContent(position)
        val currentTextType = getTextType(measureTextWidth(getTextContent(position)))
        val currentBaseSpan = getBaseSpan(position)
        
        Log.d(TAG, "getCurrentRowInfo - Current position $position: '$currentText', type: $currentTextType, baseSpan: $currentBaseSpan")
        
        // 从当前position向前遍历，找到当前行的起始位置
        var rowStartPosition = position
        var currentRowSpan = 0
        
        /**
         * Walks backwards from position, adding base spans, and stops at a full-row item or the
         * start of the list. Rows are then packed forward from there to find the row start.
         */
        while (rowStartPosition >= 0) {
            val text = getTextContent(rowStartPosition)
            val textWidth = measureTextWidth(text)
            val textType = getTextType(textWidth)
            val baseSpan = getBaseSpan(rowStartPosition)
            
            Log.d(TAG, "getCurrentRowInfo - Checking position $rowStartPosition: '$text', type: $textType, baseSpan: $baseSpan, currentRowSpan: $currentRowSpan")
            
            // 如果当前item自身就占满整行，它就是独立的行
            if (baseSpan >= spanCount) {
                // A LONG item at the queried position is its own row, with nothing before it.
                if (rowStartPosition == position) {
                    // 当前position就占满整行，返回独立行信息
                    Log.d(TAG, "getCurrentRowInfo - Position $position fills entire row")
                    return RowInfo(position, 0)
                } else {
                    // 当前position不是占满整行的，所以行的起始位置是下一个position
                    Log.d(TAG, "getCurrentRowInfo - Position $rowStartPosition fills entire row, position $position starts new row")
                    // Breaking leaves rowStartPosition on the full-row item, and the +1 below
                    // moves the anchor to the item after it.
                    break
                }
            }
            
            // 计算如果添加这个item后的span数
            val newRowSpan = currentRowSpan + baseSpan
            
            // 如果超过最大span数，当前item就不属于这一行
            if (newRowSpan > spanCount) {
                // 当前item不属于这一行，继续向前查找排布起点
                Log.d(TAG, "getCurrentRowInfo - Adding position $rowStartPosition would exceed row, continue to layout anchor")
            }
            
            // 如果可以添加，更新累计span
            currentRowSpan = newRowSpan
            
            Log.d(TAG, "getCurrentRowInfo - Position $rowStartPosition included in row, currentRowSpan: $currentRowSpan, rowStartPosition: $rowStartPosition")
            
            // 继续向前检查
            rowStartPosition--
        }
        
        // 修正rowStartPosition：需要加1，因为我们是在失败时跳出循环的
        var correctedStartPosition = rowStartPosition + 1
        // 从排布起点向后逐行排布，找到position所在行的起始位置
        var packedSpan = 0
        /**
         * Items are packed greedily from the anchor. Whenever the next item's base span would not
         * fit, a new row starts at it. Example: MEDIUM, SHORT, SHORT, SHORT at 0..3, queried at 3.
         * After item 1 the total is 5, and adding 2 would make 7, so a row starts at 2. The result
         * is start 2 with usedSpan 2.
         */
        for (i in correctedStartPosition until position) {
            packedSpan += getBaseSpan(i)
            // i + 1 is at most position here, so this never looks past the queried item.
            if (packedSpan + getBaseSpan(i + 1) > spanCount) {
                correctedStartPosition = i + 1
                packedSpan = 0
            }
        }
        
        // 计算从correctedStartPosition到position-1的累计span
        var usedSpan = 0
        /**
         * usedSpan covers only the items before position. For SHORT, SHORT, MEDIUM at 0..2,
         * forward packing puts item 2 on a new row (7 > 6), giving start 2 and usedSpan 0.
         */
        for (i in correctedStartPosition until position) {
            val baseSpan = getBaseSpan(i)
            usedSpan += baseSpan
        }
        
        Log.d(TAG, "getCurrentRowInfo - Position: $position, result: startPos=$correctedStartPosition, usedSpan=$usedSpan")
        
        /**
         * usedSpan is 0 both for a row's first item and for a full-row item at position. Callers
         * read 0 as "nothing earlier in this row".
         */
        return RowInfo(correctedStartPosition, usedSpan)
    }
    
    /**
     * 简化的行信息计算
     * 短文字按1格、中文字按2格、长文字按整行计算
     */
    private fun getCurrentRowInfoSimple(position: Int): RowInfo {
        // 从当前position向前遍历，找到当前行的起始位置
        var rowStartPosition = position
        var currentRowSpan = 0
        
        // 向前遍历，找到当前行的开始
        while (rowStartPosition > 0) {
            val prevPosition = rowStartPosition - 1
            val prevText = getTextContent(prevPosition)
            val prevTextWidth = measureTextWidth(prevText)
            val prevTextType = getTextType(prevTextWidth)
            val prevSpan = when (prevTextType) {
                TextType.SHORT -> 1
                TextType.MEDIUM -> 2
                TextType.LONG -> spanCount
            }
            
            // 如果前一个item会导致当前行超出span数，则当前行从当前position开始
            if (currentRowSpan + prevSpan > spanCount) {
                break
            }
            
            // 前一个item可以添加到当前行
            currentRowSpan += prevSpan
            rowStartPosition = prevPosition
        }
        
        // 已累计的span即为从rowStartPosition到position之前的占用
        return RowInfo(rowStartPosition, currentRowSpan)
    }
    
    /**
     * 查找指定位置的最佳组合
     * 从指定位置开始最多取3个item的类型进行匹配
     */
    private fun findBestCombinationForPosition(position: Int): CombinationInfo {
        // 收集从指定位置开始的连续item类型
        val types = mutableListOf<TextType>()
        var currentPos = position
        
        // Same collection and matching as findBestCombination, but it starts at the given position
        // instead of the row's first item and writes no log.
        while (currentPos < minOf(position + 3, adapter.itemCount)) {
            val text = getTextContent(currentPos)
            val textWidth = measureTextWidth(text)
            val textType = getTextType(textWidth)
            types.add(textType)
            
            // 如果遇到长文字，停止收集
            if (textType == TextType.LONG) {
                break
            }
            
            currentPos++
        }
        
        // 按优先级匹配组合
        return when {
            // 优先检查是否为3个短文字
            types.size >= 3 && types.take(3).all { it == TextType.SHORT } -> {
                CombinationInfo(CombinationType.THREE_SHORT, 3)
            }
            // 优先检查是否为2个短文字（半半布局）
            types.size >= 2 && types.take(2).all { it == TextType.SHORT } -> {
                CombinationInfo(CombinationType.TWO_SHORT, 2)
            }
            // 检查是否为2个中文字（半半布局）
            types.size >= 2 && types.take(2).all { it == TextType.MEDIUM } -> {
                CombinationInfo(CombinationType.TWO_MEDIUM, 2)
            }
            // 检查是否为短文字+中文字组合
            types.size >= 2 && types[0] == TextType.SHORT && types[1] == TextType.MEDIUM -> {
                CombinationInfo(CombinationType.SHORT_MEDIUM, 2)
            }
            // 检查是否为中文字+短文字组合
            types.size >= 2 && types[0] == TextType.MEDIUM && types[1] == TextType.SHORT -> {
                CombinationInfo(CombinationType.SHORT_MEDIUM, 2)
            }
            // 其他情况，独占一行处理
            else -> {
                CombinationInfo(CombinationType.FILL_ROW, 1)
            }
        }
    }
    
    /**
     * 当adapter内容变化时调用
     * 触发重新测量和布局更新
     */
    fun updateLayout() {
        Log.d(TAG, "Layout updated, item count: ${adapter.itemCount}")
        // No span values are held by this class, so the next layout pass measures the adapter's
        // current text again.
        requestLayout()
    }
}
