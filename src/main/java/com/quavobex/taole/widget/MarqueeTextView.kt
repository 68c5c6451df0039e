/*
 * Shows single-line text that scrolls as a marquee only when its measured width is larger than the
 * room inside the padding, and otherwise cuts it off with an ending ellipsis. A width check runs
 * after text changes (100 ms later on a main-thread handler), after size changes (posted) and on
 * window attach. The selected flag plus the isFocused override keeps the marquee running without
 * real focus. setMarqueeEnabled gates the check, and detaching clears pending posts and stops
 * scrolling.
 */
package com.quavobex.taole.widget

import android.content.Context
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView

/**
 * 滚动文本View
 * 自动检测文本长度，只有超过显示范围才滚动
 */
class MarqueeTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val handler = Handler(Looper.getMainLooper())
    private var lastText: CharSequence? = null
    private var isMarqueeEnabled = true

    init {
        // 设置滚动模式
        setFocusable(true)
        setFocusableInTouchMode(true)
        
        // 默认启用滚动
        setSelected(true)
        setSingleLine(true)
        setEllipsize(TextUtils.TruncateAt.MARQUEE)
        // A limit of -1 repeats the marquee with no end.
        setMarqueeRepeatLimit(-1) // 无限循环
        setHorizontallyScrolling(true) // 启用水平滚动
        
        // 启用硬件加速
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        
        // 设置文本抗锯齿
        paintFlags = paintFlags or Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG
    }

    /**
     * Returning false for ACTION_DOWN means this view receives no later events of that gesture, so
     * parents handle all touches.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // 不处理任何触摸事件，让事件向上传递给父View
        // 不调用super，直接返回false
        // 这样marquee滚动仍然可以运行，因为它不依赖于触摸事件
        return false
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        // 检查文本是否真的发生了变化
        if (text == lastText) {
            return
        }
        
        lastText = text
        
        if (text.isNullOrEmpty()) {
            stopMarqueeScroll()
            super.setText(text, type)
            return
        }

        super.setText(text, type)
        
        // 延迟检测，确保布局完成
        // The field is still unset while the base constructor applies XML text; onSizeChanged checks later.
        handler?.removeCallbacksAndMessages(null)
        // Removing earlier callbacks first means several quick text changes give one width check,
        // 100 ms after the last.
        handler?.postDelayed({
            startMarqueeIfNeeded()
        }, 100)
    }

    private fun startMarqueeIfNeeded() {
        if (!isMarqueeEnabled) return
        
        val text = text
        if (text.isNullOrEmpty()) return

        // 检测文本宽度是否超过控件宽度
        val textPaint = paint
        val textWidth = textPaint.measureText(text.toString())
        // Example: width 300 with 16 px padding each side gives 268, so a 400 px text scrolls.
        val availableWidth = width - paddingLeft - paddingRight

        // Before layout the width is 0, so scrolling stays off until onSizeChanged rechecks.
        if (textWidth > availableWidth && availableWidth > 0) {
            // 文本超过显示范围，启用滚动
            isSelected = true
            ellipsize = TextUtils.TruncateAt.MARQUEE
        } else {
            // 文本未超过显示范围，停止滚动
            stopMarqueeScroll()
        }
    }

    private fun stopMarqueeScroll() {
        // Clearing selection also makes isFocused return false, which halts the marquee.
        isSelected = false
        ellipsize = TextUtils.TruncateAt.END
    }

    // 公开方法：允许外部控制滚动
    fun setMarqueeEnabled(enabled: Boolean) {
        isMarqueeEnabled = enabled
        if (!enabled) {
            stopMarqueeScroll()
        } else {
            // 重新检测是否需要启用滚动
            startMarqueeIfNeeded()
        }
    }

    // 当视图大小改变时重新检测
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        handler.post {
            startMarqueeIfNeeded()
        }
    }

    // 当视图附加到窗口时检测是否需要滚动
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startMarqueeIfNeeded()
    }

    // 当视图从窗口分离时移除待执行任务并停止滚动
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Prevents a delayed check from restarting scrolling after detach.
        handler.removeCallbacksAndMessages(null)
        stopMarqueeScroll()
    }

    // 保持焦点状态，确保marquee能够正常工作
    override fun isFocused(): Boolean {
        // 启用滚动且处于选中状态时返回true，让marquee能够正常滚动
        return isMarqueeEnabled && isSelected
    }
}
