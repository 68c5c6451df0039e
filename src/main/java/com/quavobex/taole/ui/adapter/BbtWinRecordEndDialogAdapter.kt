/*
 * Binds win records into rows of a dialog list. Each row shows a masked user name, an avatar with
 * a default image, an MVP badge, the product name, time and image, a rarity tag, a total prize
 * count, and a nested prize list that can be expanded or collapsed. onBindView first stores the
 * bound position and record in holder fields. It then calls setupProductInfoRecyclerView and
 * setupProductTotalCount, which read those fields, so that order must be kept. Nested prizes are
 * sorted with "global" entries first, by their number, and row clicks go to an optional
 * OnRecordClickListener.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.hjq.shape.layout.ShapeLinearLayout
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.bean.WinRecordBean
import com.quavobex.taole.ext.maskSensitiveInfo
import com.quavobex.taole.http.api.product.BbtGroupNoteApi
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.utils.TextFormatUtils
import java.util.Locale

/**
 * 获奖记录弹窗适配器
 * 用于在弹窗中显示获奖记录列表
 */
class BbtWinRecordEndDialogAdapter(context: Context) : AppAdapter<WinRecordBean>(context) {

    // 获奖记录项点击监听器
    private var onRecordClickListener: OnRecordClickListener? = null

    /**
     * 获奖记录项点击监听器接口
     */
    interface OnRecordClickListener {
        /**
         * 获奖记录项点击事件
         * @param position 点击项的位置
         * @param record 被点击的获奖记录
         */
        fun onRecordItemClick(position: Int, record: WinRecordBean)
    }

    /**
     * 设置获奖记录项点击监听器
     * @param listener 监听器实例
     */
    fun setOnRecordClickListener(listener: OnRecordClickListener?) {
        // Passing null removes the listener. The row click lambda reads this field when the click
        // happens, so a listener set after rows are bound still receives clicks.
        this.onRecordClickListener = listener
    }

    /**
     * viewType is ignored, so every row uses the same holder and layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    /**
     * Each view is looked up on first access and cached for the holder's lifetime. They are
     * nullable and used through ?. calls, so a layout without one of these ids skips that part of
     * the binding.
     */
    inner class ViewHolder : AppViewHolder(R.layout.item_win_record_bbt_end) {

        private val ivUserAvatarMvp: ImageView? by lazy { findViewById<ImageView>(R.id.iv_user_avatar_mvp) }
        private val ivUserAvatar: ImageView? by lazy { findViewById<ImageView>(R.id.iv_user_avatar) }
        private val tvUserName: TextView? by lazy { findViewById<TextView>(R.id.tv_user_name) }
        private val tvProductInfo: TextView? by lazy { findViewById<TextView>(R.id.tv_product_info) }
        private val tvWinTime: TextView? by lazy { findViewById<TextView>(R.id.tv_win_time) }
        private val ivProductImage: ImageView? by lazy { findViewById<ImageView>(R.id.iv_product_image) }
        private val llDrawnMark: ShapeLinearLayout? by lazy { findViewById<ShapeLinearLayout>(R.id.ll_drawn_mark) }
        private val tvDrawnRarity: TextView? by lazy { findViewById<TextView>(R.id.tv_drawn_rarity) }
        private val imgProductInfo: ImageView? by lazy { findViewById<ImageView>(R.id.img_product_info) }
        private val rcvProductInfo: RecyclerView? by lazy { findViewById<RecyclerView>(R.id.rcv_product_info) }
        private val tvWinProductNum: TextView? by lazy { findViewById<TextView>(R.id.tv_win_product_num) }

        /**
         * Created once per holder and reused across rebinds; only its data is replaced.
         */
        private var productInfoAdapter: BbtWinRecordProductInfoAdapter? = null
        /**
         * Stays -1 until the first bind.
         */
        private var currentPosition: Int = -1
        /**
         * Must be assigned in onBindView before the setup helpers run, because they read it
         * instead of taking parameters.
         */
        private var currentRecord: WinRecordBean? = null

        override fun onBindView(position: Int) {
            val record = getItem(position)

            Log.d("ddddd", "绑定获奖记录: position=$position, userName=${record.userName}")

            // 保存当前位置和记录
            currentPosition = position
            currentRecord = record

            // 绑定用户信息
            tvUserName?.text = ((record.userName).maskSensitiveInfo())
            // The avatar is centre-cropped and then cut to a circle; a null or empty URL falls
            // back to the default icon.
            ivUserAvatar?.let { imageView ->
                if (!record.userAvatar.isNullOrEmpty()) {
                    //显示圆形头像
                    GlideApp.with(context)
                        .load(record.userAvatar)
                        .transform(MultiTransformation(CenterCrop(), CircleCrop()))
                        .into(imageView)
                } else {
                    // Clearing first cancels any load still running for the record this recycled
                    // row showed before, which could otherwise replace the default icon.
                    GlideApp.with(context).clear(imageView)
                    imageView.setImageResource(R.drawable.user_no_login_def_ic)
                }
            }

            // This is an exact, case-sensitive match: "mvp" hides the badge, yet the rarity tag
            // below still shows "MVP", because the tag matching ignores case.
            if (record.rarity == "MVP") {
                ivUserAvatarMvp?.visibility = View.VISIBLE
            } else {
                ivUserAvatarMvp?.visibility = View.GONE
            }

            // 绑定商品信息
            tvProductInfo?.text = record.productName

            // 绑定获奖时间
            tvWinTime?.text = record.winTime

            // 绑定商品图片
            ivProductImage?.let { imageView ->
                if (!record.productImage.isNullOrEmpty()) {
                    // 显示商品图片圆角
                    Glide.with(context)
                        .load(record.productImage)
                        .transform(MultiTransformation(RoundedCorners(context.resources.getDimension(R.dimen.dp_4).toInt())))
                        .into(imageView)
                } else {
                    // As with the avatar, clearing stops a stale load from replacing the default.
                    // The rounded corner radius is the dp_4 dimension truncated to an int.
                    Glide.with(context).clear(imageView)
                    imageView.setImageResource(R.drawable.user_no_login_def_ic)
                }
            }

            // The same rarity value drives the tag text, the tag background and its visibility.
            val originalRarity = record.rarity
            Log.d("ddddd", "转换API数据: $originalRarity")

            // 绑定奖品标识
            if (!originalRarity.isNullOrEmpty()) {
                llDrawnMark?.visibility = View.VISIBLE
                tvDrawnRarity?.visibility = View.VISIBLE
                // Lowercasing with Locale.ROOT keeps matching independent of the device locale.
                // "last" is tested before "global", so "global_last" shows Last. Any other value
                // is uppercased, e.g. "sr" becomes "SR" before formatting.
                val lowerRarity = originalRarity.lowercase(Locale.ROOT)
                tvDrawnRarity?.text = when {
                    lowerRarity.contains("last") -> TextFormatUtils.formatSimplePrize("Last")
                    lowerRarity.contains("global") -> TextFormatUtils.formatSimplePrize("全局")
                    else -> TextFormatUtils.formatSimplePrize(originalRarity.uppercase(Locale.ROOT))
                }

                // 设置背景
                llDrawnMark?.let { view ->
                    when {
                        // Last and global rarities share one background; all other rarities use
                        // the second one.
                        lowerRarity.contains("last") -> view.setBackgroundResource(R.drawable.prize_name_global_last_bg_ic)
                        lowerRarity.contains("global") -> view.setBackgroundResource(R.drawable.prize_name_global_last_bg_ic)
                        else -> view.setBackgroundResource(R.drawable.prize_name_other_bg_ic)
                    }
                }
            } else {
                // A null or empty rarity hides both the mark container and its text.
                llDrawnMark?.visibility = View.GONE
                tvDrawnRarity?.visibility = View.GONE
            }

            // 初始化商品信息展开/收起功能
            setupProductInfoRecyclerView()
            // Both setup calls depend on currentRecord having been assigned above.
            setupProductTotalCount()
            // The listener is reassigned on every bind, replacing the one from the previous
            // record.
            imgProductInfo?.setOnClickListener {
                Log.d("ddddd", "点击奖品信息展开/收起按钮: position=$position")
                toggleProductInfoVisibility()
            }
            // 设置点击事件
            itemView.setOnClickListener {
                // The position and record used here are the ones captured when this bind ran.
                Log.d("WinRecordDialogAdapter", "点击获奖记录条目: position=$position, userName=${record.userName}")
                onRecordClickListener?.onRecordItemClick(position, record)
            }
        }
        /**
         * 设置商品总数量
         */
        private fun setupProductTotalCount() {
            // Does nothing if no record has been bound yet.
            currentRecord?.let { record ->
                val totalCount = record.getTotalPrizeCount()
                // For example, a total of 3 is shown as "x3".
                tvWinProductNum?.text = "x${totalCount}"
                Log.d("ddddd", "设置奖品总数量 - 用户: ${record.userName}, 总数量: $totalCount")
            }
        }

        /**
         * 设置奖品信息RecyclerView
         */
        private fun setupProductInfoRecyclerView() {
            // The layout manager is replaced on every bind, while the adapter below is created and
            // attached only once.
            rcvProductInfo?.let { recyclerView ->
                recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)

                if (productInfoAdapter == null) {
                    productInfoAdapter = BbtWinRecordProductInfoAdapter(recyclerView.context)
                    recyclerView.adapter = productInfoAdapter
                }

                currentRecord?.let { record ->
                    Log.d("ddddd", "设置奖品信息 - 用户: ${record.userName}, position: $currentPosition")

                    // The no-prize branch sets an empty list so prizes from the record this row
                    // showed before do not remain visible.
                    if (record.hasPrize()) {
                        val prizeList = record.getPrizeList().toMutableList()
                        Log.d("ddddd", "用户 ${record.userName} 有奖品信息，数量: ${prizeList.size}")

                        /**
                         * The copy made above is passed in; sortPrizeList returns a new sorted
                         * list and does not reorder it in place.
                         */
                        val sortedList = sortPrizeList(prizeList)

                        // 打印排序后的列表
                        sortedList.forEach { (prizeName, prizeInfo) ->
                            Log.d("ddddd", "  - 排序后奖品: $prizeName, 数量: ${prizeInfo.prize_num}")
                        }

                        productInfoAdapter?.setData(sortedList)
                    } else {
                        Log.d("ddddd", "用户 ${record.userName} 没有奖品信息")
                        productInfoAdapter?.setData(mutableListOf())
                    }
                }
            }
        }

        /**
         * 对奖品列表进行排序
         * 排序规则：global数字从小到大排序，然后剩下的数据放到后面
         * @param prizeList 原始奖品列表
         * @return 排序后的奖品列表
         */
        private fun sortPrizeList(prizeList: List<Pair<String, BbtGroupNoteApi.PrizeInfo>>): MutableList<Pair<String, BbtGroupNoteApi.PrizeInfo>> {
            // sortedWith is a stable sort. Non-global entries, which compare equal to each other,
            // keep their original order, and so do globals with the same number. Example: a,
            // global_10, b, global_2 sorts to global_2, global_10, a, b, because numbers are
            // compared as integers, not as text.
            return prizeList.sortedWith { pair1, pair2 ->
                val name1 = pair1.first
                val name2 = pair2.first

                // The prefix check is case-sensitive, so "Global_1" is sorted with the non-global
                // entries.
                val isGlobal1 = name1.startsWith("global")
                val isGlobal2 = name2.startsWith("global")

                when {
                    isGlobal1 && isGlobal2 -> {
                        val num1 = extractGlobalNumber(name1)
                        val num2 = extractGlobalNumber(name2)
                        num1.compareTo(num2)
                    }
                    isGlobal1 && !isGlobal2 -> -1
                    !isGlobal1 && isGlobal2 -> 1
                    else -> 0
                }
            }.toMutableList()
        }

        /**
         * 从global奖品名称中提取数字
         * @param prizeName 奖品名称，如 "global_1", "global_2"
         * @return 数字部分，如果不是global格式或解析失败，返回0
         */
        private fun extractGlobalNumber(prizeName: String): Int {
            // Only the segment after the first underscore is parsed. "global_3" gives 3,
            // "global_2_b" gives 2, and "global_x" and "global" give 0. Names that give 0
            // therefore sort ahead of global_1.
            return if (prizeName.contains("_")) {
                val parts = prizeName.split("_")
                if (parts.size >= 2) {
                    parts[1].toIntOrNull() ?: 0
                } else {
                    0
                }
            } else {
                0
            }
        }

        /**
         * 切换商品信息列表显示/隐藏
         */
        private fun toggleProductInfoVisibility() {
            // The current visibility of the nested list is the only expand state. When expanded,
            // the arrow rotates to 180 degrees over 200 ms; when collapsed, it rotates back to 0.
            rcvProductInfo?.let { recyclerView ->
                if (recyclerView.visibility == View.VISIBLE) {
                    recyclerView.visibility = View.GONE
                    // 收起状态：图标恢复
                    imgProductInfo?.animate()
                        ?.rotation(0f)
                        ?.setDuration(200)
                        ?.start()
                    Log.d("ddddd", "隐藏奖品信息列表")
                } else {
                    recyclerView.visibility = View.VISIBLE
                    // 展开状态：图标向上
                    imgProductInfo?.animate()
                        ?.rotation(180f)
                        ?.setDuration(200)
                        ?.start()
                    Log.d("ddddd", "显示奖品信息列表")
                }
            }
        }


        /**
         * 创建渐变背景
         */
        private fun createGradientDrawable(
            startColor: String,
            endColor: String,
            cornerRadius: Float
        ): GradientDrawable {
            return GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.parseColor(startColor), Color.parseColor(endColor))
            ).apply {
                this.cornerRadius = cornerRadius
            }
        }
    }
}
