/*
 * Shows the results of a blind-box draw one item at a time over a looping background GIF, then
 * reports back through a listener. A Builder inflates the layout, loads the GIF and posts the
 * start of the sequence to the main handler, so result data must be set in the same main-thread
 * pass that builds the dialog. With several items, a repeating runnable advances the index every
 * two seconds. Each switch re-renders the item card, replays a scale-in animation and reloads the
 * GIF. A single `isFinished` flag makes sure that at most one of the next and close callbacks
 * fires.
 */
package com.quavobex.taole.ui.dialog.blindbox.ppt

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.hjq.shape.layout.ShapeLinearLayout
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.bean.BlindBoxResultBean
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.utils.TextFormatUtils

class PPTBlindBoxResultDialog {
    /**
     * Callbacks receive `getDialog()`, which can be null, so implementations must handle a null
     * dialog; the host decides what happens after the open-all and next-round events.
     */
    interface OnListener {
        /** 一键开启点击 */
        fun onOpenAllClick(dialog: BaseDialog?)

        /** 下一发点击 */
        fun onNextClick(dialog: BaseDialog?)

        /**
         * Called about 500 ms after the sequence finishes and just before the dialog dismisses
         * itself.
         */
        fun onClose(dialog: BaseDialog?)

    }

    /**
     * Builds the dialog; call setResultData before the main looper runs the start step posted from
     * init, otherwise an empty list makes the dialog dismiss itself.
     */
    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        private var listener: OnListener? = null
        /**
         * Views are looked up lazily and may be null when the layout lacks an id; every use goes
         * through a safe call, so a missing view is skipped silently.
         */
        private val ivCloseBack: ImageView? by lazy { findViewById(R.id.iv_close_back) }
        private val tvCloseAnimation: ShapeTextView? by lazy { findViewById(R.id.tv_close_animation) }
        private val ivBackground: ImageView? by lazy { findViewById(R.id.iv_background) }
        
        // 展示物品信息的控件
        private val llBlindBoxResultBg: LinearLayout? by lazy { findViewById(R.id.ll_blind_box_result_bg) }
        private val imgBoxImgPath: ImageView? by lazy { findViewById(R.id.img_box_img_path) }
        private val tvBoxName: TextView? by lazy { findViewById(R.id.tv_box_name) }
        private val tvDrawnRarity: TextView? by lazy { findViewById(R.id.tv_drawn_rarity) }
        private val llDrawnMark: ShapeLinearLayout? by lazy { findViewById(R.id.ll_drawn_mark) }
        private val tvBoxHaveCount: ShapeTextView? by lazy { findViewById(R.id.tv_box_have_count) }
        private val tvNextBox: ShapeTextView? by lazy { findViewById(R.id.tv_next_box) }
        private val tvOpenBox: ShapeTextView? by lazy { findViewById(R.id.tv_open_box) }

        // 数据管理
        private var blindBoxId: String = "" // 盲盒ID
        /**
         * Holds the caller's list instance, not a copy; the index, the remaining count and the
         * last-item checks all read its size.
         */
        private var resultList: ArrayList<BlindBoxResultBean> = arrayListOf()
        /**
         * Index of the item on screen; it only moves forward, from 0 up to size - 1, either from
         * the auto runnable or from the next button.
         */
        private var currentIndex = 0
        private var remainingCount = 0 // 剩余物品数量
        private var isFinished = false // 是否已完成，防止重复回调
        
        // Handler用于控制自动切换
        private val handler = Handler(Looper.getMainLooper())
        /**
         * Non-null only while automatic switching is scheduled; stopAutoAnimation clears it.
         */
        private var animationRunnable: Runnable? = null
        /**
         * Serves as the auto-advance interval, as the wait before closing after the last item, and
         * as the delay before the last GIF is cleared.
         */
        private val gifDuration = 2000L // GIF总时长2秒

        init {
            setContentView(R.layout.ppt_blind_box_result_dialog)
            setAnimStyle(AnimAction.ANIM_SCALE)
            setGravity(Gravity.CENTER)
            // Back and outside touches cannot close the dialog, so it ends only through the close
            // views, the timers or the listener.
            setCancelable(false)

            // 设置点击事件
            initClickListeners()

            // 加载背景GIF
            loadBackgroundGif()

            // 开始抽奖动画
            handler.post {
                // Posting lets chained setters such as setResultData run before the list is read;
                // running this directly in init would always see an empty list.
                startDrawAnimation()
            }
        }

        /**
         * Also sets the visibility of the counter and the next button, so one result hides both
         * and two or more show them.
         */
        fun setResultData(resultList: ArrayList<BlindBoxResultBean>, blindBoxId: String = ""): Builder {
            this.resultList = resultList
            this.blindBoxId = blindBoxId
            this.remainingCount = resultList.size
            Log.d("PPTBlindBoxResultDialog", "设置${resultList.size}个抽奖结果")
            
            // 如果只有一个商品，隐藏剩余次数显示
            if (resultList.size < 2) {
                tvBoxHaveCount?.visibility = View.GONE
                tvNextBox?.visibility = View.GONE
            } else {
                tvBoxHaveCount?.visibility = View.VISIBLE
                tvNextBox?.visibility = View.VISIBLE
            }
            return this
        }

        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            return this
        }

        private fun initClickListeners() {
            // 一键开启按钮
            tvOpenBox?.setOnClickListener {
                Log.d("PPTBlindBoxResultDialog", "点击一键开启按钮")
                // Not guarded by isFinished, so this callback can fire any number of times, even
                // after the sequence has ended.
                listener?.onOpenAllClick(getDialog())
            }

            // 下一发按钮
            tvNextBox?.setOnClickListener {
                Log.d("PPTBlindBoxResultDialog", "点击下一发按钮")
                // 手动切换到下一个商品
                showNextItem()
            }


            ivCloseBack?.setOnClickListener {
                Log.d("PPTBlindBoxResultDialog", "点击下一发按钮")
              // Both close views end the sequence early through the same guarded path, so repeated
              // taps lead to at most one onClose.
              finishAllAnimations()
            }

            tvCloseAnimation?.setOnClickListener {
                Log.d("PPTBlindBoxResultDialog", "点击下一发按钮")
                finishAllAnimations()
            }
        }

        // 开始抽奖动画
        private fun startDrawAnimation() {
            // An empty list ends the dialog at once, with no listener callback.
            if (resultList.isEmpty()) {
                Log.w("PPTBlindBoxResultDialog", "结果列表为空，关闭对话框")
                dismiss()
                return
            }

            // 只显示第一个商品
            currentIndex = 0
            // Always starts from the first item, even if the index was changed earlier.
            reloadGifAndShowItem()

            // 如果只有一个商品，等待GIF播放完成后调用onClose关闭界面
            if (resultList.size == 1) {
                // With one item there is no runnable, so only this delayed task closes the dialog
                // after one GIF cycle.
                handler.postDelayed({
                    if (!isFinished) {
                        finishAllAnimations()
                    }
                }, gifDuration)
            } else {
                // 如果有多个商品，启动自动播放
                startAutoAnimation()
            }
        }

        // 启动自动播放
        private fun startAutoAnimation() {
            // Each run shows the next item and then either schedules itself again or schedules the
            // close; for 3 items, it shows index 1 at 2 s and index 2 at 4 s, and finishes at 6 s.
            animationRunnable = object : Runnable {
                override fun run() {
                    // 切换到下一个商品
                    currentIndex++
                    Log.d("PPTBlindBoxResultDialog", "自动切换到第${currentIndex + 1}个商品")
                    reloadGifAndShowItem()
                    
                    // 检查是否已经是最后一个
                    if (currentIndex >= resultList.size - 1) {
                        // Once the last index is reached, the runnable is not posted again, so the
                        // index cannot run past the end of the list.
                        Log.d("PPTBlindBoxResultDialog", "已显示最后一个商品，等待GIF播放完成")
                        // 最后一个商品，等待GIF播放完成后关闭界面
                        handler.postDelayed({
                            if (!isFinished) {
                                finishAllAnimations()
                            }
                        }, gifDuration)
                    } else {
                        // 继续切换下一个商品
                        handler.postDelayed(this, gifDuration)
                    }
                }
            }
            // The first item is already on screen, so the first switch happens one interval later,
            // not at once.
            handler.postDelayed(animationRunnable!!, gifDuration)
        }

        // 显示当前商品
        private fun showCurrentItem() {
            // Guards against reading past the end of the list when the index is already beyond it.
            if (currentIndex >= resultList.size) return

            val currentItem = resultList[currentIndex]

            // 设置背景：普通（other）与Global（global）使用不同背景
            setBackgroundByPrizeLevel(currentItem.prize_name)

            // 加载商品图片
            loadProductImage(currentItem.productImage)

            // 设置商品名称
            tvBoxName?.text = currentItem.productName

            // 设置稀有度标签和标记
            val prizeLevel = currentItem.prize_name
            Log.d("PPTBlindBoxResultDialog", "设置奖项等级: $prizeLevel")
            
            // A null or empty prize name hides both the mark and the label; "last" is checked
            // before "global", so "global_last" shows Last赏, and any other value such as "a" is
            // shown uppercased as "A".
            if (prizeLevel != null && prizeLevel.isNotEmpty()) {
                // 显示标记和稀有度标签
                llDrawnMark?.visibility = View.VISIBLE
                tvDrawnRarity?.visibility = View.VISIBLE
                
                // 设置稀有度标签文字
                tvDrawnRarity?.text = when {
                    // 如果包含 "last"（不区分大小写），显示 "Last赏"
                    prizeLevel.lowercase().contains("last") -> TextFormatUtils.formatSimplePrize("Last赏")
                    // 如果包含 "global"（不区分大小写），显示 "全局赏"
                    prizeLevel.lowercase().contains("global") -> TextFormatUtils.formatSimplePrize("全局赏")
                    // 其他情况
                    else -> TextFormatUtils.formatSimplePrize(prizeLevel.uppercase())
                }
                
                // 设置ll_drawn_mark的背景
                llDrawnMark?.let { ll ->
                    when {
                        // 如果包含 "last"（不区分大小写），使用 global_last_bg_ic 背景
                        prizeLevel.lowercase().contains("last") -> {
                            // The "last" and "global" branches use the same drawable, so their
                            // order only matters for the label text.
                            ll.setBackgroundResource(R.drawable.prize_name_global_last_bg_ic)
                        }
                        // 如果包含 "global"（不区分大小写），使用 global_last_bg_ic 背景
                        prizeLevel.lowercase().contains("global") -> {
                            ll.setBackgroundResource(R.drawable.prize_name_global_last_bg_ic)
                        }
                        // 其他情况使用 other_bg_ic 背景
                        else -> {
                            ll.setBackgroundResource(R.drawable.prize_name_other_bg_ic)
                        }
                    }
                }
            } else {
                // 隐藏标记
                llDrawnMark?.visibility = View.GONE
                tvDrawnRarity?.visibility = View.GONE
            }

            // 更新剩余数量
            remainingCount = resultList.size - currentIndex - 1
            // Counts the items still to come after the current one: with 5 results at index 1 this
            // gives 5 - 1 - 1 = 3.
            tvBoxHaveCount?.text = "剩余${remainingCount}发"

            // 更新按钮文本和显示状态
            updateNextBoxButtonVisibility()

            // 开始缩放动画
            startScaleAnimation()

            Log.d("PPTBlindBoxResultDialog", "显示第${currentIndex + 1}个结果：${currentItem.productName}")
        }

        // 更新按钮显示状态
        private fun updateNextBoxButtonVisibility() {
            // 根据商品数量和当前位置设置按钮文本
            if (resultList.size > 1 && currentIndex == resultList.size - 1) {
                // 如果有多个商品且已到达最后一个，显示"查看全部"
                tvNextBox?.text = "查看全部"
            } else if (resultList.size > 1) {
                // 多个商品，显示"下一发"
                tvNextBox?.text = "下一发"
            }
        }

        // 开始缩放动画
        private fun startScaleAnimation() {
            // The card is reset to 30% scale and 80% opacity before each item, so the pop-in
            // replays even if the previous animation was still running.
            llBlindBoxResultBg?.let { view ->
                // 设置初始状态
                view.scaleX = 0.3f
                view.scaleY = 0.3f
                view.alpha = 0.8f

                // 创建缩放动画
                val scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", 0.3f, 1.0f)
                val scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", 0.3f, 1.0f)
                val alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 0.8f, 1.0f)

                // 组合动画
                val animatorSet = AnimatorSet()
                animatorSet.playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator)
                animatorSet.duration = 600
                // A tension of 1.2 makes the scale pass slightly beyond 1.0 and settle back within
                // the 600 ms run.
                animatorSet.interpolator = OvershootInterpolator(1.2f)

                animatorSet.start()
            }
        }

        // 根据奖项等级设置背景：普通为other，Global系列为global
        private fun setBackgroundByPrizeLevel(prizeLevel: String?) {
            val bgRes = when {
                // Matches "global" or "last" case-insensitively; a null name fails both checks and
                // falls through to the ordinary background.
                prizeLevel?.lowercase()?.contains("global") == true -> R.drawable.ppt_blind_box_content_item_global_bg_ic
                prizeLevel?.lowercase()?.contains("last") == true -> R.drawable.ppt_blind_box_content_item_global_bg_ic
                else -> R.drawable.ppt_blind_box_content_item_other_bg_ic
            }
            llBlindBoxResultBg?.setBackgroundResource(bgRes)
        }

        // 点击下一发回调
        private fun showNextItem() {
            // 首先检查是否已经完成，防止重复调用
            if (isFinished) {
                Log.d("PPTBlindBoxResultDialog", "已完成，忽略重复点击")
                return
            }

            // 停止自动切换
            stopAutoAnimation()

            // Any tap cancels the auto runnable, so after a manual advance the items only move on
            // by tapping, while delayed close tasks that were already posted still run.
            if (currentIndex < resultList.size - 1) {
                // 不是最后一个，切换到下一个
                currentIndex++
                reloadGifAndShowItem()
                Log.d("PPTBlindBoxResultDialog", "手动切换到第${currentIndex + 1}个商品")
            } else {
                // 已经是最后一个，触发回调让外部决定是否有下一发
                Log.d("PPTBlindBoxResultDialog", "已是最后一个商品，触发下一发回调")
                // 标记已完成，防止重复调用
                isFinished = true
                // Setting isFinished first blocks later taps and also blocks finishAllAnimations,
                // so onClose will not follow this callback; closing is left to the listener.
                listener?.onNextClick(getDialog())
            }
        }

        // 停止自动切换动画
        private fun stopAutoAnimation() {
            animationRunnable?.let {
                // Only the repeating runnable is removed; delayed close tasks and GIF-clearing
                // tasks posted as separate lambdas stay queued until dismiss clears the handler.
                handler.removeCallbacks(it)
                animationRunnable = null
            }
        }

        // 完成所有动画并回调onClose
        private fun finishAllAnimations() {
            // 防止重复调用
            if (isFinished) {
                Log.d("PPTBlindBoxResultDialog", "已完成，忽略重复调用")
                return
            }
            
            // 标记已完成
            isFinished = true
            
            // 停止动画
            stopAutoAnimation()

            // 延迟后关闭对话框并回调onClose
            handler.postDelayed({
                // The listener is called before dismiss, while the dialog returned by getDialog()
                // is still showing.
                listener?.onClose(getDialog())
                dismiss()
            }, 500)
        }

        // 加载背景GIF
        private fun loadBackgroundGif() {
            // This first load loops; it is replaced on every item switch by reloadGifAndShowItem,
            // including for the first item.
            ivBackground?.let { imageView ->
                GlideApp.with(getContext())
                    .asGif()
                    .load("file:///android_asset/ppt_box_result_bg.gif") // assets 文件夹中的GIF文件
                    .into(imageView)
            }
        }

        // 重新加载GIF并显示物品
        private fun reloadGifAndShowItem() {
            // 显示当前商品信息
            showCurrentItem()
            
            // 重新加载GIF
            ivBackground?.let { imageView ->
                // 检查是否是最后一个商品
                Log.d("PPTBlindBoxResultDialog", "当前商品索引: $currentIndex, 总数: ${resultList.size}")
                
                // Only the last item gets a listener; earlier items just restart the looping GIF.
                if (currentIndex == resultList.size - 1) {
                    Log.d("PPTBlindBoxResultDialog", "这是最后一个商品，开始播放GIF")
                    // 最后一个商品，播放一次GIF后停止
                    GlideApp.with(getContext())
                        .asGif()
                        .load("file:///android_asset/ppt_box_result_bg.gif")
                        .listener(object : RequestListener<GifDrawable> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<GifDrawable>,
                                isFirstResource: Boolean
                            ): Boolean {
                                Log.e("PPTBlindBoxResultDialog", "最后一个商品GIF加载失败")
                                // Returning false lets Glide handle the outcome itself, placing
                                // the drawable on success or its usual failure handling on error.
                                return false
                            }

                            override fun onResourceReady(
                                resource: GifDrawable,
                                model: Any,
                                target: Target<GifDrawable>?,
                                dataSource: DataSource,
                                isFirstResource: Boolean
                            ): Boolean {
                                Log.d("PPTBlindBoxResultDialog", "最后一个商品GIF加载成功，开始播放")
                                // 播放一次后停止
                                handler.postDelayed({
                                    Log.d("PPTBlindBoxResultDialog", "停止最后一个商品的GIF播放")
                                    // Clearing the drawable two seconds after it becomes ready
                                    // removes the background, so the final GIF appears to play
                                    // only once.
                                    imageView.setImageDrawable(null)
                                }, gifDuration)
                                return false
                            }
                        })
                        .into(imageView)
                } else {
                    Log.d("PPTBlindBoxResultDialog", "普通商品，循环播放GIF")
                    // 普通商品，循环播放GIF
                    GlideApp.with(getContext())
                        .asGif()
                        .load("file:///android_asset/ppt_box_result_bg.gif")
                        .into(imageView)
                }
            }
        }

        // 加载商品图片并设置圆角
        private fun loadProductImage(imageUrl: String?) {
            // 如果传入空字符串或null，不加载任何图片，保持XML中的默认图片
            if (imageUrl.isNullOrEmpty()) {
                // A null or empty URL loads nothing, so the view keeps whatever it showed before,
                // either the layout's default image or the previous item's image.
                return
            }
            
            // 只有当imageUrl不为空时才加载自定义图片
            imgBoxImgPath?.let { imageView ->
                GlideApp.with(getContext())
                    .load(imageUrl)
                    .transform(
                        MultiTransformation(
                            RoundedCorners(
                                getContext().resources.getDimension(com.hjq.base.R.dimen.dp_10).toInt()
                            )
                        )
                    )
                    .into(imageView)
            }
        }

        override fun dismiss() {
            // 清理Handler
            handler.removeCallbacksAndMessages(null)
            super.dismiss()
        }

    }

}
