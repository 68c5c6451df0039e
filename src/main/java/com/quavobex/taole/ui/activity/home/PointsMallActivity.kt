/*
 * Shows a points mall screen with a two-item category grid kept in sync with a ViewPager2 that
 * cannot be swiped, and refetches the current points balance on every resume. initView builds the
 * pager and then the grid. The grid's click handler sets the pager page, and the pager's page
 * callback marks the selected category, swaps the background image and redraws the grid. Title bar
 * and text buttons open the rules, points details, task center and redemption history screens. The
 * balance request fills the points label only on a successful response.
 */
package com.quavobex.taole.ui.activity.home

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.hjq.bar.OnTitleBarListener
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.R
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.user.UserBaseDetailApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.activity.user.PeachBlossomDetailsActivity
import com.quavobex.taole.ui.adapter.CategoryItem
import com.quavobex.taole.ui.adapter.home.PointsMallPagerAdapter
import com.quavobex.taole.ui.adapter.home.PointsMallTypeAdapter
import com.quavobex.taole.ui.dialog.home.PointsMalRedemptionHistoryDialog
import com.quavobex.taole.ui.dialog.home.PointsMallRulesDialogs
import com.quavobex.taole.utils.TextFormatUtils

/**
 * desc   : 积分商城
 */
class PointsMallActivity : AppActivity() {

    companion object {

        /**
         * Starts the screen with a plain intent that carries no extras, so callers need to pass
         * nothing but a context.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, PointsMallActivity::class.java))
        }
    }

    // 积分商城ViewPager适配器
    private lateinit var pagerAdapter: PointsMallPagerAdapter
    // 积分详情按钮
    private val tvPointsDetails: TextView? by lazy {
        // Each view is looked up on first access and typed as nullable, so every use goes through
        // ?. and does nothing if the id is not in the layout.
        findViewById(R.id.tv_points_details)
    }

    // 赚取积分按钮
    private val tvGetMorePoints: TextView? by lazy {
        findViewById(R.id.tv_get_more_points)
    }

    // 兑换记录按钮
    private val tvPointsMallRedemptionHistory: TextView? by lazy {
        findViewById(R.id.tv_points_mall_redemption_history)
    }

    // 当前积分显示
    private val tvCurrentPoints: TextView? by lazy {
        findViewById(R.id.tv_current_points)
    }
    // 积分商城分类背景图
    private val imgPointsMallTypeBg: ImageView? by lazy {
        findViewById(R.id.img_points_mall_type_bg)
    }
    //产品分类列表RecyclerView
    private val rvProductType: RecyclerView? by lazy {
        findViewById(R.id.rv_product_type)
    }
    private val viewPager: ViewPager2? by lazy {
        findViewById(R.id.view_pager)
    }

    // 分类列表适配器
    private val pointsMallTypeAdapter: PointsMallTypeAdapter by lazy {
        // Built on first access, which happens in setupCategoryRecyclerView before any items are
        // added.
        PointsMallTypeAdapter(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_points_mall
    }

    override fun initView() {
        // Runs first so that the lateinit pagerAdapter is set and the grid is filled before any
        // click handlers are attached below.
        initViewPagerAndRecyclerView()

        getTitleBar()?.setOnTitleBarListener(object : OnTitleBarListener {
            override fun onLeftClick(view: View) {
                finish()
            }

            override fun onTitleClick(view: View) {
            }

            // The right side of the title bar opens the rules dialog.
            override fun onRightClick(view: View) {
                // 点击了 “积分商城规则”
                PointsMallRulesDialogs.Builder(this@PointsMallActivity)
                    .setRuleName("积分商城规则")
                    .show()
            }

        })

        tvPointsDetails?.setOnClickListener { view ->
            if (!Constants.checkLoginStatus(this)) {
                // When checkLoginStatus returns false, the handler stops here, so the points
                // detail screen opens only for a logged-in user.
                return@setOnClickListener
            }
            PeachBlossomDetailsActivity.startForPoints(this)
        }

        // 赚取积分按钮
        tvGetMorePoints?.setOnClickListener {
            // Unlike the points detail button, this opens the task center with no login check.
            TaskCenterActivity.start(this@PointsMallActivity)
        }

        // 兑换记录按钮
        tvPointsMallRedemptionHistory?.setOnClickListener {
            PointsMalRedemptionHistoryDialog.Builder(this@PointsMallActivity).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // This also runs on first show, so the balance is fetched each time the user comes back to
        // this screen; initData stays empty.
        loadUserInfo()
    }

    override fun initData() {

    }

    private fun initViewPagerAndRecyclerView() {
        // 初始化ViewPager适配器
        pagerAdapter = PointsMallPagerAdapter(this)
        viewPager?.adapter = pagerAdapter

        // 禁用ViewPager用户滑动，只能通过RecyclerView点击切换
        viewPager?.isUserInputEnabled = false

        // 初始化分类列表RecyclerView
        setupCategoryRecyclerView()
    }

    /**
     * Sets up two-way sync between grid and pager. ViewPager2 calls onPageSelected when
     * setCurrentItem changes the page, so a click on a different category runs the selection and
     * background update twice. A click on the current category runs it only once, from the click
     * handler.
     */
    private fun setupCategoryRecyclerView() {
        // 设置点击监听
        pointsMallTypeAdapter.setOnCategoryClickListener { position: Int ->
            // 切换ViewPager页面
            viewPager?.setCurrentItem(position)

            // 更新选择状态
            pointsMallTypeAdapter.data.forEachIndexed { index, item ->
                item.isSelected = (index == position)
            }

            // 更新背景图片
            updateBackgroundImage(position)
            // A full redraw is needed because two flags can flip at once. For example, clicking
            // position 1 sets item 0 to false and item 1 to true.
            pointsMallTypeAdapter.notifyDataSetChanged()
        }

        // 使用2列Grid布局
        rvProductType?.layoutManager = GridLayoutManager(this, 2)
        rvProductType?.adapter = pointsMallTypeAdapter

        // 添加数据
        pointsMallTypeAdapter.addItem(CategoryItem("积分换物", true))
        // Item 0 starts selected to match the pager's default page 0. An item's position in this
        // list is the page index that both listeners use.
        pointsMallTypeAdapter.addItem(CategoryItem("物换积分", false))

        // 给ViewPager设置页面变化监听
        viewPager?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Also fires for grid clicks through setCurrentItem, so selection and background
            // follow the page however it changed.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // 更新选择状态
                pointsMallTypeAdapter.data.forEachIndexed { index, item ->
                    item.isSelected = (index == position)
                }
                // 更新背景图片
                updateBackgroundImage(position)
                // 通知数据变化
                pointsMallTypeAdapter.notifyDataSetChanged()
            }
        })
    }

    /**
     * 根据选中的分类位置更新背景图片
     *
     * @param position 选中的分类位置（0=积分换物，1=物换积分）
     */
    private fun updateBackgroundImage(position: Int) {
        // The when has no else branch, so any position other than 0 or 1 leaves the current image
        // in place.
        imgPointsMallTypeBg?.let { imageView ->
            when (position) {
                0 -> imageView.setImageResource(R.drawable.integral_exchange_for_goods_type_bg_ic)
                1 -> imageView.setImageResource(R.drawable.exchange_items_for_points_bg_ic)
            }
        }
    }

    /**
     * 加载用户信息
     */
    private fun loadUserInfo() {
        // The user id comes from Constants at call time, so each resume queries whoever is
        // currently logged in.
        val accountId = Constants.getCurrentUserId()
        EasyHttp.post(this)
            .api(UserBaseDetailApi().setUserAccountId(accountId))
            .request(object : OnHttpListener<HttpData<UserBaseDetailApi.Bean>> {
                override fun onSucceed(result: HttpData<UserBaseDetailApi.Bean>?) {
                    // Updates the label only when a response exists and reports success; otherwise
                    // the previously shown text stays.
                    if (result != null && result.isRequestSucceed()) {
                        val data = result.getData()
                        // 更新当前积分显示
                        tvCurrentPoints?.let {
                            // data may be null, so formatScores receives a nullable score.
                            it.text = TextFormatUtils.formatScores(data?.scores)
                        }
                    }
                }

                // A failed request leaves the points label showing its last value.
                override fun onFail(e: java.lang.Exception?) {
                    // 请求失败，可以显示错误信息或保持默认值
                }
            })
    }
}
