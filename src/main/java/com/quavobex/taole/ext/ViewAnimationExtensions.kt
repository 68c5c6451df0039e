/*
 * Runs a looping "breathing" scale animation on ImageViews and a one-shot press animation. Each
 * view's running breathing AnimatorSet is kept in scaleAnimators. startScaleAnimation cancels any
 * earlier set for that view before building a new one, and stopScaleAnimation cancels it and
 * restores scale 1. Both start functions skip views that isViewVisible reports as hidden. The
 * breathing start also re-posts itself until the view has a non-zero size.
 */
package com.quavobex.taole.ext

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.util.Log
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import java.util.WeakHashMap

/**
 * Keys are held weakly, so this map alone does not keep a view reachable. The entry is how start
 * and stop find a view's running set.
 */
private val scaleAnimators = WeakHashMap<View, AnimatorSet>()

/**
 * View Animation Extensions
 *
 * 该文件包含与 View 动画相关的扩展函数。
 * 主要用于封装和管理不同类型的视图动画效果。
 *
 */
fun ImageView.startScaleAnimation() {
    Log.d("ViewAnimationExtensions", "开始执行流畅缩放动画")

    if (!this.isViewVisible()) {
        Log.d("ViewAnimationExtensions", "视图不可见，跳过动画执行")
        return
    }

    if (this.width == 0 || this.height == 0) {
        Log.d("ViewAnimationExtensions", "视图尚未测量完成，延迟执行动画")
        // Retries on a later turn of the view's message queue, where the visibility and size
        // checks run again before anything starts.
        this.post { this.startScaleAnimation() }
        return
    }

    // 停止之前的动画
    this.clearAnimation()
    // The old set is cancelled before the scale reset so it cannot overwrite the values set next.
    scaleAnimators.remove(this)?.cancel()

    // 重置状态
    this.scaleX = 1.0f
    this.scaleY = 1.0f

    // 创建流畅的呼吸效果动画
    createSmoothBreathingAnimation()
}

private fun ImageView.createSmoothBreathingAnimation() {
    // 创建X轴缩放动画
    val scaleXAnimator = ObjectAnimator.ofFloat(this, "scaleX", 1.0f, 1.15f, 1.0f).apply {
        // One cycle is 1.0→1.15→1.0 over 2000 ms. Since the cycle ends where it starts, RESTART
        // repeats without a visible jump.
        duration = 2000 // 2秒的完整呼吸周期
        interpolator = AccelerateDecelerateInterpolator() // 平滑的缓动
        repeatCount = ObjectAnimator.INFINITE
        repeatMode = ObjectAnimator.RESTART
    }

    // 创建Y轴缩放动画
    val scaleYAnimator = ObjectAnimator.ofFloat(this, "scaleY", 1.0f, 1.15f, 1.0f).apply {
        duration = 2000 // 保持相同的持续时间
        interpolator = AccelerateDecelerateInterpolator() // 保持相同的缓动
        repeatCount = ObjectAnimator.INFINITE
        repeatMode = ObjectAnimator.RESTART
    }

    // 同时播放X和Y轴动画，实现比例缩放
    val animatorSet = AnimatorSet().apply {
        // The random start delay is between 0 and 500 ms per call.
        playTogether(scaleXAnimator, scaleYAnimator)
        // 添加随机延迟，让不同实例的动画更自然
        startDelay = (Math.random() * 500).toLong()
    }

    // 添加动画监听器，记录动画状态
    animatorSet.addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
            Log.d("ViewAnimationExtensions", "流畅缩放动画开始")
        }

        override fun onAnimationEnd(animation: Animator) {
            Log.d("ViewAnimationExtensions", "流畅缩放动画结束")
        }

        override fun onAnimationCancel(animation: Animator) {
            Log.d("ViewAnimationExtensions", "流畅缩放动画取消")
        }

        override fun onAnimationRepeat(animation: Animator) {
            Log.d("ViewAnimationExtensions", "缩放动画重复")
        }
    })

    // 开始动画
    scaleAnimators[this] = animatorSet
    // The set is stored before starting, so stopScaleAnimation can cancel it even during the start
    // delay. Because the repeats are infinite, only a cancel ends it.
    animatorSet.start()
    Log.d("ViewAnimationExtensions", "流畅缩放动画已启动")
}

/**
 * 停止缩放动画
 */
fun ImageView.stopScaleAnimation() {
    // When nothing is stored for this view, remove returns null and only the scale reset and log
    // run.
    this.clearAnimation()
    scaleAnimators.remove(this)?.cancel()
    this.scaleX = 1.0f
    this.scaleY = 1.0f
    Log.d("ViewAnimationExtensions", "缩放动画已停止")
}

/**
 * 点击缩放动画：先缩小再恢复原比例
 */
fun ImageView.startClickScaleAnimation(scale: Float = 0.9f, duration: Long = 100) {
    // 检查视图是否可见
    if (!this.isViewVisible()) {
        Log.d("ViewAnimationExtensions", "视图不可见，跳过点击动画执行")
        return
    }

    // With the defaults, the view shrinks to 90% over 100 ms, then the end action restores 100%
    // over another 100 ms. The end action does not run if the first animation is cancelled.
    this.animate()
        .scaleX(scale)
        .scaleY(scale)
        .setDuration(duration)
        .withEndAction {
            // 恢复原比例
            this.animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(duration)
                .start()
        }
        .start()
}

/**
 * 检查视图是否可见（包括自身和所有父视图的可见性）
 */
private fun View.isViewVisible(): Boolean {
    // 检查视图自身可见性
    if (this.visibility != View.VISIBLE) {
        return false
    }

    // 检查视图透明度
    if (this.alpha <= 0f) {
        return false
    }

    // 检查所有父视图的可见性
    var parent = this.parent
    // Walks up while the parent is a View; the loop stops at a non-View parent or at null. Any
    // ancestor that is not VISIBLE, or has alpha 0 or below, makes the whole view count as hidden.
    while (parent is View) {
        if (parent.visibility != View.VISIBLE || parent.alpha <= 0f) {
            return false
        }
        parent = parent.parent
    }

    return true
}
