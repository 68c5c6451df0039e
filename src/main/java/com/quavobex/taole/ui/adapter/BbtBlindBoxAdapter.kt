/*
 * Binds each StrategyItem into a blind-box card and adds an optional pulsing hot-tag badge. Every
 * ViewHolder inflates bbt_blindbox_item. Its onBindView sets, in order: the sold-out overlay, the
 * new-box badge, the optional fixed width, the image, the title, the price and the click callback,
 * then the hot tag. The adapter holds the click listener and cardWidth, which all holders share.
 * Each holder owns one AnimatorSet, which it cancels on every rebind before it may post a new
 * breathing animation.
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
import android.widget.ImageView
import android.widget.TextView
import com.hjq.shape.layout.ShapeLinearLayout
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.utils.TextFormatUtils

class BbtBlindBoxAdapter(context: Context) : AppAdapter<StrategyItem>(context) {
    // 点击事件回调
    private var onItemClickListener: ((StrategyItem, Int) -> Unit)? = null
    // 卡片宽度
    private var cardWidth: Int = 0

    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        Log.d("StrategyAdapter", "创建ViewHolder")
        // viewType is ignored, so every row uses the same blind-box layout.
        return ViewHolder()
    }
    
    override fun getItemCount(): Int {
        // The count comes entirely from the base adapter; this override only adds a log line.
        val count = super.getItemCount()
        Log.d("StrategyAdapter", "获取项目数量：$count")
        return count
    }


    
    /**
     * 设置点击事件监听器
     */
    fun setOnItemClickListener(listener: (StrategyItem, Int) -> Unit) {
        // Replaces any earlier listener; bound rows read the field at tap time, so the new
        // listener applies without rebinding.
        this.onItemClickListener = listener
    }
    
    /**
     * ViewHolder类
     */
    inner class ViewHolder : AppAdapter<StrategyItem>.AppViewHolder(R.layout.bbt_blindbox_item) {
        
        private val ivStrategyImage by lazy { findViewById<ImageView>(R.id.iv_strategy_image) }
        private val tvStrategyTitle by lazy { findViewById<TextView>(R.id.tv_strategy_title) }
        private val tvStrategyPrice by lazy { findViewById<TextView>(R.id.tv_strategy_price) }
        private val ivBlindBoxNew by lazy { findViewById<ImageView>(R.id.iv_blind_box_new) }
        private val llStrategySoldOut by lazy { findViewById<ShapeLinearLayout>(R.id.ll_strategy_sold_out) }
        /**
         * Declared nullable, so if the layout lacks this view every hot-tag branch skips showing
         * it.
         */
        private val productTagHot: ImageView? by lazy { findViewById(R.id.tv_product_tag_hot) }

        // 当前热门标签的呼吸动画
        private var hotTagAnimator: AnimatorSet? = null

        
        override fun onBindView(position: Int) {
            Log.d("StrategyAdapter", "绑定数据 - 位置：$position")
            val item = getItem(position)
            Log.d("StrategyAdapter", "绑定项目：${item.title}, ${item.subtitle}")
            
            // 设置是否售罄（state 为 2 时显示）
            if (item.state == 2) {
                // Only state 2 shows the overlay. Both branches set visibility because a recycled
                // view may still show the previous item's state.
                llStrategySoldOut?.visibility = View.VISIBLE
            } else {
                llStrategySoldOut?.visibility = View.GONE
            }

            // 设置新箱标签
            if (item.tags.any { it.contains("新箱") }) {
                ivBlindBoxNew?.visibility = View.VISIBLE
                Log.d("StrategyAdapter", "显示新箱标签 - 商品：${item.title}")
            } else {
                ivBlindBoxNew?.visibility = View.GONE
                Log.d("StrategyAdapter", "隐藏新箱标签 - 商品：${item.title}")
            }
            
            // 设置卡片宽度
            if (cardWidth > 0) {
                // If the view has no params yet, new wrap-content params are made; only the width
                // is then overridden.
                val layoutParams = itemView.layoutParams ?: ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                layoutParams.width = cardWidth
                itemView.layoutParams = layoutParams
                Log.d("StrategyAdapter", "设置卡片宽度: $cardWidth")
            }
            
            // 加载图片
            if (item.imageUrl.isNotEmpty()) {
                Log.d("StrategyAdapter", "加载网络图片: ${item.imageUrl}")
                GlideApp.with(context)
                    .load(item.imageUrl)
                    .into(ivStrategyImage!!)
            } else {
                ivStrategyImage?.let {
                    // Clearing cancels any pending Glide request on this reused view, so an older
                    // item's image cannot land after the blank is set.
                    GlideApp.with(context).clear(it)
                    it.setImageDrawable(null)
                }
            }
            
            // 设置文本
            tvStrategyTitle?.text = item.title
            tvStrategyPrice?.text = TextFormatUtils.formatSimplePrice(item.subtitle.toDouble(), "/抽")
            
            // 设置点击事件
            itemView.setOnClickListener {
                // The lambda captures the position from bind time, not the row's current adapter
                // position.
                onItemClickListener?.invoke(item, position)
            }

            setBlindBoxHotTag(item)
        }

        /**
         * 设置热门标签
         */
        private fun setBlindBoxHotTag(item: StrategyItem) {
            // 检查商品标签列表
            val tags = item.tags

            // Cancelling first ensures a reused holder never keeps pulsing the previous item's
            // badge, even when the new item has no hot tag.
            hotTagAnimator?.cancel()
            hotTagAnimator = null

            Log.d("ProductAdapter", "setBlindBoxHotTag: 商品ID=${item.id}, 标签列表=$tags")

            // Tags must match exactly and are checked in this order; an item tagged with both the
            // first and third label shows the first image.
            if (tags.contains("今日桃乐赏推荐")) {
                productTagHot?.let { tag ->
                    Log.d("ProductAdapter", "显示今日桃乐赏推荐标签")
                    tag.setImageResource(R.drawable.today_blind_box_products_tag1_ic)
                    tag.visibility = View.VISIBLE

                    // Posting defers the start until after the pending layout pass, when the view
                    // is more likely to have a size.
                    tag.post {
                        startScaleAnimation(tag)
                    }
                }
            } else if(tags.contains("今日一番赏推荐")) {
                productTagHot?.let { tag ->
                    Log.d("ProductAdapter", "显示今日一番赏推荐标签")
                    tag.setImageResource(R.drawable.today_blind_box_products_tag2_ic)
                    tag.visibility = View.VISIBLE

                    tag.post {
                        startScaleAnimation(tag)
                    }
                }
            } else if(tags.contains("今日福赏推荐")) {
                productTagHot?.let { tag ->
                    Log.d("ProductAdapter", "显示今日福赏推荐标签")
                    tag.setImageResource(R.drawable.today_blind_box_products_tag3_ic)
                    tag.visibility = View.VISIBLE
                    tag.post {
                        startScaleAnimation(tag)
                    }
                }
            } else {
                Log.d("ProductAdapter", "隐藏热门标签")
                productTagHot?.visibility = View.GONE
            }
        }

        /**
         * 开始缩放动画
         */
        private fun startScaleAnimation(tagView: ImageView) {
            Log.d("ProductAdapter", "开始执行流畅缩放动画")

            // Guards against the item being rebound to a hidden tag between the post and this run.
            if (tagView.visibility != View.VISIBLE) return

            // If the view is unmeasured, this re-posts itself until it has a size, with no retry
            // limit.
            if (tagView.width == 0 || tagView.height == 0) {
                Log.d("ProductAdapter", "视图尚未测量完成，延迟执行动画")
                tagView.post { startScaleAnimation(tagView) }
                return
            }

            // Resets the scale to 1 so the new loop starts from rest size, since a cancelled
            // animator leaves the view at whatever scale it had reached.
            tagView.clearAnimation()
            hotTagAnimator?.cancel()
            tagView.scaleX = 1f
            tagView.scaleY = 1f

            createSmoothBreathingAnimation(tagView)
        }

        /**
         * 创建流畅的呼吸动画
         */
        private fun createSmoothBreathingAnimation(tagView: ImageView) {
            // The keyframes 1.0 → 1.15 → 1.0 over 2000 ms reach 15% larger near 1000 ms. Start and
            // end are equal, so RESTART loops without a jump.
            val scaleXAnimator = ObjectAnimator.ofFloat(tagView, "scaleX", 1.0f, 1.15f, 1.0f).apply {
                duration = 2000
                interpolator = AccelerateDecelerateInterpolator()
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.RESTART
            }

            val scaleYAnimator = ObjectAnimator.ofFloat(tagView, "scaleY", 1.0f, 1.15f, 1.0f).apply {
                duration = 2000
                interpolator = AccelerateDecelerateInterpolator()
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.RESTART
            }

            hotTagAnimator = AnimatorSet().apply {
                playTogether(scaleXAnimator, scaleYAnimator)
                // A random delay of 0–499 ms keeps several visible badges from pulsing in step.
                startDelay = (Math.random() * 500).toLong()
                // The listener only logs lifecycle events; the loop's state is tracked through
                // hotTagAnimator.
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) { Log.d("ProductAdapter", "流畅缩放动画开始") }
                    override fun onAnimationEnd(animation: Animator) { Log.d("ProductAdapter", "流畅缩放动画结束") }
                    override fun onAnimationCancel(animation: Animator) { Log.d("ProductAdapter", "流畅缩放动画取消") }
                    override fun onAnimationRepeat(animation: Animator) { Log.d("ProductAdapter", "缩放动画重复") }
                })
                start()
            }

            Log.d("ProductAdapter", "流畅缩放动画已启动")
        }
    }

}
