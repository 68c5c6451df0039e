/*
 * Renders each prize entry of a blind box as one cell, filling in its name, count, rarity badge,
 * background, image and sold-out look. Items come through the list inherited from AppAdapter.
 * setBoxData adds a box index and per-box prize counts, which the view holder reads while binding.
 * When a box index of 1 or more points into that list, the sold-out state comes from that box's
 * prizeMsg map, keyed by lowercased rarity. Otherwise it comes from the commodity's availableNum.
 * Taps go to the registered OnItemClickListener with the bound position and item.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.hjq.shape.layout.ShapeLinearLayout
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.http.api.box.ShowBlindBoxApi
import com.quavobex.taole.http.glide.GlideApp
import java.util.Locale

/**
 * Typed as Any?, so the list may hold any objects, but onBindView only fills cells whose item is
 * ShowBlindBoxApi.CombinationItem. Any other item logs an error and leaves the recycled view
 * exactly as it was last bound.
 */
class BbtBlindBoxContentAdapter(context: Context) : AppAdapter<Any?>(context) {
    interface OnItemClickListener {
        fun onNewApiItemClick(position: Int, item: ShowBlindBoxApi.CombinationItem?)
    }

    /**
     * Only one listener is kept; while it is null, taps on cells do nothing.
     */
    private var onItemClickListener: OnItemClickListener? = null

    // 当前盒子索引
    private var currentBoxIndex = 0

    // 盒子数据列表
    private var singleBlindBoxList: List<ShowBlindBoxApi.SingleBlindBox>? = null

    /**
     * 设置盒子数据
     * @param boxIndex 当前盒子索引
     * @param blindBoxList 盒子数据列表
     */
    fun setBoxData(boxIndex: Int, blindBoxList: List<ShowBlindBoxApi.SingleBlindBox>?) {
        // currentBoxIndex is 1-based for lookups: 1 selects singleBlindBoxList[0], and 0 or less
        // makes the holder fall back to commodity counts. Both fields are replaced before the full
        // refresh, so every rebound cell reads the same box.
        currentBoxIndex = boxIndex
        singleBlindBoxList = blindBoxList
        Log.d(TAG, "设置箱子数据: currentBoxIndex=$boxIndex, singleBlindBoxList size=${blindBoxList?.size}")
        // 刷新整个列表
        notifyDataSetChanged()
    }

    /**
     * The view type is ignored; every cell inflates the same layout through AppViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder()
    }

    /**
     * The click lambda reads this field at tap time, so a listener set or cleared after binding
     * takes effect without a rebind.
     */
    fun setOnItemClickListener(listener: OnItemClickListener?) {
        this.onItemClickListener = listener
    }

    /**
     * Being an inner class, the holder reads the adapter's box fields and listener directly each
     * time it binds.
     */
    inner class ViewHolder :
        AppAdapter<Any?>.AppViewHolder(R.layout.bbt_blind_box_content_item) {
        private val llBoxDetailSpecialItem by lazy {
            findViewById<ShapeLinearLayout>(R.id.ll_box_detail_special_item)
        }
        /**
         * Each view is looked up once, on first access, and then cached for the life of the
         * holder.
         */
        private val ivContentImage by lazy { findViewById<ImageView?>(R.id.iv_content_image) }
        private val tvContentName by lazy { findViewById<TextView?>(R.id.tv_content_name) }
        private val tvRemainingCount by lazy { findViewById<TextView?>(R.id.tv_remaining_count) }
        private val tvPrice by lazy { findViewById<TextView?>(R.id.tv_price) }
        private val llDrawnMark by lazy { findViewById<ShapeLinearLayout?>(R.id.ll_drawn_mark) }
        private val tvDrawnRarity by lazy { findViewById<TextView?>(R.id.tv_drawn_rarity) }
        private val llSoldOutMask by lazy { findViewById<ShapeLinearLayout?>(R.id.ll_box_sold_out) }
        private val ivBlindBoxContentItemPresaleIc by lazy { findViewById<ImageView?>(R.id.iv_blind_box_content_item_presale_ic) }

        override fun onBindView(position: Int) {
            val item: Any? = getItem(position)
            if (item is ShowBlindBoxApi.CombinationItem) {
                bindNewApiData(position, item)
            } else {
                // 未知类型，记录错误
                Log.e("BlindBoxContentAdapter", "未知的数据类型: ${item?.javaClass?.simpleName}")
            }
        }

        /**
         * Every visual property is set in both branches of each condition because holders are
         * recycled. A property left unset here would keep the state of the item previously bound
         * to this holder.
         */
        private fun bindNewApiData(position: Int, item: ShowBlindBoxApi.CombinationItem) {
            // 设置物品名称
            val name = item.commodity?.name ?: ""
            tvContentName?.text = name
            val rarity = item.rarity
            tvContentName?.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.common_text_color
                )
            )

            // The icon appears only when commodity.state is exactly 1; a null commodity or any
            // other state hides it.
            if (item.commodity?.state == 1) {
                ivBlindBoxContentItemPresaleIc?.visibility = View.VISIBLE
            } else {
                ivBlindBoxContentItemPresaleIc?.visibility = View.GONE
            }

            // 设置数量
            val commodityCount = item.num ?: 0
            getCurrentBoxRemainingCount(item)
            // The label shows item.num, so a num of 12 reads 共12件, and a null num shows 共0件.
            tvRemainingCount?.setText("共${commodityCount}件")
            if (!rarity.isNullOrEmpty()) {
                llDrawnMark?.visibility = View.VISIBLE
                tvDrawnRarity?.visibility = View.VISIBLE

                // 设置稀有度文字
                tvDrawnRarity?.setText(
                    when {
                        // "last" is tested before "global", so a rarity such as "global_last" is
                        // labelled Last赏. Anything matching neither falls to 金币. Lowercasing with
                        // Locale.ROOT lets "LAST" and "Last" match as well.
                        rarity.lowercase(Locale.ROOT).contains("last") -> "Last赏"
                        rarity.lowercase(Locale.ROOT).contains("global") -> "全局赏"
                        else -> "金币"
                    }
                )

                // 根据稀有度设置文字颜色
                tvDrawnRarity?.setTextColor(
                    when {
                        // Last and global rarities share one badge color; every other non-empty
                        // rarity uses rarity_other_color.
                        rarity.lowercase(Locale.ROOT).contains("last") ->
                            ContextCompat.getColor(
                                context,
                                R.color.rarity_global_last_color
                            )

                        rarity.lowercase(Locale.ROOT).contains("global") ->
                            ContextCompat.getColor(
                                context,
                                R.color.rarity_global_last_color
                            )

                        else -> ContextCompat.getColor(context, R.color.rarity_other_color)
                    }
                )
                // The count label turns common_color_F84E00 for last or global rarities and
                // common_text_color otherwise.
                tvRemainingCount?.setTextColor(
                    when {
                        rarity.lowercase(Locale.ROOT).contains("last") ->
                            ContextCompat.getColor(
                                context,
                                R.color.common_color_F84E00
                            )

                        rarity.lowercase(Locale.ROOT).contains("global") ->
                            ContextCompat.getColor(
                                context,
                                R.color.common_color_F84E00
                            )

                        else -> ContextCompat.getColor(context, R.color.common_text_color)
                    }
                )
                    // The stroke color passed is black, and an outline is drawn only when
                    // tvDrawnRarity is a ShapeTextView.
                    applyTextStrokeYellowEffect(
                        tvDrawnRarity,
                        ContextCompat.getColor(context, R.color.black),
                    )
            } else {
                // Hiding both the mark container and the text keeps a recycled cell from showing
                // the previous item's rarity.
                llDrawnMark?.visibility = View.GONE
                tvDrawnRarity?.visibility = View.GONE
            }

            // 设置Item背景
            setupItemBackground(rarity)

            // 加载物品图片

            var imgUrl = item.sku?.imgPath?.firstOrNull()


            // Only the first entry of sku.imgPath is loaded. A null sku, a null or empty list, or
            // an empty first string all take the placeholder branch.
            if (!imgUrl.isNullOrEmpty()) {
                GlideApp.with(context)
                    .load(imgUrl)
                    .into(ivContentImage!!)
            } else {
                // 如果为空，显示默认图片
                ivContentImage?.let { GlideApp.with(context).clear(it) }
                // Clearing first cancels any Glide request still pending on this recycled
                // ImageView. This stops an earlier item's image from arriving after the
                // placeholder is set.
                ivContentImage?.setImageResource(R.drawable.image_loading_ic)
            }


            // 设置售罄状态
            setupSoldOutState(checkSoldOutStatus(item))

            // 设置点击事件
            this.itemView.setOnClickListener { _: View? ->
                if (onItemClickListener != null) {
                    // position is captured when the cell is bound, so the callback receives the
                    // index from that bind.
                    onItemClickListener!!.onNewApiItemClick(position, item)
                }
            }
        }

        /**
         * 获取当前盒子的剩余数量
         * 如果有盒子数据，则使用盒子数据中的剩余数量
         * 否则使用商品的总剩余数量
         */
        private fun getCurrentBoxRemainingCount(item: ShowBlindBoxApi.CombinationItem): Int {
            // 如果有盒子数据，使用当前盒子的剩余数量
            if (!singleBlindBoxList.isNullOrEmpty() && currentBoxIndex > 0) {
                // Converts the 1-based box index to a list index; for example, currentBoxIndex 2
                // with three boxes reads singleBlindBoxList[1].
                val boxIndex = currentBoxIndex - 1
                if (boxIndex >= 0 && boxIndex < singleBlindBoxList!!.size) {
                    val currentBox = singleBlindBoxList!![boxIndex]
                    val prizeMsg = currentBox.prizeMsg ?: emptyMap()
                    val rarityKey = item.rarity?.lowercase(Locale.ROOT) ?: ""
                    // prizeMsg is looked up by lowercased rarity; a rarity absent from the map
                    // counts as 0.
                    val remainingCount: Int = prizeMsg[rarityKey] ?: 0
                    Log.d(
                        TAG,
                        "当前箱子剩余数量: boxIndex=$boxIndex, rarity=$rarityKey, prizeCount=$remainingCount"
                    )
                    return remainingCount
                }
                // Reached when currentBoxIndex exceeds the list size, for example index 4 with
                // three boxes. The count is then 0 rather than the commodity total.
                Log.w(
                    TAG,
                    "箱子索引超出范围，返回0: currentBoxIndex=$currentBoxIndex, singleBlindBoxList size=${singleBlindBoxList?.size}"
                )
                return 0
            }

            // 否则使用商品的总剩余数量
            val availableCount = item.commodity?.availableNum
            // Used when no box list is set, the list is empty, or currentBoxIndex is 0 or below.
            val finalCount = availableCount ?: 0
            Log.d(TAG, "使用商品总剩余数量: availableCount=$finalCount")
            return finalCount
        }

        /**
         * 检查当前物品在当前箱子中是否售罄
         */
        private fun checkSoldOutStatus(item: ShowBlindBoxApi.CombinationItem): Boolean {
            // 如果有箱子数据，使用当前箱子的售罄状态
            if (!singleBlindBoxList.isNullOrEmpty() && currentBoxIndex > 0) {
                // Uses the same 1-based lookup and lowercased rarity key as
                // getCurrentBoxRemainingCount.
                val boxIndex = currentBoxIndex - 1
                if (boxIndex >= 0 && boxIndex < singleBlindBoxList!!.size) {
                    val currentBox = singleBlindBoxList!![boxIndex]
                    val prizeMsg = currentBox.prizeMsg ?: emptyMap()
                    val rarityKey = item.rarity?.lowercase(Locale.ROOT) ?: ""
                    // With prizeMsg {"last": 0, "other": 3}, a "Last" item reads 0 and is sold
                    // out, while an "OTHER" item reads 3 and is not.
                    val itemPrizeCount: Int = prizeMsg[rarityKey] ?: 0

                    Log.d(
                        TAG,
                        "箱子售罄判断: boxIndex=" + boxIndex + ", rarity=" + rarityKey +
                            ", prizeCount=" + itemPrizeCount + ", prizeMsg=" + prizeMsg
                    )

                    // 如果当前箱子中该物品的奖励数量为0，则标记为售罄
                    return itemPrizeCount <= 0
                }
                Log.w(
                    TAG,
                    "箱子索引超出范围: currentBoxIndex=$currentBoxIndex, singleBlindBoxList size=${singleBlindBoxList?.size}"
                )
                // An out-of-range index treats the item as available, whereas the count path
                // returns 0 for the same case.
                return false
            }

            // 如果没有箱子数据，使用商品的剩余数量判断
            val availableNum = item.commodity?.availableNum
            val remainingCount = availableNum ?: 0
            Log.d(TAG, "使用商品剩余数量判断售罄: remainingCount=$remainingCount")
            // With no box data, an availableNum that is 0, negative or missing marks the item as
            // sold out.
            return remainingCount <= 0
        }

        /**
         * 设置售罄状态
         */
        private fun setupSoldOutState(isSoldOut: Boolean) {
            // The image at 0.5 sits inside an item at 0.6, so a sold-out picture appears at about
            // 0.3 combined opacity.
            if (isSoldOut) {
                // 设置图片透明度
                ivContentImage?.alpha = 0.5f
                // 显示售罄遮盖层
                llSoldOutMask?.visibility = View.VISIBLE
                // 整个Item半透明
                this.itemView.setAlpha(0.6f)
                // 禁用点击事件
                this.itemView.isClickable = false
            } else {
                // 恢复正常状态
                ivContentImage?.alpha = 1.0f
                // 隐藏售罄遮盖层
                llSoldOutMask?.visibility = View.GONE
                // 恢复Item透明度
                this.itemView.alpha = 1.0f
                // 启用点击事件
                this.itemView.isClickable = true
            }
        }

        /**
         * 设置Item背景
         * @param rarity 稀有度
         */
        private fun setupItemBackground(rarity: String?) {
            // Global and last rarities map to the same drawable, so the order of these branches
            // does not change the result. A null or any other rarity gets the other background.
            when {
                // 全局赏：使用 bg_ic
                rarity?.lowercase(Locale.ROOT)?.contains("global") == true -> {
                    llBoxDetailSpecialItem?.setBackgroundResource(R.drawable.bbt_blind_box_content_item_global_bg_ic)
                }

                // Last赏：使用 bg_ic
                rarity?.lowercase(Locale.ROOT)?.contains("last") == true -> {
                    llBoxDetailSpecialItem?.setBackgroundResource(R.drawable.bbt_blind_box_content_item_global_bg_ic)
                }

                // 其他稀有度：使用 other_bg_ic
                else -> {
                    llBoxDetailSpecialItem?.setBackgroundResource(R.drawable.bbt_blind_box_content_item_other_bg_ic)
                }
            }
        }

        /**
         * Does nothing for a plain TextView. For a ShapeTextView, it sets the stroke color and a
         * stroke width of dp_4 truncated to whole pixels, then reapplies the text color through
         * intoTextColor.
         */
        private fun applyTextStrokeYellowEffect(textView: TextView?, yellowColor: Int) {
            if (textView is ShapeTextView) {
                textView.textColorBuilder.setTextStrokeColor(yellowColor)
                    .setTextStrokeSize(context.resources.getDimension(R.dimen.dp_4).toInt())
                    .intoTextColor()
            }
        }
    }

    /**
     * TAG equals the literal used in the unknown-type error log, so every log from this adapter
     * can be filtered under one tag.
     */
    companion object {
        private const val TAG = "BlindBoxContentAdapter"
    }
}
