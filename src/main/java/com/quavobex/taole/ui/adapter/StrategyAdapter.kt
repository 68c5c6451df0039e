/*
 * Binds a list of StrategyItem entries into card views and reports taps through an optional
 * listener. Each onBindView call does the same steps in order: sold-out overlay or progress area,
 * new-box badge, optional fixed card width, rounded image, title and price text, click handler,
 * recommendation badge, hot badge, then progress bar width. The recommendation badge gets a
 * looping scale animation whose Animator is kept in the badge's view tag, so a later bind can
 * cancel it. The progress bar width and the animation start are both posted, so they run after the
 * views have a measured size.
 */
package com.quavobex.taole.ui.adapter

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.hjq.shape.layout.ShapeLinearLayout
import com.hjq.shape.view.ShapeImageView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.utils.TextFormatUtils
import kotlin.math.max

class StrategyAdapter(context: Context) : AppAdapter<StrategyItem>(context) {

    /**
     * Read when the card is tapped, not when it is bound, so a listener set after binding still
     * receives clicks; while null, taps do nothing.
     */
    private var onItemClickListener: ((StrategyItem, Int) -> Unit)? = null
    /**
     * Only a value above 0 is applied to itemView in onBindView; at 0 the layout's own width is
     * kept.
     */
    private var cardWidth: Int = 0 // 存储卡片宽度

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        Log.d("StrategyAdapter", "创建ViewHolder")
        return ViewHolder()
    }

    override fun getItemCount(): Int {
        val count = super.getItemCount()
        Log.d("StrategyAdapter", "获取项目数量：$count")
        return count
    }

    /**
     * Replaces any earlier listener; only one is held at a time.
     */
    fun setOnItemClickListener(listener: (StrategyItem, Int) -> Unit) {
        onItemClickListener = listener
    }

    // 流畅缩放动画
    private fun startScaleAnimation(view: ImageView) {
        Log.d("ProductAdapter", "开始执行流畅缩放动画")
        // Skips views hidden before this posted call ran, for example a badge that a rebind hid in
        // the else branch of setBlindBoxHotTag.
        if (view.visibility != View.VISIBLE) return
        
        // 检查视图是否已经准备好
        if (view.width == 0 || view.height == 0) {
            Log.d("ProductAdapter", "视图尚未测量完成，延迟执行动画")
            // Reposts itself to the message queue and keeps retrying each loop until the view has
            // a non-zero measured size.
            view.post { startScaleAnimation(view) }
            return
        }
        
        // Resetting scale makes the new cycle start from 1 rather than from wherever a cancelled
        // animation left the view.
        view.clearAnimation()
        view.scaleX = 1f
        view.scaleY = 1f

        createSmoothBreathingAnimation(view)
    }

    /**
     * Builds two 2000 ms animators that take scaleX and scaleY from 1 to 1.15 and back to 1, a 15%
     * swell per cycle, repeated without end. RESTART causes no jump because each cycle ends on its
     * start value. The pair plays together after a random delay of 0 to 500 ms. The listener only
     * logs.
     */
    private fun createSmoothBreathingAnimation(view: ImageView) {
        // 无限循环的呼吸式缩放动画
        val scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.15f, 1f).apply {
            duration = 2000L
            interpolator = AccelerateDecelerateInterpolator()
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.RESTART
        }

        val scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.15f, 1f).apply {
            duration = 2000L
            interpolator = AccelerateDecelerateInterpolator()
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.RESTART
        }

        val animatorSet = AnimatorSet().apply {
            playTogether(scaleXAnimator, scaleYAnimator)
            // 添加随机延迟，避免所有动画同时开始
            startDelay = (Math.random() * 500).toLong()
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    Log.d("ProductAdapter", "流畅缩放动画开始")
                }
                override fun onAnimationEnd(animation: Animator) {
                    Log.d("ProductAdapter", "流畅缩放动画结束")
                }
                override fun onAnimationCancel(animation: Animator) {
                    Log.d("ProductAdapter", "流畅缩放动画取消")
                }
                override fun onAnimationRepeat(animation: Animator) {
                    Log.d("ProductAdapter", "缩放动画重复")
                }
            })
        }

        (view.tag as? Animator)?.cancel()
        // Keeping the set in the tag lets the next call, or the hide branch, cancel it first, so a
        // recycled badge never runs two infinite loops at once.
        view.tag = animatorSet
        animatorSet.start()
        Log.d("ProductAdapter", "流畅缩放动画已启动")
    }

    /**
     * Inflates strategy_item. Each view is looked up lazily on first use and may be null; steps
     * that use ?. are skipped when an id is missing.
     */
    inner class ViewHolder : AppViewHolder(R.layout.strategy_item) {

        private val ivStrategyImage: ImageView? by lazy { findViewById(R.id.iv_strategy_image) }
        private val tvStrategyTitle: TextView? by lazy { findViewById(R.id.tv_strategy_title) }
        private val tvStrategyPrice: TextView? by lazy { findViewById(R.id.tv_strategy_price) }
        private val ivBlindBoxNew: ImageView? by lazy { findViewById(R.id.iv_blind_box_new) }
        private val llStrategySoldOut: ShapeLinearLayout? by lazy { findViewById(R.id.ll_strategy_sold_out) }

        private val productTagHot: ImageView? by lazy { findViewById(R.id.tv_product_tag_hot) }
        private val productHotTagView: ShapeImageView? by lazy { findViewById(R.id.tv_hot_tag) }

        // 进度条相关视图
        private val flBoxProgressInfo: FrameLayout? by lazy { findViewById(R.id.fl_box_progress_info) }
        private val llProgressContainer: FrameLayout? by lazy { findViewById(R.id.ll_progress_container) }
        private val progressForeground: View? by lazy { findViewById(R.id.progress_foreground) }
        private val tvProgressInfo: TextView? by lazy { findViewById(R.id.tv_progress_info) }

        override fun onBindView(position: Int) {
            Log.d("StrategyAdapter", "绑定数据 - 位置：$position")
            val item = getItem(position)
            Log.d("StrategyAdapter", "绑定项目：${item.title}, ${item.subtitle}")

            // 设置售罄覆盖层
            if (item.state == 2 || item.remainingPercentage == 0) {
                // 售罄状态 显示售罄覆盖层
                llStrategySoldOut?.visibility = View.VISIBLE
                // 隐藏进度条
                flBoxProgressInfo?.visibility = View.GONE
            } else {
                // 正常状态 显示进度条 隐藏售罄覆盖层
                llStrategySoldOut?.visibility = View.GONE
                // Item state 2 or a remaining share of 0 counts as sold out. Both branches set
                // both views because a recycled holder keeps the visibility left by its previous
                // item.
                flBoxProgressInfo?.visibility = View.VISIBLE
            }

            // 显示/隐藏新箱标签
            val tags = item.tags
            // Matches by substring, so any tag containing 新箱 shows the badge; an empty tag list
            // hides it.
            if (tags.any { it.contains("新箱") }) {
                ivBlindBoxNew?.visibility = View.VISIBLE
                Log.d("StrategyAdapter", "显示新箱标签 - 商品：${item.title}")
            } else {
                ivBlindBoxNew?.visibility = View.GONE
                Log.d("StrategyAdapter", "隐藏新箱标签 - 商品：${item.title}")
            }

            // 设置卡片宽度
            if (cardWidth > 0) {
                // Uses new MarginLayoutParams when the view has none yet. Only the width is
                // changed; the height is left as it was.
                val layoutParams = itemView.layoutParams ?: ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                layoutParams.width = cardWidth
                itemView.layoutParams = layoutParams
                Log.d("StrategyAdapter", "设置卡片宽度: $cardWidth")
            }

            // 设置图片
            if (item.imageUrl.isNotEmpty()) {
                Log.d("StrategyAdapter", "加载网络图片: ${item.imageUrl}")
                // Loads the image with 8dp rounded corners. The !! throws if iv_strategy_image is
                // absent from the layout.
                GlideApp.with(context)
                    .load(item.imageUrl)
                    .transform(
                        MultiTransformation(
                            RoundedCorners(context.resources.getDimension(com.hjq.base.R.dimen.dp_8).toInt())
                        )
                    )
                    .into(ivStrategyImage!!)
            } else {
                // Clearing cancels any pending load, so a recycled card cannot later show the
                // previous item's image.
                ivStrategyImage?.let {
                    GlideApp.with(context).clear(it)
                    it.setImageDrawable(null)
                }
            }

            // 设置文本
            tvStrategyTitle?.text = item.title
            tvStrategyPrice?.text =
                TextFormatUtils.formatSimplePrice(item.subtitle.toDouble(), "/抽")

            // 设置点击事件
            itemView.setOnClickListener {
                // The position is captured at bind time, so it is the position this card was bound
                // at.
                onItemClickListener?.invoke(item, position)
            }

            // At most one recommendation badge is shown. Priority follows the order of the when
            // branches.
            setBlindBoxHotTag(item)

            // 剩余库存不超过50%时显示热门标签
            if (item.remainingPercentage <=50) {
                // The hot badge shows at 50 or below, including 0, so a sold-out card shows both
                // the hot badge and the overlay.
                productHotTagView?.visibility = View.VISIBLE
            }else{
                productHotTagView?.visibility = View.GONE
            }

            // 设置进度条
            updateProgress(item.remainingPercentage)
        }

        /**
         * 设置热点标签显示状态
         * 按商品标签显示对应的热门标签，最多显示一个
         */
        private fun setBlindBoxHotTag(item: StrategyItem) {
            // 获取商品标签列表
            val itemTags = item.tags
            Log.d("ProductAdapter", "setBlindBoxHotTag: 商品ID=${item.id}, 标签列表=$itemTags")

            // Tags must equal these strings exactly, unlike the substring test for 新箱. The first
            // match wins, so an item carrying all three gets the first image only.
            when {
                // 显示今日桃乐赏推荐标签
                itemTags.contains("今日桃乐赏推荐") -> {
                    productTagHot?.let { iv ->
                        Log.d("ProductAdapter", "显示今日桃乐赏推荐标签")
                        iv.setImageResource(R.drawable.today_blind_box_products_tag1_ic)
                        iv.visibility = View.VISIBLE
                        iv.post {
                            startScaleAnimation(iv)
                        }
                    }
                }
                // 显示今日一番赏推荐标签
                itemTags.contains("今日一番赏推荐") -> {
                    productTagHot?.let { iv ->
                        Log.d("ProductAdapter", "显示今日一番赏推荐标签")
                        iv.setImageResource(R.drawable.today_blind_box_products_tag2_ic)
                        iv.visibility = View.VISIBLE
                        iv.post {
                            startScaleAnimation(iv)
                        }
                    }
                }
                // 显示今日福赏推荐标签
                itemTags.contains("今日福赏推荐") -> {
                    productTagHot?.let { iv ->
                        Log.d("ProductAdapter", "显示今日福赏推荐标签")
                        iv.setImageResource(R.drawable.today_blind_box_products_tag3_ic)
                        iv.visibility = View.VISIBLE
                        iv.post {
                            startScaleAnimation(iv)
                        }
                    }
                }
                else -> {
                    Log.d("ProductAdapter", "隐藏热门标签")
                    // Hides the badge and cancels the animator kept in its tag, so a recycled card
                    // stops pulsing.
                    productTagHot?.visibility = View.GONE
                    (productTagHot?.tag as? Animator)?.cancel()
                }
            }
        }

        /**
         * 更新进度条指示剩余库存份额
         */
        private fun updateProgress(progress: Int) {
            Log.d("ddddd攻略", "更新进度条: $progress%")
            // Clamps the input, so 130 shows 100% and -5 shows 0%.
            val percent = progress.coerceIn(0, 100)
            // 更新进度文字：余量：{percent}%
            tvProgressInfo?.text = "余量：$percent%"

            // Without these views only the text is updated.
            val fg = progressForeground ?: return
            val container = llProgressContainer ?: return

            // Posted so the container has been laid out and reports its real width.
            container.post {
                val containerWidth = container.width
                // Unlike startScaleAnimation, this does not retry: the width stays as it was until
                // the next bind.
                if (containerWidth <= 0) {
                    Log.d("ddddd攻略", "容器宽度为0，跳过进度条更新")
                    return@post
                }

                // 计算容器的内边距
                val containerPaddingStart = container.paddingStart
                val containerPaddingEnd = container.paddingEnd
                val containerPaddingTotal = containerPaddingStart + containerPaddingEnd

                // 计算前景View的margin
                val foregroundLayoutParams = fg.layoutParams
                // Margins count only when the foreground uses MarginLayoutParams; otherwise they
                // are taken as 0.
                val marginLeft =
                    if (foregroundLayoutParams is ViewGroup.MarginLayoutParams) foregroundLayoutParams.leftMargin else 0
                val marginRight =
                    if (foregroundLayoutParams is ViewGroup.MarginLayoutParams) foregroundLayoutParams.rightMargin else 0
                val marginTotal = marginLeft + marginRight

                // 计算实际可用宽度 = 容器总宽度 - 容器padding - 前景View的margin
                val availableWidth = max(0, containerWidth - containerPaddingTotal - marginTotal)

                // 根据进度百分比计算前景View的宽度
                val targetWidthPx = when {
                    // Worked example: a 300px container with 10px padding on each side and 2px
                    // margins gives 276px available. At 100% the bar fills all 276px. At 40%,
                    // 110.4 truncates to 110px.
                    percent >= 100 -> availableWidth
                    else -> {
                        val calculatedWidth = (availableWidth * percent / 100f).toInt()
                        // 95%及以上时宽度减少2px
                        val adjustedWidth = if (percent >= 95) calculatedWidth - 2 else calculatedWidth
                        adjustedWidth.coerceIn(0, availableWidth)
                    }
                }

                // 更新前景View的宽度
                val lp = fg.layoutParams
                // Writing the params back makes the foreground lay out again at the new width.
                lp.width = targetWidthPx
                fg.layoutParams = lp

                Log.d(
                    "ddddd攻略",
                    "进度条宽度更新: ${targetWidthPx}px / ${availableWidth}px(可用宽度), 容器宽度: ${containerWidth}px, padding: ${containerPaddingTotal}px, margin: ${marginTotal}px, 显示进度: $percent%"
                )
            }
        }
    }
}
