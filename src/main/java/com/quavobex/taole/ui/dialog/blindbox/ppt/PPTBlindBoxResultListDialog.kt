/*
 * Shows the result of a blind box draw in a centered dialog that can't be cancelled, using a
 * two-column grid for several results and a detailed card for exactly one. The builder's init
 * inflates the layout, binds the views, sets up the grid and wires the clicks, so setResultData
 * must come after construction, and it decides which view is shown. The single card takes its
 * label text, label background and card background from the lowercased prize_name, checking "last"
 * before "global". The bag and draw-again buttons only pass the dialog to the listener, while both
 * back buttons go through dismiss, which also reports onClose.
 */
package com.quavobex.taole.ui.dialog.blindbox.ppt

import android.content.Context
import android.graphics.Rect
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.hjq.shape.layout.ShapeLinearLayout
import com.hjq.shape.view.ShapeButton
import com.quavobex.taole.R
import com.quavobex.taole.bean.BlindBoxResultBean
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.ui.adapter.PPTMultiBlindBoxResultAdapter
import com.quavobex.taole.utils.TextFormatUtils

import java.util.ArrayList

/**
 * PPT盲盒结果列表对话框
 */
class PPTBlindBoxResultListDialog {

    /**
     * 按钮点击监听器
     */
    interface OnListener {
        /**
         * 点击再来一发按钮
         */
        fun onDrawAgainClick(dialog: BaseDialog)

        /**
         * 点击去背包提货按钮
         */
        fun onGoToBagClick(dialog: BaseDialog)

        /**
         * 点击关闭按钮
         */
        fun onClose(dialog: BaseDialog)
    }

    /**
     * Builder
     */
    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        /**
         * Created in initRecyclerView and set to null in dismiss, so a setResultData call after
         * dismissing gives the grid no new data.
         */
        private var resultAdapter: PPTMultiBlindBoxResultAdapter? = null

        // 控件
        private var ivBack: ImageView? = null
        /**
         * Resolved lazily on first access in initClickListeners, which runs after setContentView,
         * so the lookup finds the inflated view.
         */
        private val ivCloseBack: ImageView? by lazy { findViewById(R.id.iv_close_back) }
        private var rvResultList: RecyclerView? = null
        private var llBlindBoxOneResult: LinearLayout? = null
        private var llBlindBoxOneResultBg: LinearLayout? = null
        private var imgBoxImgPath: ImageView? = null
        private var tvBoxName: TextView? = null
        private var tvDrawnRarity: TextView? = null
        private var llDrawnMark: ShapeLinearLayout? = null
        private var btnGoToBag: ShapeButton? = null
        private var btnDrawAgain: ShapeButton? = null

        // 数据和监听器
        private var listener: OnListener? = null
        /**
         * Holds the list reference the caller passed; showData reads its size to choose the
         * layout.
         */
        private var resultList: ArrayList<BlindBoxResultBean> = ArrayList()
        private var blindBoxId: String = ""

        init {
            setContentView(R.layout.ppt_multi_blind_box_result_dialog)
            setAnimStyle(AnimAction.ANIM_SCALE)
            setGravity(Gravity.CENTER)
            setCancelable(false)  // 强制显示，不能取消

            // initViews must run after setContentView and before the two steps below, since both
            // read the view fields it fills; a field left null makes the later ?. calls do
            // nothing.
            initViews()
            initRecyclerView()
            initClickListeners()
        }

        /**
         * 设置抽奖结果数据
         */
        fun setResultData(resultList: ArrayList<BlindBoxResultBean>, blindBoxId: String = ""): Builder {
            this.resultList = resultList
            this.blindBoxId = blindBoxId
            // Rendering happens at once on each call, so calling again with another list runs the
            // layout choice again; an empty list matches neither branch of showData and leaves the
            // views as they were.
            showData()
            Log.d("PPTBlindBoxResultListDialog", "设置${resultList.size}个抽奖结果")
            return this
        }

        /**
         * 设置监听器
         */
        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            return this
        }

        private fun initViews() {
            ivBack = findViewById(R.id.iv_back)
            rvResultList = findViewById(R.id.rv_result_list)
            llBlindBoxOneResult = findViewById(R.id.ll_blind_box_one_result)
            llBlindBoxOneResultBg = findViewById(R.id.ll_blind_box_result_bg)
            imgBoxImgPath = findViewById(R.id.img_box_img_path)
            tvBoxName = findViewById(R.id.tv_box_name)
            tvDrawnRarity = findViewById(R.id.tv_drawn_rarity)
            llDrawnMark = findViewById(R.id.ll_drawn_mark)
            btnGoToBag = findViewById(R.id.btn_go_to_bag)
            btnDrawAgain = findViewById(R.id.btn_draw_again)
        }

        private fun initRecyclerView() {
            resultAdapter = PPTMultiBlindBoxResultAdapter(context)

            // 设置网格布局管理器，每行2个
            rvResultList?.apply {
                // Two columns, and the decoration below gets the same span count of 2, with 8 dp
                // spacing, so its column math matches the grid.
                layoutManager = GridLayoutManager(context, 2)
                adapter = resultAdapter

                // 添加网格间距
                addItemDecoration(GridSpacingItemDecoration(2, 8, true))
            }
        }

        /**
         * 网格间距装饰类
         */
        private inner class GridSpacingItemDecoration(
            private val spanCount: Int,
            private val spacing: Int,
            private val includeEdge: Boolean
        ) : RecyclerView.ItemDecoration() {

            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Offsets are computed per child from its adapter position; the column is the
                // position modulo spanCount, and the spacing is converted from dp to px with the
                // display density, truncated toward zero.
                val position = parent.getChildAdapterPosition(view)
                val column = position % spanCount
                val spacingPx = (spacing * context.resources.displayMetrics.density).toInt()

                if (includeEdge) {
                    // With 2 columns, 8 dp and density 2, spacingPx is 16: column 0 gets left 16
                    // and right 8, column 1 gets left 8 and right 16, so both outer edges get 16
                    // px and the gap between columns is 8 + 8 = 16 px; each integer division runs
                    // after its multiplication.
                    outRect.left = spacingPx - column * spacingPx / spanCount
                    outRect.right = (column + 1) * spacingPx / spanCount
                    // Only the first row (positions 0 and 1 here) gets top spacing, while every
                    // item gets bottom spacing, so each row is separated from the next by one
                    // bottom offset.
                    if (position < spanCount) {
                        outRect.top = spacingPx
                    }
                    outRect.bottom = spacingPx
                } else {
                    // Without edges the outer sides get 0: with spacingPx 16, column 0 is left 0
                    // and right 8, column 1 is left 8 and right 0, and only rows after the first
                    // get top spacing.
                    outRect.left = column * spacingPx / spanCount
                    outRect.right = spacingPx - (column + 1) * spacingPx / spanCount
                    if (position >= spanCount) {
                        outRect.top = spacingPx
                    }
                }
            }
        }

        private fun initClickListeners() {
            ivBack?.setOnClickListener {
                Log.d("PPTBlindBoxResultListDialog", "点击返回按钮")

                dismiss() // 关闭弹框
            }

            // These two buttons don't dismiss; the listener receives the dialog and decides
            // whether to close it.
            btnGoToBag?.setOnClickListener {
                Log.d("PPTBlindBoxResultListDialog", "点击去背包提货按钮")
                listener?.onGoToBagClick(dialog)
            }

            btnDrawAgain?.setOnClickListener {
                Log.d("PPTBlindBoxResultListDialog", "点击再来一发按钮")
                listener?.onDrawAgainClick(dialog)
            }
            // Like the back arrow, this goes through the overridden dismiss, so onClose is
            // reported for both.
            ivCloseBack?.setOnClickListener {
                dismiss()
            }
        }

        /**
         * A count above one uses the grid, exactly one uses the detailed card, and zero falls
         * through with no change in visibility.
         */
        private fun showData() {
            when {
                resultList.size > 1 -> {
                    // 2个及以上：显示列表
                    showMultipleResults()
                }
                resultList.size == 1 -> {
                    // 1个：显示单个结果
                    showSingleResult()
                }
            }
        }

        private fun showMultipleResults() {
            llBlindBoxOneResult?.visibility = View.GONE
            rvResultList?.visibility = View.VISIBLE
            resultAdapter?.setData(resultList)

            Log.d("PPTBlindBoxResultListDialog", "显示多个结果：${resultList.size}个")
        }

        private fun showSingleResult() {
            rvResultList?.visibility = View.GONE
            llBlindBoxOneResult?.visibility = View.VISIBLE

            if (resultList.isNotEmpty()) {
                // Only the first element is read; showData calls this only when the size is
                // exactly one.
                val firstItem = resultList[0]

                // 设置盲盒名称
                tvBoxName?.text = firstItem.productName

                // 加载图片
                loadProductImage(firstItem.productImage)

                // 设置单个奖项背景
                setBackgroundByPrizeLevel(firstItem.prize_name)

                // A null prize_name becomes empty, which hides the rarity mark below; the card
                // background above still gets the raw value and uses the other background for
                // null.
                val prizeName = firstItem.prize_name ?: ""

                Log.d("PPTBlindBoxResultListDialog", "单个结果奖项类型：$prizeName")

                // Matching ignores case and "last" wins over "global": "LAST_GLOBAL" gets the Last
                // label, "global" gets the global label, and "a" is shown uppercased as "A"
                // through formatSimplePrize; the same order picks the mark background, where last
                // and global share one drawable.
                if(prizeName.isNotEmpty()){
                    llDrawnMark?.visibility = View.VISIBLE

                    // 设置稀有度文本
                    tvDrawnRarity?.text = if(prizeName.lowercase().contains("last")){
                        TextFormatUtils.formatSimplePrize("Last赏")
                    }else if(prizeName.lowercase().contains("global")){
                        TextFormatUtils.formatSimplePrize("全局赏")
                    } else{
                        TextFormatUtils.formatSimplePrize(prizeName.uppercase())
                    }

                    // 确定背景资源
                    val bgResource = when {
                        prizeName.lowercase().contains("last") -> R.drawable.prize_name_global_last_bg_ic
                        prizeName.lowercase().contains("global") -> R.drawable.prize_name_global_last_bg_ic
                        else -> R.drawable.prize_name_other_bg_ic
                    }

                    // 设置背景
                    llDrawnMark?.setBackgroundResource(bgResource)

                    Log.d("PPTBlindBoxResultListDialog","设置稀有度标识背景：${bgResource}")
                }else{
                    llDrawnMark?.visibility = View.GONE

                    Log.d("PPTBlindBoxResultListDialog", "奖项类型为空，隐藏稀有度标识" )

                }

                Log.d("PPTBlindBoxResultListDialog", "显示单个结果：${firstItem.productName}")
            }
        }


        /**
         * Uses the same last-then-global order as the mark, but both map to one card background,
         * so only other prize names and null get the other drawable.
         */
        private fun setBackgroundByPrizeLevel(prizeLevel: String?) {
            val backgroundResId = when {
                prizeLevel?.lowercase()?.contains("last") == true -> {
                    // Last赏背景
                    R.drawable.ppt_blind_box_content_item_global_bg_ic
                }
                prizeLevel?.lowercase()?.contains("global") == true -> {
                    // 全局赏背景
                    R.drawable.ppt_blind_box_content_item_global_bg_ic
                }
                else -> {
                    // 其他奖项背景
                    R.drawable.ppt_blind_box_content_item_other_bg_ic
                }
            }

            llBlindBoxOneResultBg?.setBackgroundResource(backgroundResId)
        }


        private fun loadProductImage(imageUrl: String?) {
            // A missing image view ends the load early; a null or empty URL leaves whatever image
            // the view already shows.
            val imageView = imgBoxImgPath ?: return

            if (!imageUrl.isNullOrEmpty()) {
                // The corner radius comes from the dp_10 dimension, which getDimension converts to
                // pixels and which is then truncated to an int.
                GlideApp.with(context)
                    .load(imageUrl)
                    .transform(
                        MultiTransformation(
                            RoundedCorners(context.resources.getDimension(com.hjq.base.R.dimen.dp_10).toInt())
                        )
                    )
                    .into(imageView)
            }
        }

        override fun dismiss() {
            // Order matters: the adapter reference is cleared and onClose fires before the dialog
            // is actually dismissed; both back buttons and any outside dismiss call come through
            // here.
            resultAdapter = null // 清理适配器引用
            listener?.onClose(dialog)
            super.dismiss()
        }
    }
}
