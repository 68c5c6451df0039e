/*
 * Displays the outcome of a blind box draw that arrives through the intent extras written by
 * start(). initView reads the extras into resultList and blindBoxId, builds a two-column grid and
 * wires the buttons. initData then chooses a layout from resultList, so it depends on
 * getIntentData having run first. With more than one result the whole list goes to the grid
 * adapter; with exactly one, a single card shows the name, image, background and a tilted rarity
 * stamp chosen from prize_name. The back and draw-again buttons close the page, while go-to-bag
 * opens the home screen on the backpack tab and then closes.
 */
package com.quavobex.taole.ui.activity.blindbox

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.hjq.shape.layout.ShapeLinearLayout
import com.hjq.shape.view.ShapeButton
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.bean.BlindBoxResultBean
import com.quavobex.taole.ext.applyTextStrokeYellowEffect
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.ui.activity.HomeActivity
import com.quavobex.taole.ui.adapter.MultiBlindBoxResultAdapter
import com.quavobex.taole.ui.fragment.BackpackFragment
import com.quavobex.taole.utils.TextFormatUtils

/**
 * 盲盒抽取结果显示页面
 * 多个结果以列表形式展示，单个结果单独展示
 */
class BlindBoxResultListActivity : AppActivity() {

    /**
     * These keys are shared by start() and getIntentData(), so a change in one place must match
     * the other.
     */
    companion object{
        private const val EXTRA_RESULT_LIST = "extra_result_list"
        private const val EXTRA_BLIND_BOX_ID = "extra_blind_box_id"

        /**
         * The list travels as a Parcelable array list extra, so each BlindBoxResultBean is
         * parcelled into the intent; blindBoxId defaults to an empty string when the caller omits
         * it.
         */
        fun start(context: Context,  resultList: ArrayList<BlindBoxResultBean>, blindBoxId: String = "") {
            val intent = Intent(context, BlindBoxResultListActivity::class.java)
            intent.putParcelableArrayListExtra(EXTRA_RESULT_LIST, resultList)
            intent.putExtra(EXTRA_BLIND_BOX_ID, blindBoxId)
            context.startActivity(intent)
        }
    }

    // ==================== UI控件引用 ====================
    private val ivBack by lazy { findViewById<ImageView>(R.id.iv_back) }
    /**
     * Each view is looked up on its first access and the result is cached, so the first use must
     * come after the layout from getLayoutId is in place.
     */
    private val rvResultList by lazy { findViewById<RecyclerView>(R.id.rv_result_list) }
    private val llBlindBoxOneResult by lazy { findViewById<LinearLayout>(R.id.ll_blind_box_one_result) }
    private val imgBoxImgPath by lazy { findViewById<ImageView>(R.id.img_box_img_path) }
    private val tvBoxName by lazy { findViewById<TextView>(R.id.tv_box_name) }
    private val tvDrawnRarity by lazy { findViewById<TextView>(R.id.tv_drawn_rarity) }
    private val llDrawnMark by lazy { findViewById<ShapeLinearLayout>(R.id.ll_drawn_mark) }
    private val btnGoToBag by lazy { findViewById<ShapeButton>(R.id.btn_go_to_bag) }
    private val btnDrawAgain by lazy { findViewById<ShapeButton>(R.id.btn_draw_again) }

    // ==================== 数据相关 ====================
    private var resultAdapter: MultiBlindBoxResultAdapter? = null
    /**
     * This starts empty and is replaced by getIntentData, so any size check made before that call
     * sees zero.
     */
    private var resultList: ArrayList<BlindBoxResultBean> = arrayListOf()
    private var blindBoxId: String = ""

    // ==================== 生命周期方法 ====================

    override fun getLayoutId(): Int {
        return R.layout.activity_multi_blind_box_result
    }

    override fun initView() {
        // 获取传递的数据
        getIntentData()

        // 初始化RecyclerView
        initRecyclerView()

        // 设置点击事件
        initClickListeners()

        // resultList is read after getIntentData, so the logged count is the one received from the
        // caller.
        Log.d("ddddd", "多个盲盒结果页面初始化完成，结果数量：${resultList.size}")
    }

    override fun initData() {
        // 显示抽奖结果
        if (resultList.size > 1) {
            showMultipleResults()
        } else if (resultList.size == 1) {
            showSingleResult()
        }
    }

    // ==================== 私有方法 ====================

    /**
     * 获取Intent传递的数据
     */
    private fun getIntentData() {
        // A missing extra becomes an empty list rather than null, which leads to the zero-result
        // path in initData.
        resultList = intent.getParcelableArrayListExtra(EXTRA_RESULT_LIST) ?: arrayListOf()
        // 获取盲盒ID
        blindBoxId = intent.getStringExtra(EXTRA_BLIND_BOX_ID) ?: ""

        Log.d("ddddd", "获取数据 - 结果数量：${resultList.size}, 盲盒ID：$blindBoxId")
    }

    /**
     * 初始化RecyclerView
     */
    private fun initRecyclerView() {
        // The adapter is created empty here and is filled only by showMultipleResults, so a
        // single-result page never loads data into it.
        resultAdapter = MultiBlindBoxResultAdapter(this)
        rvResultList?.apply {
            // 使用GridLayoutManager，每行2个
            layoutManager = GridLayoutManager(this@BlindBoxResultListActivity, 2)
            adapter = resultAdapter
            // 添加间距
            addItemDecoration(GridSpacingItemDecoration(2, 8, true))
        }
    }

    /**
     * 初始化点击事件
     */
    @SingleClick
    private fun initClickListeners() {
        // 返回按钮点击事件
        ivBack?.setOnClickListener {
            Log.d("ddddd", "点击返回按钮")
            finish()
        }

        // 去背包提货按钮点击事件
        btnGoToBag?.setOnClickListener {
            Log.d("ddddd", "点击去背包提货按钮")
            goToBag()
        }

        // 再来一发按钮点击事件
        btnDrawAgain?.setOnClickListener {
            Log.d("ddddd", "点击再来一发按钮")
            drawAgain()
        }
    }

    /**
     * 去背包提货
     */
    @SingleClick
    private fun goToBag() {
        Log.d("ddddd", "点击去背包提货按钮，准备跳转到背包页面")

        // Every branch calls finish, so the page closes even if both the backpack start and the
        // plain home start throw.
        try {
            // 跳转到首页的背包Tab
            HomeActivity.start(this, BackpackFragment::class.java)

            // 确保关闭当前结果页面
            finish()
        } catch (e: Exception) {
            Log.e("ddddd", "跳转到背包页面失败: ${e.message}")
            // 如果跳转失败，至少跳转到首页
            try {
                HomeActivity.start(this)
                finish()
            } catch (e2: Exception) {
                Log.e("ddddd", "跳转到首页也失败: ${e2.message}")
                finish()
            }
        }
    }

    /**
     * 再来一发
     */
    @SingleClick
    private fun drawAgain() {
        // 直接关闭结果页面
        finish()
    }

    /**
     * 显示多个抽奖结果
     */
    private fun showMultipleResults() {
        // 隐藏单个结果布局
        llBlindBoxOneResult?.visibility = View.GONE

        // 显示列表页面
        rvResultList?.visibility = View.VISIBLE

        // 设置结果数据
        resultAdapter?.setData(resultList)
    }

    /**
     * 显示单个抽奖结果
     */
    private fun showSingleResult() {
        // 隐藏列表
        rvResultList?.visibility = View.GONE

        // 显示单个结果布局
        llBlindBoxOneResult?.visibility = View.VISIBLE

        // 获取第一个结果
        if (resultList.isNotEmpty()) {
            // Only the first element is shown, because this path runs only when the list holds one
            // result.
            val result = resultList[0]

            // 设置商品信息
            tvBoxName?.text = result.productName

            // 加载商品图片
            loadProductImage(result.productImage)

            // 设置背景图片
            setBackgroundByPrizeLevel(result.prize_name)

            // 设置抽中稀有度显示
            val prizeName = result.prize_name?.lowercase() ?: ""

            Log.d("ddddd", "单个结果奖项类型：$prizeName")
            if (prizeName.isNotEmpty()) {
                // 显示抽中印章
                llDrawnMark?.visibility = View.VISIBLE

                // The when branches are tested in order. For "global_bonus", both "bonus" and
                // "global" match, so the bonus branch wins and shows 福桃, while any other bonus
                // name shows 福福桃. A name containing both "last" and "global" gets the Last label.
                val resultType = prizeName.lowercase()
                // 根据奖项类型设置不同的样式
                tvDrawnRarity?.rotation = -5f
                when {
                    resultType.lowercase().contains("bonus") -> {
                        if (resultType.lowercase().contains("global_bonus")) {
                            tvDrawnRarity?.text = "福桃"
                        } else {
                            tvDrawnRarity?.text = "福福桃"
                        }
                        tvDrawnRarity?.applyTextStrokeYellowEffect(
                            ContextCompat.getColor(this, R.color.common_color_FFAACC),
                            ContextCompat.getColor(this, R.color.black)
                        )
                    }
                    resultType.lowercase().contains("last") -> {
                        tvDrawnRarity?.text = TextFormatUtils.formatSimplePrize("Last")
                        tvDrawnRarity?.applyTextStrokeYellowEffect(
                            ContextCompat.getColor(this, R.color.common_color_F84E00),
                            ContextCompat.getColor(this, R.color.black)
                        )
                    }
                    resultType.lowercase().contains("global") -> {
                        tvDrawnRarity?.text = TextFormatUtils.formatSimplePrize("全局")
                        tvDrawnRarity?.applyTextStrokeYellowEffect(
                            ContextCompat.getColor(this, R.color.common_color_F84E00),
                            ContextCompat.getColor(this, R.color.black)
                        )
                    }
                    else -> {
                        // Names that match none of the keywords are shown uppercased, for example
                        // "ssr" is passed to formatSimplePrize as "SSR", with the FFC800 stroke
                        // colour.
                        tvDrawnRarity?.text = TextFormatUtils.formatSimplePrize(resultType.uppercase())
                        tvDrawnRarity?.applyTextStrokeYellowEffect(
                            ContextCompat.getColor(this, R.color.common_color_FFC800),
                            ContextCompat.getColor(this, R.color.black)
                        )
                    }
                }
            }else{
                // An empty prize name hides both the stamp container and the text, so no leftover
                // label shows.
                llDrawnMark?.visibility = View.GONE
                tvDrawnRarity?.visibility = View.GONE
            }
        }
    }

    /**
     * 根据奖项等级设置不同的背景图片
     */
    private fun setBackgroundByPrizeLevel(prizeLevel: String) {
        // The match is case-insensitive. The last, global and bonus names all get the same good_s
        // background, and every other name falls back to the plain good background.
        llBlindBoxOneResult?.apply {
            when {
                prizeLevel.lowercase().contains("last") -> {
                    setBackgroundResource(R.drawable.blind_box_result_good_s_bg_ic)
                }
                prizeLevel.lowercase().contains("global") -> {
                    setBackgroundResource(R.drawable.blind_box_result_good_s_bg_ic)
                }
                prizeLevel.lowercase().contains("bonus") -> {
                    setBackgroundResource(R.drawable.blind_box_result_good_s_bg_ic)
                }
                else -> {
                    // 默认使用good图片
                    setBackgroundResource(R.drawable.blind_box_result_good_bg_ic)
                }
            }
        }
    }

    /**
     * 加载商品图片
     */
    private fun loadProductImage(imageUrl: String) {
        // An empty URL skips loading, so the ImageView keeps whatever image the layout gave it.
        // The corner radius is the dp_10 dimension converted to whole pixels.
        if (imageUrl.isNotEmpty() && imgBoxImgPath != null) {
            // 使用Glide加载圆角图片
            GlideApp.with(this)
                .load(imageUrl)
                .transform(
                    MultiTransformation(
                        RoundedCorners(
                            this@BlindBoxResultListActivity.resources.getDimension(com.hjq.base.R.dimen.dp_10)
                                .toInt()
                        ),
                        )
                )
                .into(imgBoxImgPath!!)
        }
    }

    // ==================== 辅助类 ====================

    /**
     * 网格间距装饰类
     */
    private inner class GridSpacingItemDecoration(
        private val spanCount: Int,
        private val spacing: Int,
        private val includeEdge: Boolean
    ) : RecyclerView.ItemDecoration() {
        /**
         * Worked example with spanCount 2, spacing 8 and density 2, which gives spacingPx 16. With
         * includeEdge, column 0 gets left 16 and right 8, and column 1 gets left 8 and right 16.
         * That gives 16 px at both outer edges and 8+8 between the columns, so every column keeps
         * the same width.
         */
        override fun getItemOffsets(
            outRect: Rect,
            view: android.view.View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view)
            val column = position % spanCount
            // spacing is treated as dp and scaled by the screen density on every call.
            val spacingPx = (spacing * this@BlindBoxResultListActivity.resources.displayMetrics.density).toInt()

            if (includeEdge) {
                outRect.left = spacingPx - column * spacingPx / spanCount
                outRect.right = (column + 1) * spacingPx / spanCount
                // Only the first row gets a top inset, because every row's bottom inset already
                // separates it from the next row.
                if (position < spanCount) {
                    outRect.top = spacingPx
                }
                outRect.bottom = spacingPx
            } else {
                // Without the edge, the same example gives column 0 left 0 and right 8, and column
                // 1 left 8 and right 0. The outer edges stay flush, and rows after the first get
                // the top gap.
                outRect.left = column * spacingPx / spanCount
                outRect.right = spacingPx - (column + 1) * spacingPx / spanCount
                if (position >= spanCount) {
                    outRect.top = spacingPx
                }
            }
        }
    }

    /**
     * This defers entirely to the default behaviour, which closes the page just like the back
     * icon's finish.
     */
    override fun onBackPressed() {
        super.onBackPressed()
    }
}
