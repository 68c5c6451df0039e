/*
 * Shows the items of a user's backpack as cards and switches between three modes: browsing,
 * pack-and-mail selection and trade selection. The adapter holds the current mode and three
 * optional callbacks. Each ViewHolder reads them when it binds, so a mode change only reaches rows
 * that are bound again. Selection lives on each bean's isSelected field. Clicks in the two
 * selection modes flip that field directly, while updateAllItemsSelection sets it on every item.
 * Callbacks that are unset are skipped through safe calls, so they may be attached before or after
 * data arrives.
 */
package com.quavobex.taole.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.bean.BackpackItemBean
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.utils.TextFormatUtils

/**
 * 背包页面适配器
 *
 * 用于显示用户背包中的物品列表
 * 支持三种显示模式：
 * 1. 浏览模式（默认）：点击物品回调 onItemClickListener
 * 2. 打包邮寄模式：显示选中图标，支持选择物品，预售物品不可操作
 * 3. 赏品交易模式：显示选中图标，支持选择物品
 *
 * @param context 上下文对象
 */
class BackpackAdapter(context: Context) : AppAdapter<BackpackItemBean>(context) {

    /**
     * 当前显示模式
     */
    private var currentMode = BackpackMode.BROWSE

    /**
     * 物品点击回调监听器
     * 当用户在浏览模式下点击背包中的物品时触发
     */
    private var onItemClickListener: ((item: BackpackItemBean, position: Int) -> Unit)? = null

    /**
     * 选中状态变化回调监听器
     */
    private var onSelectionChangedListener: (() -> Unit)? = null

    /**
     * 物品选择状态变化监听器
     * 当单个物品的选择状态发生变化时触发
     */
    private var onItemSelectionChangedListener: ((item: BackpackItemBean, position: Int, isSelected: Boolean) -> Unit)? = null

    /**
     * 获取当前显示模式
     * @return 当前显示模式
     */
    fun getCurrentMode(): BackpackMode = currentMode

    /**
     * Every row uses the same backpack_item layout, so viewType is ignored and a new holder is
     * built each time.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder()
    }

    /**
     * 设置物品点击回调监听器
     * @param listener 物品点击时的回调函数，参数为物品数据和位置
     */
    fun setOnItemClickListener(listener: (item: BackpackItemBean, position: Int) -> Unit) {
        onItemClickListener = listener
    }

    /**
     * 设置物品选择状态变化回调监听器
     * @param listener 选择状态变化时的回调函数，参数为物品数据、位置和是否选中
     */
    fun setOnItemSelectionChangedListener(listener: (item: BackpackItemBean, position: Int, isSelected: Boolean) -> Unit) {
        onItemSelectionChangedListener = listener
    }

    /**
     * 设置显示模式
     * @param mode 显示模式
     */
    fun setMode(mode: BackpackMode) {
        // Click handlers, the checkbox and the mask are fixed when a row binds, so the full
        // refresh below is what applies the new mode to rows already on screen.
        currentMode = mode
        notifyDataSetChanged()
    }

    /**
     * 设置选中状态变化监听器
     * @param listener 选中状态变化时的回调函数
     */
    fun setOnSelectionChangedListener(listener: () -> Unit) {
        onSelectionChangedListener = listener
    }

    /**
     * 更新所有物品的选中状态
     * 用于全选或取消全选操作
     * @param isSelected 是否选中所有物品
     */
    fun updateAllItemsSelection(isSelected: Boolean) {
        // Writes the flag straight onto each bean. On an empty list the loop does nothing, but the
        // refresh and the callback still run.
        for (i in 0 until getCount()) {
            getItem(i).isSelected = isSelected
        }
        notifyDataSetChanged()
        // Only the aggregate callback fires here. The per-item selection callback is not called
        // for bulk changes, so a listener that counts selections should read the items again.
        onSelectionChangedListener?.invoke()
    }

    /**
     * 背包页面显示模式
     */
    enum class BackpackMode {
        /**
         * 浏览模式（默认）
         * 点击物品时回调 onItemClickListener
         */
        BROWSE,
        
        /**
         * 打包邮寄模式
         * 显示选中图标，支持选择物品
         */
        PACK_MAIL,

        /**
         * Selection mode in which presale items (commodityState 1) can also be picked and no mask
         * is shown.
         */
        TRADE
    }

    /**
     * 背包物品的ViewHolder
     * 负责显示单个背包物品卡片
     * 
     * 特点：
     * - 支持三种显示模式（浏览/打包邮寄/赏品交易）
     * - 实时更新选中状态
     */
    inner class ViewHolder : AppViewHolder(R.layout.backpack_item) {

        /** 物品卡片整体容器 */
        private val llBackpackItem: View? by lazy { findViewById(R.id.ll_backpack_item) }
        /** 物品图片显示 */
        private  val itemImageView: ImageView? by lazy { findViewById(R.id.iv_backpack_item_image) }
        /** 物品名称显示 */
        private val itemNameView: TextView? by lazy { findViewById(R.id.tv_backpack_item_name) }
        /** 物品状态显示 */
        private val tvBackpackCommodityState: TextView? by lazy { findViewById(R.id.tv_backpack_commodity_state) }
        /** 选择状态图标（复选框） */
        private val ivBackpackItemSelect: ImageView? by lazy { findViewById(R.id.iv_backpack_item_select) }
        /** 遮罩层（打包邮寄模式下预售状态时显示） */
        private val maskLayout: View? by lazy { getItemView().findViewById<View>(R.id.mask_layout) }
        /** 商品消息状态图标 */
        private val ivBackpackCommodityMsgState: ImageView? by lazy { getItemView().findViewById<ImageView>(R.id.iv_backpack_commodity_msg_state) }


        /**
         * 绑定视图数据
         * 根据背包物品数据更新UI显示，包括名称、数量、图片、状态等
         * 
         * 显示逻辑：
         * - 如果赏品名称不为空、与商品名称不同且不是"None"，显示格式为"赏品名称x数量"
         * - 否则显示"x数量"
         * - 根据奖品类型显示不同的背景
         */

        @SuppressLint("SetTextI18n")
        override fun onBindView(position: Int) {
            // The click closures below capture this item and this bind-time position, so they see
            // later changes to the bean's fields.
            val item = getItem(position)
            Log.d("BackpackAdapter", "绑定背包物品数据: ${item.name}, 等级: ${item.level}, 数量: ${item.quantity}, 模式: $currentMode")

            // 格式化后的赏品名称和最终显示文本
            var count: CharSequence =""
            var quantity: CharSequence =""
            // The corner radius comes from the dp_8 dimension and is converted to whole pixels by
            // toInt.
            itemImageView?.let {
                GlideApp.with(getContext())
                    .load(item.imageUrl)
                    .transform(MultiTransformation(RoundedCorners(getContext().getResources().getDimension(R.dimen.dp_8).toInt())))
                    .into(it)
            }

            // Order matters because the checks use substrings and ignore case. "Last_Global"
            // matches here first, and "global_bonus" must reach the bonus branches before the
            // plain "global" branch. For example, "bonus" gives 福福桃, "global_bonus" gives 福桃 and
            // "global" gives the formatted 全局.
            if (item.prizeName.contains("last", ignoreCase = true)) {
                 count = TextFormatUtils.formatSimplePrize("Last")
            } else if (item.prizeName.contains("bonus", ignoreCase = true) && item.prizeName.contains("global_bonus", ignoreCase = true)) {
                //全局BONUS
                 count = "福桃"

            } else if (item.prizeName.contains("bonus", ignoreCase = true) && !item.prizeName.contains("global_bonus", ignoreCase = true)) {
                //BONUS
                 count = "福福桃"

            } else if (item.prizeName.contains("global", ignoreCase = true)) {
                //全局
                 count = TextFormatUtils.formatSimplePrize("全局")
            } else if (item.prizeName.contains("coin", ignoreCase = true)) {
                //金币
                count = "金币"
            } else {
                // Any other name is upper-cased before formatting, so "a" is passed as "A". An
                // empty prizeName also lands here, but that result is dropped by the label rule
                // below.
                count = TextFormatUtils.formatSimplePrize(item.prizeName.uppercase())
            }
            // 条件：prizeName不为空，且不等于商品名称，且不是"None"
            quantity = if (item.prizeName.isNotEmpty() && item.prizeName != item.name && !item.prizeName.equals(
                    "None",
                    ignoreCase = true
                )
            ) {
                // 显示"赏品名称x数量"
                TextUtils.concat(count, "x"+item.quantity)
            } else {
                // 仅显示"x数量"
                "x"+item.quantity
            }
            // The label joins the formatted prize with the count only when prizeName is non-empty,
            // differs from name and is not "None" in any case. For example, prize "a", name "Box"
            // and quantity 3 show the formatted "A" followed by "x3", while prize "None" shows
            // just "x3".
            itemNameView?.let { itemNameView ->
                itemNameView.text = quantity
            }
            // 调试日志：记录显示的文本内容
            Log.d("BackpackAdapter", "显示文本: $quantity (原始赏品名称: ${item.prizeName}, 格式化赏品名称: $count, 商品名称: ${item.name}, 数量: ${item.quantity})")
            // Names containing last, global or bonus get the bg_02 card, and all others, coin
            // included, get bg_01. Both branches set a background so that a recycled view never
            // keeps the previous row's card.
            llBackpackItem?.let { llBackpackItem ->
                if (item.prizeName.contains("last", ignoreCase = true) ||
                    item.prizeName.contains("global", ignoreCase = true) ||
                    item.prizeName.contains("bonus", ignoreCase = true)) {
                    llBackpackItem.setBackgroundResource(R.drawable.backpack_item_bg_02_ic)
                } else {
                    llBackpackItem.setBackgroundResource(R.drawable.backpack_item_bg_01_ic)
                }
            }


            /**
             * commodityState 为 1（预售）时显示状态标签，其他状态隐藏
             */
            Log.d("dddd", "" + item.commodityState)
            // Both branches set visibility because holders are reused. Leaving one branch out
            // would let a presale label carry over to the next row.
            if (item.commodityState == 1) {
                // 1预售
                tvBackpackCommodityState?.visibility = View.VISIBLE
            } else {
                // 其他状态隐藏状态标签
                tvBackpackCommodityState?.visibility = View.GONE
            }

            // commodityMsgState == 10 时显示消息状态图标，否则隐藏
            if (item.commodityMsgState == 10) {
                // Same reuse rule: only the exact value 10 shows the icon, and every other value
                // hides it.
                ivBackpackCommodityMsgState?.visibility = View.VISIBLE
            } else {
                ivBackpackCommodityMsgState?.visibility = View.GONE
            }
            // Every branch sets the mask, the checkbox and a click listener, so a recycled row
            // never keeps state from the mode or item it showed before.
            when (currentMode) {
                BackpackMode.BROWSE -> {
                    // 浏览模式：隐藏复选框和遮罩，点击回调 onItemClickListener
                    ivBackpackItemSelect?.visibility = View.GONE
                    maskLayout?.visibility = View.GONE
                    // Each bind replaces the listener, so the row always reports the item it
                    // currently shows.
                    itemView.setOnClickListener {
                        Log.d("BackpackAdapter", "浏览模式点击背包物品: ${item.name}")
                        onItemClickListener?.invoke(item, position)
                    }
                }

                BackpackMode.PACK_MAIL -> {
                    // 打包邮寄模式：支持选择操作，预售商品不可操作
                    if (item.commodityState == 1) {
                        // 预售状态：显示遮罩，不显示复选框，不可操作
                        maskLayout?.visibility = View.VISIBLE
                        ivBackpackItemSelect?.visibility = View.GONE
                        // A no-op listener is installed instead of none, so a reused view cannot
                        // keep a toggling listener from an earlier non-presale row.
                        itemView.setOnClickListener {
                            // 预售商品不可操作
                            Log.d("BackpackAdapter", "打包邮寄模式：预售商品不可操作")
                        }
                    } else {
                        // 非预售状态：显示复选框，支持选择操作
                        maskLayout?.visibility = View.GONE
                        // The select icon works as the selected marker: it is visible only while
                        // isSelected is true.
                        ivBackpackItemSelect?.visibility = if (item.isSelected) View.VISIBLE else View.GONE
                        // The row is updated in place with no adapter refresh. The per-item
                        // callback fires first with the new state, then the aggregate callback, so
                        // listeners read the flag after it has flipped.
                        itemView.setOnClickListener {
                            Log.d("BackpackAdapter", "打包邮寄模式切换选中状态: ${item.name}")

                            // 切换选中状态
                            item.isSelected = !item.isSelected

                            // 更新UI显示
                            ivBackpackItemSelect?.visibility = if (item.isSelected) View.VISIBLE else View.GONE

                            // 通知选择状态变化
                            onItemSelectionChangedListener?.invoke(item, position, item.isSelected)
                            onSelectionChangedListener?.invoke()
                        }
                    }


                }
                BackpackMode.TRADE -> {
                    // 赏品交易模式：支持选择操作
                    // 预售商品也可选择，不显示遮罩
                    maskLayout?.visibility = View.GONE
                    // Unlike pack-and-mail, presale status is ignored here, and the icon simply
                    // mirrors isSelected.
                    ivBackpackItemSelect?.visibility = if (item.isSelected) View.VISIBLE else View.GONE
                    // This toggle uses the same in-place update and the same callback order as the
                    // pack-and-mail branch.
                    itemView.setOnClickListener {
                        Log.d("BackpackAdapter", "赏品交易模式切换选中状态: ${item.name}")
                        item.isSelected = !item.isSelected
                        ivBackpackItemSelect?.visibility = if (item.isSelected) View.VISIBLE else View.GONE
                        onItemSelectionChangedListener?.invoke(item, position, item.isSelected)
                        onSelectionChangedListener?.invoke()
                    }
                }
            }
        }










    }
}
