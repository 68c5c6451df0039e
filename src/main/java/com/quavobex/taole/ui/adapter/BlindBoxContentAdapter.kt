/*
 * Binds each blind-box combination item to a card showing its name, rarity badge, remaining count,
 * price or probability, image and sold-out state. The caller chooses single-box or multi-box mode
 * through setBoxData, which stores the box list, the current index and the all-sold-out flag and
 * then rebinds every row. Each bind reads those fields to work out counts and sold-out state, so
 * they must be set before the rows are bound. Tapping the fu icon or the whole card is passed to
 * the two listeners together with the row position and the item.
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
import com.view.text.addTag
import com.view.text.config.TagConfig
import com.view.text.config.Type
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.ext.startScaleAnimation
import com.quavobex.taole.ext.stopScaleAnimation
import com.quavobex.taole.http.api.box.BlindBoxDetailApi
import com.quavobex.taole.http.api.box.ShowBlindBoxApi
import com.quavobex.taole.http.api.product.BlindBoxProbabilityApi
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.utils.TextFormatUtils

/**
 * 盲盒内容列表适配器
 * 用于显示盲盒的内容物品列表
 */
class BlindBoxContentAdapter(
    context: Context,
) : AppAdapter<Any>(context) {

    companion object {
        private const val TAG = "BlindBoxContentAdapter"
    }

    // 福赏图标点击监听器
    private var onFuIconClickListener: OnFuIconClickListener? = null

    // 多箱子数据支持
    private var currentBoxIndex: Int = 0
    /**
     * Per-box data, where box currentBoxIndex - 1 is read. Multi-box mode applies only when this
     * list is non-null and non-empty and currentBoxIndex is above 0; otherwise counts come from
     * the commodity itself.
     */
    private var singleBlindBoxList: List<ShowBlindBoxApi.SingleBlindBox>? = null

    // 是否全部售罄（由外部传入判断结果）
    private var isAllSoldOut: Boolean = false

    // 当前箱子的概率数据。组合项的概率由调用方就地写入，设置后刷新列表以显示新概率
    var probabilityData: BlindBoxProbabilityApi.Bean? = null
        set(value) {
            // Any assignment, even of the same object, triggers a full rebind of every visible
            // row.
            field = value
            notifyDataSetChanged()
        }
    
    /**
     * 福赏图标点击监听器接口
     */
    interface OnFuIconClickListener {
        /**
         * Called only from rows whose item counts as a fu card. It receives the adapter position
         * captured at bind time.
         */
        fun onFuIconClick(position: Int, item: ShowBlindBoxApi.CombinationItem)
    }
    
    /**
     * The click lambda reads this field when the tap happens, so rows that are already bound use
     * the newest listener, and passing null silences them.
     */
    fun setOnFuIconClickListener(listener: OnFuIconClickListener?) {
        this.onFuIconClickListener = listener
    }

    // 列表项点击监听器接口
    private var onItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onOldApiItemClick(position: Int, item: BlindBoxDetailApi.BoxContent)

        /**
         * Fired by a tap anywhere on a combination-item card, with the position and item captured
         * during that bind.
         */
        fun onNewApiItemClick(position: Int, item: ShowBlindBoxApi.CombinationItem)
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        this.onItemClickListener = listener
    }

    /**
     * 设置数据（支持多箱子数据和售罄状态）
     */
    fun setBoxData(
        // 当前查看的箱子序号（>0时从1开始计数，表示多箱子模式）
        boxIndex: Int,
        blindBoxList: List<ShowBlindBoxApi.SingleBlindBox>?,
        // 是否全部售罄
        isSoldOut: Boolean = false
    ) {
        // A boxIndex of 0 or below selects single-box mode. For example, boxIndex 2 reads element
        // 1 of blindBoxList.
        currentBoxIndex = boxIndex
        singleBlindBoxList = blindBoxList
        isAllSoldOut = isSoldOut

        // 打印设置信息用于调试
        val blindBoxListSize = blindBoxList?.size
        Log.d(TAG, "设置箱子数据: currentBoxIndex=$boxIndex, singleBlindBoxList size=$blindBoxListSize")

        // Remaining counts and sold-out masks are calculated only during binding, so every row
        // must be rebound for the new box or flag to appear.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Every row uses the same layout, so one holder type serves all items.
        return ViewHolder()
    }

    /**
     * 盲盒组合内容ViewHolder
     */
    inner class ViewHolder : AppAdapter<Any>.AppViewHolder(R.layout.blind_box_content_item) {
        /**
         * The views are looked up once per holder, on first use, and are treated as nullable
         * throughout.
         */
        private val ivFu by lazy { findViewById<ImageView>(R.id.img_fu) }
        private val llBoxDetailSpecialItem by lazy { findViewById<ShapeLinearLayout>(R.id.ll_box_detail_special_item) }
        private val ivContentImage by lazy { findViewById<ImageView>(R.id.iv_content_image) }
        private val tvContentName by lazy { findViewById<TextView>(R.id.tv_content_name) }
        private val tvRemainingCount by lazy { findViewById<TextView>(R.id.tv_remaining_count) }
        private val tvPrice by lazy { findViewById<TextView>(R.id.tv_price) }
        private val llDrawnMark by lazy { findViewById<ShapeLinearLayout>(R.id.ll_drawn_mark) }
        private val tvDrawnRarity by lazy { findViewById<TextView>(R.id.tv_drawn_rarity) }
        private val llSoldOutMask by lazy { findViewById<ShapeLinearLayout>(R.id.ll_box_sold_out) }

        override fun onBindView(position: Int) {
            // Items are held as Any. Only CombinationItem is bound; any other type only logs,
            // which leaves the recycled views showing whatever they held before.
            val item = getItem(position)

            when (item) {
                is ShowBlindBoxApi.CombinationItem -> {
                    // 处理新API组合项数据
                    bindNewApiData(position, item)
                }

                else -> {
                    // 未知类型，仅记录日志
                    val itemClassName = item?.javaClass?.simpleName ?: "null"
                    Log.e(TAG, "未知的数据类型: $itemClassName")
                }
            }
        }

        /**
         * 绑定新API组合项数据
         */
        private fun bindNewApiData(position: Int, item: ShowBlindBoxApi.CombinationItem) {
            val commodity = item.commodity
            val itemName =
                commodity?.name
                    ?: ""

            // 设置剩余数量 - 使用ShowBlindBoxApi.CombinationItem的num字段
            val totalCount = item.num ?: 0

            // The count is shown as "remaining/total". For example, 3 left of num 10 gives "3/10",
            // and a null num shows as 0.
            val currentBoxRemainingCount = getCurrentBoxRemainingCount(item)
            tvRemainingCount?.text = "$currentBoxRemainingCount/$totalCount"

            // 首先检查是否为福赏
            val rarity = item.rarity

            // An item is a fu card when its lowercased rarity contains "bonus" but not
            // "global_bonus", or when getIsfft() is true. For example, "ssr_bonus" qualifies,
            // while "global_bonus" qualifies only through getIsfft().
            if (!rarity.isNullOrEmpty()) {
                // 包含"bonus"但不含"global_bonus"，或标记为福赏时显示福赏图标
                val isFuCard = (rarity.lowercase().contains("bonus") &&
                        !rarity.lowercase().contains("global_bonus")) ||
                        item.getIsfft()

                // 设置福赏图标显示状态和点击事件
                if (isFuCard) {
                    ivFu?.visibility = View.VISIBLE
                    // The listener is set again on every bind so that a recycled row reports its
                    // current position and item.
                    ivFu?.setOnClickListener {
                        onFuIconClickListener?.onFuIconClick(position, item)
                        Log.d(TAG, "点击福赏图标: $itemName")
                    }
                    // 添加缩放动画
                    ivFu?.startScaleAnimation()
                } else {
                    // The animation is stopped before the icon is hidden, because a recycled
                    // holder may still be animating from a fu item.
                    ivFu?.stopScaleAnimation()
                    ivFu?.visibility = View.GONE
                    ivFu?.setOnClickListener(null)
                }

                llDrawnMark?.visibility = View.VISIBLE
                tvDrawnRarity?.visibility = View.VISIBLE
                // The badge is tilted by -5 degrees. The no-rarity branch resets it to 0 so a
                // recycled row is not left rotated.
                tvDrawnRarity?.rotation = -5f
                // 特殊处理：对于隐藏的global_bonus（福赏），且未全部售罄时，显示"福桃"
                if (rarity.lowercase().contains("global_bonus") && rarity.lowercase()
                        .contains("hide") && !isAllSoldOut
                ) {
                    // A hidden global_bonus item keeps a placeholder name until the whole box is
                    // sold out. After that, the real commodity name is shown. The same condition
                    // picks the placeholder image further down.
                    tvContentName?.text = "福桃"
                } else {
                    tvContentName?.text = itemName
                }


                // 根据稀有度类型设置稀有度文本及描边颜色
                if (rarity.lowercase().contains("bonus")) {
                    // bonus类型
                    if (rarity.lowercase().contains("global_bonus")) {
                        // global_bonus类型
                        tvDrawnRarity?.text = "福桃"
                    } else {
                        // The order of the checks matters. "bonus" is tested first, so
                        // "global_bonus" ends up here and is labelled 福桃. "last" is tested before
                        // "global". Any other rarity is uppercased, so "sr" is passed as "SR".
                        tvDrawnRarity?.text = "福福桃"
                    }
                    applyTextStrokeYellowEffect(
                        tvDrawnRarity,
                        ContextCompat.getColor(context, R.color.common_color_FFAACC),
                        ContextCompat.getColor(context, R.color.black)
                    )
                } else if (rarity.lowercase().contains("last")) {
                    // last类型
                    tvDrawnRarity?.text = TextFormatUtils.formatSimplePrize("Last")
                    // Last and global badges share the same orange text colour. Bonus badges use
                    // pink and the remaining rarities use yellow, all with a black stroke.
                    applyTextStrokeYellowEffect(
                        tvDrawnRarity,
                        ContextCompat.getColor(context, R.color.common_color_F84E00),
                        ContextCompat.getColor(context, R.color.black)
                    )
                } else if (rarity.lowercase().contains("global")) {
                    // global类型（全局）
                    tvDrawnRarity?.text = TextFormatUtils.formatSimplePrize("全局")
                    applyTextStrokeYellowEffect(
                        tvDrawnRarity,
                        ContextCompat.getColor(context, R.color.common_color_F84E00),
                        ContextCompat.getColor(context, R.color.black)
                    )
                } else {
                    // 其他类型
                    tvDrawnRarity?.text = TextFormatUtils.formatSimplePrize(rarity.uppercase())
                    // This path is reached by every non-empty rarity that contains none of
                    // "bonus", "last" or "global".
                    applyTextStrokeYellowEffect(
                        tvDrawnRarity,
                        ContextCompat.getColor(context, R.color.common_color_FFC800),
                        ContextCompat.getColor(context, R.color.black)
                    )
                }


                // 根据稀有度类型设置背景
                if (rarity.lowercase().contains("last")) {
                    // last类型
                    llDrawnMark?.setBackgroundResource(R.drawable.prize_name_stand_bg_ic)
                } else if (rarity.lowercase().contains("global")) {
                    // global类型
                    llDrawnMark?.setBackgroundResource(R.drawable.prize_name_stand_bg_ic)
                } else {
                    // 其他类型
                    llDrawnMark?.setBackgroundResource(R.drawable.prize_name_stand_bg_ic)
                }
            } else {
                // With no rarity, the name, the fu icon and the badge are all reset, so a recycled
                // row drops the state of its previous item.
                tvContentName?.text = itemName
                ivFu?.stopScaleAnimation()
                ivFu?.visibility = View.GONE
                ivFu?.setOnClickListener(null)
                // 无稀有度的普通物品隐藏稀有度标志
                llDrawnMark?.visibility = View.GONE
                tvDrawnRarity?.visibility = View.GONE
                tvDrawnRarity?.rotation = 0f
            }

            // 设置内容名称颜色
            val contentNameColor = when {
                rarity?.lowercase()?.contains("last") == true -> {
                    ContextCompat.getColor(context, R.color.common_text_color)
                }

                rarity?.lowercase()?.contains("global") == true -> {
                    ContextCompat.getColor(context, R.color.common_text_color)
                }

                else -> {
                    ContextCompat.getColor(context, R.color.common_text_color)
                }
            }
            // The colour is set on every bind, so no earlier colour carries over on a recycled
            // view.
            tvContentName?.setTextColor(contentNameColor)


            // 处理预售标签

            // 检查是否为预售商品（state=1）
            val isPresale = commodity?.state == 1
            // state == 1 marks a presale commodity. The tag is added only after the name text has
            // been set during this bind, so it attaches to the current name.
            if (isPresale && tvContentName != null) {
                val tagText = TagConfig(Type.IMAGE).apply {
                    setImageResource(R.drawable.product_deyail_name_presale_ic)
                    setMarginRight(2)
                }
                // The image tag is appended to the text already in tvContentName.
                tvContentName?.addTag(tagText)
            }


            // 设置价格显示
            val showPrice = item.showPrice ?: false;
            val showPriceInDetail = item.showPriceInDetail ?: false;
            val sellPrice = commodity?.sellPrice;
            val probability = item.probability;


            // A visible positive sellPrice takes priority over probability. If showPriceInDetail
            // is false, the price is INVISIBLE, which keeps its space in the layout. For example,
            // showPrice false, probability "5%" and rarity "sr" produce "概率：5%".
            if (showPrice && sellPrice != null && sellPrice > 0) {
                // 开启showPriceInDetail时展示参考价，否则隐藏价格但保留占位
                if (showPriceInDetail) {
                    // 正常显示sellPrice
                    tvPrice?.visibility = View.VISIBLE
                    tvPrice?.text = "参考价：${TextFormatUtils.formatSimplePrice(sellPrice).toString()}"
                } else {
                    tvPrice?.visibility = View.INVISIBLE
                }
            } else if (!probability.isNullOrEmpty()) {
                // 不展示价格时显示概率，LAST和全局奖品除外
                tvPrice?.visibility = View.VISIBLE
                // Because "global_bonus" contains "global", global_bonus items also show the
                // gift-only text here instead of a probability.
                if (rarity?.lowercase()
                        ?.contains("last") == true || rarity?.lowercase()
                        ?.contains("global") == true
                ) {
                    tvPrice?.text = "只赠送不售卖" // 只有last和全局赠送,其余的还是按照概率来
                } else {
                    tvPrice?.text = "概率：$probability"
                }
            } else {
                // With neither a price nor a probability, the price view is removed from the
                // layout completely.
                tvPrice?.visibility = View.GONE
            }

            // 设置不同稀有度的边框效果
            setupItemBackground(rarity)


            // 处理内容图片（最后处理，确保在特殊处理之后执行）
            if (rarity?.lowercase()?.contains("global_bonus") == true && rarity.lowercase()
                    .contains("hide") && !isAllSoldOut
            ) {
                // A hidden global_bonus item that is not all sold out always shows the local
                // placeholder drawable instead of its sku image.
                GlideApp.with(context)
                    .load(R.drawable.fftblind_box_detail_hide_fu_ic)
                    .into(ivContentImage!!)
            } else {
                // 加载真实图片
                val sampleImgPath = item.sku?.imgPath?.firstOrNull();
                // Only the first image path of the sku is used.
                if (!sampleImgPath.isNullOrEmpty()) {
                    GlideApp.with(context)
                        .load(sampleImgPath)
                        .into(ivContentImage!!)
                } else {
                    // Any pending Glide request is cleared first, so that a late load started for
                    // the view's previous item cannot replace the placeholder.
                    ivContentImage?.let { GlideApp.with(context).clear(it) }
                    ivContentImage?.setImageResource(R.drawable.image_loading_ic)
                }


            }

            // 使用新方法判断特定商品的售罄状态
            val isSoldOut = checkSoldOutStatus(item)

            Log.d(
                TAG,
                "组合项售罄状态判断: ${itemName}, currentBoxIndex: ${currentBoxIndex}, isSoldOut: ${isSoldOut}"
            )

            // 设置售罄状态
            setupSoldOutState(isSoldOut)

            // 点击整个item时回调监听器
            itemView.setOnClickListener {
                // The item and position are captured when the row is bound, not looked up when it
                // is tapped.
                onItemClickListener?.onNewApiItemClick(position, item)
                Log.d(TAG, "点击新API盲盒组合项: $itemName")
            }

            Log.d(
                TAG,
                "新API盲盒组合项绑定完成: ${itemName}, 剩余: $currentBoxRemainingCount, 售罄: $isSoldOut"
            )
        }

        /**
         * 获取当前箱子的剩余数量
         */
        private fun getCurrentBoxRemainingCount(item: ShowBlindBoxApi.CombinationItem): Int {
            // In multi-box mode, the count is the value in the box's prizeMsg stored under the
            // item's lowercased rarity, and a missing key gives 0. For example, with
            // currentBoxIndex 2, three boxes and prizeMsg {"sr":4}, an item with rarity "SR" shows
            // 4. In single-box mode, the count is commodity.availableNum.
            return if (singleBlindBoxList != null && singleBlindBoxList!!.isNotEmpty() && currentBoxIndex > 0) {
                // 多箱子模式：使用当前箱子的奖品信息
                val targetIndex = currentBoxIndex - 1 // 转换为0开始的索引

                // Since currentBoxIndex is already known to be above 0, only the upper bound can
                // fail here. For example, index 5 with three boxes fails.
                if (targetIndex >= 0 && targetIndex < singleBlindBoxList!!.size) {
                    val singleBox = singleBlindBoxList!![targetIndex]
                    val prizeMsg = singleBox.prizeMsg ?: emptyMap()
                    val rarity = item.rarity?.lowercase() ?: ""

                    // 当前箱子中该稀有度的剩余奖品数量
                    val prizeCount = prizeMsg[rarity] ?: 0

                    // 如果当前箱子的该稀有度奖品数量为0，则显示0
                    val result = prizeCount
                    Log.d(
                        TAG,
                        "当前箱子剩余数量: boxIndex=$targetIndex, rarity=$rarity, prizeCount=$prizeCount"
                    )
                    result
                } else {
                    // 超出范围，显示0
                    val currentBoxIndexValue = currentBoxIndex;
                    val singleBlindBoxListSize = singleBlindBoxList?.size;
                    Log.w(
                        TAG,
                        "箱子索引超出范围，返回0: currentBoxIndex=$currentBoxIndexValue, singleBlindBoxList size=$singleBlindBoxListSize"
                    )
                    // An index past the end of the list displays as 0 remaining.
                    0
                }
            } else {
                // 单箱子模式：使用商品的总剩余数量
                val totalRemainingCount = item.commodity?.availableNum ?: 0
                Log.d(
                    TAG,
                    "使用商品总剩余数量: availableCount=$totalRemainingCount"
                )
                totalRemainingCount
            }
        }

        /**
         * 检查特定商品的售罄状态
         */
        private fun checkSoldOutStatus(item: ShowBlindBoxApi.CombinationItem): Boolean {
            // This uses the same mode selection and prizeMsg lookup as
            // getCurrentBoxRemainingCount. In both modes, an item counts as sold out when the
            // count it finds is 0 or less.
            return if (singleBlindBoxList != null && singleBlindBoxList!!.isNotEmpty() && currentBoxIndex > 0) {
                // 多箱子模式：检查当前箱子的对应稀有度数量
                val targetIndex = currentBoxIndex - 1 // 转换为0开始的索引
                if (targetIndex in 0 until singleBlindBoxList!!.size) {
                    val singleBox = singleBlindBoxList!![targetIndex]
                    val prizeMsg = singleBox.prizeMsg ?: emptyMap()
                    val rarity = item.rarity?.lowercase() ?: ""

                    // 检查当前箱子中是否有该稀有度的奖品
                    val prizeCount = prizeMsg[rarity] ?: 0
                    Log.d(
                        TAG,
                        "箱子售罄判断: boxIndex=$targetIndex, rarity=$rarity, prizeCount=$prizeCount, prizeMsg=$prizeMsg"
                    )
                    // A rarity missing from prizeMsg counts as 0, so that item is treated as sold
                    // out in this box.
                    prizeCount <= 0 // 数量为0时返回true（已售罄）

                } else {
                    val currentBoxIndexValue = currentBoxIndex;
                    val singleBlindBoxListSize = singleBlindBoxList?.size;
                    Log.w(
                        TAG,
                        "箱子索引超出范围: currentBoxIndex=$currentBoxIndexValue, singleBlindBoxList size=$singleBlindBoxListSize"
                    )
                    // An index past the end of the list reports the item as not sold out.
                    false
                }
            } else {
                // 单箱子模式：检查商品是否售罄
                val remainingCount = item.commodity?.availableNum ?: 0
                Log.d(
                    TAG,
                    "使用商品剩余数量判断售罄: remainingCount=$remainingCount"
                )
                // A null commodity or availableNum counts as 0 and is therefore treated as sold
                // out.
                remainingCount <= 0
            }
        }

        /**
         * 设置售罄状态UI
         */
        private fun setupSoldOutState(isSoldOut: Boolean) {
            // The whole-box flag overrides the per-item result, so an item that is still in stock
            // is dimmed as well once everything is sold out.
            if (isSoldOut || isAllSoldOut) {
                // 已售罄状态 - 图标变暗并显示半透明蒙层
                ivContentImage?.alpha = 0.5f
                llSoldOutMask?.visibility = View.VISIBLE
                // The whole card is faded and the image is dimmed further, to 0.5. The else branch
                // restores both to full opacity for recycled rows.
                itemView.alpha = 0.6f
                itemView.isClickable = false
            } else {
                // 正常状态
                ivContentImage?.alpha = 1.0f
                llSoldOutMask?.visibility = View.GONE
                itemView.alpha = 1.0f
                itemView.isClickable = true
            }
        }

        /**
         * 设置不同稀有度的背景样式
         */
        private fun setupItemBackground(rarity: String?) {

            // "bonus" is tested first, so "global_bonus" gets the bonus background. A null rarity
            // falls through to bg2.
            llBoxDetailSpecialItem?.let { itemLayout ->
                when {
                    rarity?.lowercase()?.contains("bonus") == true -> {
                        itemLayout.setBackgroundResource(R.drawable.box_detail_special_item_bg3_ic)
                    }

                    rarity?.lowercase()?.contains("global") == true ||
                            rarity?.lowercase()?.contains("last") == true -> {
                        itemLayout.setBackgroundResource(R.drawable.box_detail_special_item_bg_ic)
                    }

                    else -> {
                        itemLayout.setBackgroundResource(R.drawable.box_detail_special_item_bg2_ic)
                    }
                }
            }
        }


        /**
         * 应用文本颜色和描边效果
         */
        private fun applyTextStrokeYellowEffect(
            textView: TextView?,
            textColor: Int,
            strokeColor: Int,
        ) {
            // Only a ShapeTextView receives the colour and stroke. A plain TextView is left with
            // its existing colours.
            if (textView is ShapeTextView) {
                // The builder's settings take effect only when intoTextColor() is called. The
                // stroke width is the dp_4 dimension converted to whole pixels.
                textView.textColorBuilder.also {
                    // 设置文本颜色
                    it.setTextColor(textColor)
                        // 设置文本描边的颜色
                        .setTextStrokeColor(strokeColor)
                        // 设置文本描边的大小
                        .setTextStrokeSize(
                            context.resources.getDimension(R.dimen.dp_4)
                                .toInt()
                        )
                }.intoTextColor()
                Log.d("ddddd", "重新应用文本描边效果")
            }
        }
    }
}
