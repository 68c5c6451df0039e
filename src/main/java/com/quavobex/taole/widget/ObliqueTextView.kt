/*
 * Draws its text slanted, using the R.font.oblique font when it loads and otherwise a negative
 * paint skew, and grows itself so the slant fits. onMeasure sets extraPadding from textSize, lets
 * the parent measure, then adds room for the skew, descenders and padding. The padding getters and
 * onDraw read the same extraPadding, so it stays zero until the first measure pass. setText asks
 * for a new layout so the size follows the text.
 */
package com.quavobex.taole.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import com.quavobex.taole.R
import kotlin.math.abs

class ObliqueTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "ObliqueTextView"
    }

    private var extraPadding: Int = 0
    private val textBounds = Rect()
    private var useRealItalic: Boolean = false

    init {
        includeFontPadding = true
        // 添加调试日志，确认初始化被调用
        Log.d(TAG, "初始化 ObliqueTextView")

        // 尝试加载真正的斜体字体
        try {
            // If loading the font throws, the catch below leaves useRealItalic false and the skew
            // fallback is used.
            val italicFont: Typeface? = ResourcesCompat.getFont(context, R.font.oblique)
            if (italicFont != null) {
                typeface = italicFont
                useRealItalic = true
                Log.d(TAG, "使用真实斜体字体")
            }
        } catch (e: Exception) {
            Log.d(TAG, "未找到斜体字体资源，使用模拟斜体")
            useRealItalic = false
        }

        // 仅在没有真实斜体字体时使用模拟斜体
        if (!useRealItalic) {
            // This runs only without the font, so on the real-font path textSkewX keeps its
            // default of 0 and onMeasure adds no oblique width.
            paint.textSkewX = -0.2f
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 计算基于文本大小的动态padding
        extraPadding = (textSize * 0.25f).toInt()

        // 先调用父类的测量方法
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Empty text skips all the extra room and keeps the parent's measured size.
        val text = text?.toString() ?: ""
        if (text.isNotEmpty()) {
            // 获取文本边界
            paint.getTextBounds(text, 0, text.length, textBounds)

            // 基础尺寸计算
            val obliqueWidth = (textBounds.height() * abs(paint.textSkewX) * 1.5f).toInt()
            // Example: textSize 40 gives extraPadding 10 and baseLineOffset 12; bounds 30 high
            // with skew -0.2 give obliqueWidth 9, so the width grows by 9 + 20.
            val baseLineOffset = (textSize * 0.3f).toInt()

            // 设置最终测量尺寸
            val finalWidth = measuredWidth + obliqueWidth + extraPadding * 2
            val finalHeight = measuredHeight + baseLineOffset + extraPadding

            // 添加调试日志，显示尺寸信息
            Log.d(TAG, "文本: '$text'")
            Log.d(TAG, "文本边界: $textBounds")
            Log.d(TAG, "斜体额外宽度: $obliqueWidth")
            Log.d(TAG, "下伸字符空间: $baseLineOffset")
            Log.d(TAG, "最终尺寸: ${finalWidth}x$finalHeight")

            // resolveSize keeps the grown size under an AT_MOST limit and uses the given size for
            // EXACTLY.
            setMeasuredDimension(
                View.resolveSize(finalWidth, widthMeasureSpec),
                View.resolveSize(finalHeight, heightMeasureSpec)
            )
        }
    }

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        // 平移画布，为斜体效果提供空间
        val translateX = extraPadding * 0.8f
        // With extraPadding 10 the text is shifted by 8 horizontally and 1 vertically.
        val translateY = extraPadding * 0.1f
        canvas.translate(translateX, translateY)

        // 添加调试日志，显示平移信息
        Log.d(TAG, "绘制偏移: X=$translateX, Y=$translateY")

        super.onDraw(canvas)
        // Pairs with save so the shift does not carry into later drawing on this canvas.
        canvas.restore()
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        super.setText(text, type)
        // 在文本设置后重新测量和布局
        Log.d(TAG, "设置文本: '$text'")
        requestLayout()
    }

    override fun getPaddingLeft(): Int {
        return super.getPaddingLeft() + extraPadding
    }

    override fun getPaddingRight(): Int {
        return super.getPaddingRight() + extraPadding
    }

    override fun getPaddingTop(): Int {
        // Vertical padding gets half: extraPadding 10 adds 5 at the top and 5 at the bottom.
        return super.getPaddingTop() + extraPadding / 2
    }

    override fun getPaddingBottom(): Int {
        return super.getPaddingBottom() + extraPadding / 2
    }
}
