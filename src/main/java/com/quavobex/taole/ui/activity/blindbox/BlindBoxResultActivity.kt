/*
 * Shows a list of blind-box draw results one at a time, each popping in with a scale animation,
 * and then opens BlindBoxResultListActivity and closes itself. initView reads the results from the
 * intent, wires the two buttons and fires a user-detail request; initData loads the background GIF
 * and starts the sequence. A main-looper Handler drives the timing: each result stays for 1.5 s,
 * and after the last one a further 500 ms passes before the list page opens. Tapping "next"
 * cancels the automatic advance, so the user steps through the rest by hand.
 */
package com.quavobex.taole.ui.activity.blindbox

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.layout.ShapeLinearLayout
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.bean.BlindBoxResultBean
import com.quavobex.taole.common.Constants
import com.quavobex.taole.ext.applyTextStrokeYellowEffect
import com.quavobex.taole.http.api.user.UserBaseDetailApi
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.utils.TextFormatUtils

/**
 * 支持多个抽奖结果的自动切换显示
 */
class BlindBoxResultActivity : AppActivity() {

    /**
     * Each view is looked up by id on first access and then cached.
     */
    private val ivBackground by lazy { findViewById<ImageView>(R.id.iv_background) }
    private val llBlindBoxResultBg by lazy { findViewById<LinearLayout>(R.id.ll_blind_box_result_bg) }
    private val imgBoxImgPath by lazy { findViewById<ImageView>(R.id.img_box_img_path) }
    private val tvBoxName by lazy { findViewById<TextView>(R.id.tv_box_name) }
    private val tvDrawnRarity by lazy { findViewById<TextView>(R.id.tv_drawn_rarity) }
    private val llDrawnMark by lazy { findViewById<ShapeLinearLayout>(R.id.ll_drawn_mark) }
    private val tvBoxHaveCount by lazy { findViewById<ShapeTextView>(R.id.tv_box_have_count) }
    private val tvNextBox by lazy { findViewById<ShapeTextView>(R.id.tv_next_box) }
    private val tvOpenBox by lazy { findViewById<ShapeTextView>(R.id.tv_open_box) }
    
    // 数据管理
    private var resultList = arrayListOf<BlindBoxResultBean>()
    /**
     * Only forwarded to the list page. It is empty when the caller omitted it.
     */
    private var blindBoxId = ""
    /**
     * Index into resultList of the item on screen. Both the auto-advance runnable and the manual
     * next button move it forward.
     */
    private var currentIndex = 0
    /**
     * Number of results after the current one. For example, with 5 results at index 1 it is 3.
     */
    private var remainingCount = 0
    
    // 动画控制
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the self-reposting auto-advance task so stopAutoAnimation can remove it. It is null
     * when none is pending. The single-result delayed task is never stored here.
     */
    private var animationRunnable: Runnable? = null
    
    companion object {
        private const val EXTRA_RESULT_LIST = "EXTRA_RESULT_LIST"
        private const val EXTRA_BLIND_BOX_ID = "EXTRA_BLIND_BOX_ID"
        
        /**
         * Packs the list as a parcelable array list plus the box id. blindBoxId defaults to empty.
         */
        fun start(context: Context, resultList: ArrayList<BlindBoxResultBean>, blindBoxId: String = "") {
            val intent = Intent(context, BlindBoxResultActivity::class.java)
            intent.putParcelableArrayListExtra(EXTRA_RESULT_LIST, resultList)
            intent.putExtra(EXTRA_BLIND_BOX_ID, blindBoxId)
            context.startActivity(intent)
        }
    }
    
    override fun getLayoutId(): Int = R.layout.activity_blind_box_result

    /**
     * getIntentData runs first because startDrawAnimation, run from initData, reads resultList and
     * finishes immediately when it is empty.
     */
    override fun initView() {
        getIntentData()
        initClickListeners()
        loadUserInfo()
    }

    override fun initData() {
        loadBackgroundGif()
        startDrawAnimation()
    }
    
    /**
     * 获取传递过来的数据
     */
    private fun getIntentData() {
        // A missing extra yields an empty list, which makes startDrawAnimation close the page
        // without opening the list.
        resultList = intent.getParcelableArrayListExtra(EXTRA_RESULT_LIST) ?: arrayListOf()
        blindBoxId = intent.getStringExtra(EXTRA_BLIND_BOX_ID) ?: ""
        // Only an initial value; showCurrentItem recomputes it for each item.
        remainingCount = resultList.size
        
        Log.d("ddddd", "获取到${resultList.size}个抽奖结果")
    }
    
    /**
     * 初始化点击事件
     */
    @SingleClick
    private fun initClickListeners() {
        // Skips the rest of the sequence. Any pending handler callbacks are cleared by onDestroy
        // once finish tears the page down.
        tvOpenBox?.setOnClickListener {
            // 直接跳转到结果列表页
            goToBlindBoxResultList()
        }
        
        tvNextBox?.setOnClickListener {
            onNextBoxClick()
        }
    }
    
    /**
     * 启动抽奖动画序列
     */
    private fun startDrawAnimation() {
        // With no results there is nothing to show or forward.
        if (resultList.isEmpty()) {
            finish()
            return
        }
        
        // 显示第一个结果
        currentIndex = 0
        // Timeline for 3 results: item 0 at 0 s, item 1 at 1.5 s, item 2 at 3.0 s,
        // finishAllAnimations at 4.5 s, list page at 5.0 s.
        showCurrentItem()
        
        // 如果有多个结果，启动自动切换
        if (resultList.size > 1) {
            startAutoAnimation()
        } else {
            // 单个结果也要延迟后自动跳转到结果列表页
            handler.postDelayed({
                finishAllAnimations()
            }, 1500)
        }
    }
    
    /**
     * 启动自动动画切换（当有多个结果时）
     */
    private fun startAutoAnimation() {
        animationRunnable = object : Runnable {
            override fun run() {
                // The runnable reposts itself until the last index has been shown, then hands off
                // to finishAllAnimations instead of reposting.
                if (currentIndex < resultList.size - 1) {
                    currentIndex++
                    showCurrentItem()
                    handler.postDelayed(this, 1500) // 每1.5秒切换下一个
                } else {
                    // 所有动画完成，跳转到结果列表页
                    finishAllAnimations()
                }
            }
        }
        // The first advance is delayed as well, so item 0 also stays for the full 1.5 s.
        handler.postDelayed(animationRunnable!!, 1500)
    }
    
    /**
     * 显示当前项目
     */
    private fun showCurrentItem() {
        if (currentIndex >= resultList.size) return
        
        val currentResult = resultList[currentIndex]
        
        // 设置背景
        setBackgroundByPrizeLevel(currentResult.prize_name)
        
        // 加载商品图片
        loadProductImage(currentResult.productImage)
        
        // 设置商品名称
        tvBoxName?.text = currentResult.productName
        
        // 设置稀有度标识
        val prizeName = currentResult.prize_name
        Log.d("ddddd", "转换API数据: $prizeName")
        // An empty or null prize name hides the rarity badge entirely.
        if (!prizeName.isNullOrEmpty()) {
            llDrawnMark?.visibility = View.VISIBLE
            tvDrawnRarity?.visibility = View.VISIBLE
            val lowerCaseLevel = prizeName.lowercase()
            tvDrawnRarity?.rotation = -5f
            
            // Branch order matters because the checks are substring matches. "global_bonus" also
            // contains "global", but the bonus branch wins and shows 福桃. Plain "bonus" shows 福福桃,
            // and "last_bonus" also lands in the bonus branch.
            when {
                lowerCaseLevel.lowercase().contains("bonus") -> {
                    if (lowerCaseLevel.lowercase().contains("global_bonus")) {
                        tvDrawnRarity?.text = "福桃"
                    } else {
                        tvDrawnRarity?.text = "福福桃"
                    }
                    tvDrawnRarity?.applyTextStrokeYellowEffect(
                        ContextCompat.getColor(getContext(), R.color.common_color_FFAACC),
                        ContextCompat.getColor(getContext(), R.color.black)
                    )
                }
                lowerCaseLevel.lowercase().contains("last") -> {
                    tvDrawnRarity?.text = TextFormatUtils.formatSimplePrize("Last")
                    tvDrawnRarity?.applyTextStrokeYellowEffect(
                        ContextCompat.getColor(getContext(), R.color.common_color_F84E00),
                        ContextCompat.getColor(getContext(), R.color.black)
                    )
                }
                lowerCaseLevel.lowercase().contains("global") -> {
                    tvDrawnRarity?.text = TextFormatUtils.formatSimplePrize("全局")
                    tvDrawnRarity?.applyTextStrokeYellowEffect(
                        ContextCompat.getColor(getContext(), R.color.common_color_F84E00),
                        ContextCompat.getColor(getContext(), R.color.black)
                    )
                }
                else -> {
                    // Any other level is upper-cased before formatting, for example "a" becomes
                    // "A".
                    tvDrawnRarity?.text = TextFormatUtils.formatSimplePrize(lowerCaseLevel.uppercase())
                    tvDrawnRarity?.applyTextStrokeYellowEffect(
                        ContextCompat.getColor(getContext(), R.color.common_color_FFC800),
                        ContextCompat.getColor(getContext(), R.color.black)
                    )
                }
            }
        } else {
            llDrawnMark?.visibility = View.GONE
            tvDrawnRarity?.visibility = View.GONE
        }
        
        // 更新剩余数量显示
        remainingCount = resultList.size - currentIndex - 1
        tvBoxHaveCount?.text = "剩余${remainingCount}发"
        
        // 更新按钮显示状态
        updateNextBoxButtonVisibility()
        
        // 应用缩放动画
        startScaleAnimation()
        
        Log.d("ddddd", "显示第${currentIndex + 1}个结果：${currentResult.productName}")
    }
    
    /**
     * 更新下一发按钮的显示状态
     */
    private fun updateNextBoxButtonVisibility() {
        // 如果只有1个或更少结果，隐藏"下一发"按钮
        tvNextBox?.visibility = if (resultList.size <= 1) View.GONE else View.VISIBLE
        
        // 更新按钮文案
        if (resultList.size > 1 && currentIndex == resultList.size - 1) {
            // 最后一个时显示"查看全部"
            tvNextBox?.text = "查看全部"
        } else if (resultList.size > 1) {
            // 中间状态显示"下一发"
            tvNextBox?.text = "下一发"
        }
    }

    /**
     * 启动缩放动画
     */
    private fun startScaleAnimation() {
        // Resetting to 0.3 before animating makes every new item pop in from small, not just the
        // first. The overshoot interpolator briefly pushes the scale past 1.0.
        llBlindBoxResultBg?.apply {
            scaleX = 0.3f
            scaleY = 0.3f
            alpha = 0.8f
            
            val scaleX = ObjectAnimator.ofFloat(this, "scaleX", 0.3f, 1.0f)
            val scaleY = ObjectAnimator.ofFloat(this, "scaleY", 0.3f, 1.0f)
            val alpha = ObjectAnimator.ofFloat(this, "alpha", 0.8f, 1.0f)
            
            AnimatorSet().apply {
                playTogether(scaleX, scaleY, alpha)
                duration = 600
                interpolator = OvershootInterpolator(1.2f)
                start()
            }
        }
    }
    
    /**
     * 根据稀有度设置背景
     */
    private fun setBackgroundByPrizeLevel(prizeLevel: String) {
        // Matching is by lowercase substring, so "Global", "LAST_x" and "xbonus" all pick the
        // special background. Every other level uses the normal one.
        val lowerCaseLevel = prizeLevel.lowercase()
        
        val backgroundRes = when {
            lowerCaseLevel.contains("global") -> 
                R.drawable.blind_box_result_good_s_bg_ic
            lowerCaseLevel.contains("last") -> 
                R.drawable.blind_box_result_good_s_bg_ic
            lowerCaseLevel.contains("bonus") -> 
                R.drawable.blind_box_result_good_s_bg_ic
            else -> 
                R.drawable.blind_box_result_good_bg_ic
        }
        
        llBlindBoxResultBg?.setBackgroundResource(backgroundRes)
    }
    
    /**
     * 显示下一个结果
     */
    private fun showNextItem() {
        // 停止自动动画
        stopAutoAnimation()
        
        // After a manual step auto-advance does not resume. Tapping on the last item opens the
        // list at once, without the 500 ms delay.
        if (currentIndex < resultList.size - 1) {
            currentIndex++
            showCurrentItem()
            Log.d("ddddd", "手动切换到第${currentIndex + 1}个商品")
        } else {
            // 已是最后一个，跳转到结果列表
            Log.d("ddddd", "已是最后一个商品，跳转到结果列表页面")
            goToResultList()
        }
    }
    
    @SingleClick
    private fun onNextBoxClick() {
        showNextItem()
    }

    /**
     * 停止自动动画
     */
    private fun stopAutoAnimation() {
        // Removes only the tracked auto-advance runnable. The delayed navigation lambdas posted
        // elsewhere stay queued.
        animationRunnable?.let {
            handler.removeCallbacks(it)
            animationRunnable = null
        }
    }
    
    /**
     * 完成所有动画，跳转到结果列表页
     */
    private fun finishAllAnimations() {
        // The auto runnable is stopped first so it cannot advance again during the 500 ms wait.
        stopAutoAnimation()
        
        // 延迟一下再跳转
        handler.postDelayed({
            goToResultList()
        }, 500)
    }
    
    /**
     * 加载GIF背景
     */
    private fun loadBackgroundGif() {
        // The GIF comes from the app's assets folder, not the network.
        ivBackground?.let {
            GlideApp.with(this)
                .asGif()
                .load("file:///android_asset/box_result_bg.gif")
                .into(it)
        }
    }
    
    /**
     * 加载商品图片
     */
    private fun loadProductImage(imageUrl: String) {
        // An empty URL skips loading, so the previous item's image stays visible.
        if (imageUrl.isNotEmpty()) {
            imgBoxImgPath?.let {
                GlideApp.with(this)
                    .load(imageUrl)
                    .transform(
                        MultiTransformation(
                            RoundedCorners(resources.getDimension(com.hjq.base.R.dimen.dp_10).toInt())
                        )
                    )
                    .into(it)
            }
        }
    }
    
    /**
     * 跳转到结果列表页
     */
    private fun goToResultList() {
        BlindBoxResultListActivity.start(this, resultList, blindBoxId)
        finish()
    }
    
    /**
     * 跳转到结果列表页
     */
    @SingleClick
    private fun goToBlindBoxResultList() {
        BlindBoxResultListActivity.start(this, resultList, blindBoxId)
        finish()
    }
    
    /**
     * 加载用户信息
     */
    private fun loadUserInfo() {
        // Refreshes the cached user details for the current account id. The result does not affect
        // this screen.
        val currentUserId = Constants.getCurrentUserId()
        
        EasyHttp.post(this)
            .api(UserBaseDetailApi().setUserAccountId(currentUserId))
            .request(object : OnHttpListener<HttpData<UserBaseDetailApi.Bean>> {
                override fun onSucceed(result: HttpData<UserBaseDetailApi.Bean>?) {
                    // Details are saved only when the response reports success; failures are
                    // ignored.
                    if (result != null && result.isRequestSucceed) {
                        val userData = result.getData()
                        Constants.saveUserInfo(result.getData())
                    }
                }

                override fun onFail(e: Exception?) {
                    // 失败不做处理
                }
            })
    }
    
    /**
     * Clearing every pending callback here also drops any queued navigation, so back closes the
     * page without opening the result list.
     */
    override fun onBackPressed() {
        // 停止动画并关闭页面
        stopAutoAnimation()
        handler.removeCallbacksAndMessages(null)
        finish()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        stopAutoAnimation()
        // 移除尚未执行的延迟跳转，避免页面关闭后再次打开结果列表
        handler.removeCallbacksAndMessages(null)
    }
}
