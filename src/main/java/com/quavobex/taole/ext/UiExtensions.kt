/*
 * Provides TextView stroke helpers, an arrow rotation helper and a debounced click listener. The
 * stroke helpers only act when the view is a ShapeTextView; any other TextView is left untouched
 * without error. Each stroke helper sets its colour and a 4dp stroke width, then applies them with
 * intoTextColor.
 */
package com.quavobex.taole.ext

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R

/**
 * 重新应用文本描边效果
 * 适用于 ShapeTextView
 * 设置文本描边效果
 */
fun TextView.applyTextStrokeBlackEffect() {
    // The dimension is converted with toInt(), so a fractional pixel size is truncated.
    if (this is ShapeTextView) {
        this.textColorBuilder
            .setTextStrokeColor(ContextCompat.getColor(context, R.color.black))
            .setTextStrokeSize(context.resources.getDimension(R.dimen.dp_4).toInt())
            .intoTextColor()
        Log.d("ddddd", "重新应用文本描边效果: 黑色描边")
    }
}

/** The same, called with the view as its argument. */
@JvmName("applyTextStrokeBlackEffectTo")
fun applyTextStrokeBlackEffect(textView: TextView) = textView.applyTextStrokeBlackEffect()

/**
 * 重新应用文本描边效果
 * 适用于 ShapeTextView
 * 设置文本描边效果
 */
fun TextView.applyTextStrokeYellowEffect() {
    if (this is ShapeTextView) {
        this.textColorBuilder
            .setTextStrokeColor(ContextCompat.getColor(context, R.color.common_color_FFA820))
            .setTextStrokeSize(context.resources.getDimension(R.dimen.dp_4).toInt())
            .intoTextColor()
        Log.d("ddddd", "重新应用文本描边效果: 黄色描边")
    }
}

/**
 * Unlike the two overloads above, this one also sets the text colour. Both arguments are colour
 * values passed straight to the builder, not resource ids.
 */
fun TextView.applyTextStrokeYellowEffect(textColor: Int, strokeColor: Int) {
    if (this is ShapeTextView) {
        this.textColorBuilder
            .setTextColor(textColor)
            .setTextStrokeColor(strokeColor)
            .setTextStrokeSize(context.resources.getDimension(R.dimen.dp_4).toInt())
            .intoTextColor()
        Log.d("ddddd", "重新应用文本描边效果")
    }
}

/**
 * 通用的箭头图标旋转扩展函数
 * 可以被多个显示员额的地方共用
 *
 * @param isRotated 是否旋转180度
 * @param durationMs 旋转动画持续时间（毫秒）
 */
fun ImageView.rotateArrow(
    isRotated: Boolean,
    durationMs: Long = 200
) {
    // The target is an absolute angle, so calling twice with the same flag leaves the arrow where
    // it is rather than turning it further.
    val targetRotation = if (isRotated) 180f else 0f

    // 使用属性动画进行旋转
    this.animate()
        .rotation(targetRotation)
        .setDuration(durationMs)
        .start()

    Log.d("ddddd", "箭头图标旋转: ${if (isRotated) "180度" else "恢复"}")
}

/**
 * 防重复点击扩展函数
 * 通过记录上次点击时间实现
 *
 * @param interval 点击间隔时间（毫秒），默认1000ms
 * @param action 实际执行的操作
 */
fun View.setOnSingleClickListener(
    interval: Long = 1000,
    action: (View) -> kotlin.Unit
) {
    // Each call captures its own counter in the lambda below. Starting at 0 means the first click
    // always passes.
    var lastClickTime = 0L
    this.setOnClickListener { view ->
        val currentTime = System.currentTimeMillis()
        // Strictly greater: with interval 1000, a click exactly 1000 ms after the last accepted
        // one is dropped. Blocked clicks do not update lastClickTime, so clicks at t, t+600 and
        // t+1100 run at t and t+1100.
        if (currentTime - lastClickTime > interval) {
            lastClickTime = currentTime
            action(view)
        } else {
            Log.d("SingleClick", "防重复点击拦截，间隔: ${currentTime - lastClickTime}ms")
        }
    }
}
