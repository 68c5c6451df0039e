/*
 * Shows a centered, scale-animated dialog with a name, a picture and a code image, then draws the
 * card view into a bitmap and passes it to the listener. setBlindBoxInfo sets the name at once and
 * loads the picture with Glide, rounding its top corners. Both a loaded and a failed picture count
 * as done. checkAndGenerateCircleImage then waits until both the name and the picture are done,
 * and after 500 ms generateCircleImage captures the view through createBitmapFromView. Three
 * boolean flags are shared between the Glide callbacks and this render path. setListener can come
 * after setBlindBoxInfo in a chain, because the listener is read only when the delayed render
 * runs.
 */
package com.quavobex.taole.ui.dialog

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.quavobex.taole.R
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.http.glide.TopRoundedCornersTransformation
import com.quavobex.taole.other.AppConfig

class ShareCircleInfoDialog {

    /**
     * Callbacks from the Builder: one gets the rendered card bitmap, and one reports the close
     * button, which passes the dialog after it has already been dismissed.
     */
    interface OnListener {
        fun onCircleImageGenerated(bitmap: Bitmap)
        fun onClose(dialog: BaseDialog?)
    }

    class Builder(context: Context) : BaseDialog.Builder<Builder?>(context) {
        private val imgClose: ImageView? by lazy { findViewById(R.id.img_close) }
        private val sllCircleImg: View? by lazy { findViewById(R.id.sll_circle_img) }
        private val imgBoxName: TextView? by lazy { findViewById(R.id.img_box_name) }
        private val imgBoxImgPath: ImageView? by lazy { findViewById(R.id.img_box_img_path) }
        private val ivMiniProgramCode: ImageView? by lazy { findViewById(R.id.iv_mini_program_code) }

        private var listener: OnListener? = null
        /**
         * The name flag and the image flag must both be true before a render is scheduled. The
         * generated flag is set only after a bitmap exists, so it blocks repeats only once a
         * render has succeeded.
         */
        private var isImageLoaded = false
        private var isNameSet = false
        private var isCircleImageGenerated = false

        init {
            setContentView(R.layout.share_circle_info_dialog)
            setAnimStyle(AnimAction.ANIM_SCALE)
            setGravity(Gravity.CENTER)

            // Closing dismisses first and then tells the listener; with no listener set, only the
            // dismiss happens.
            imgClose?.setOnClickListener {
                dismiss()
                if (listener != null){
                    listener!!.onClose(getDialog())
                }
            }

            // The code image follows the configured host: a host URL containing "test" gets the
            // test drawable, and any other host gets the regular one.
            if (AppConfig.getHostUrl().contains("test")) {
                ivMiniProgramCode?.setImageResource(R.drawable.test_mini_program_code_ic)
            } else {
                ivMiniProgramCode?.setImageResource(R.drawable.mini_program_code_ic)
            }
        }

        fun setBlindBoxInfo(imageUrl: String?, name: String?): Builder {
            // 设置名称
            imgBoxName?.text = name ?: ""
            // The name is marked done before the picture starts loading, so the image callbacks or
            // the empty-URL branch below already find it set.
            isNameSet = true
            Log.d("ShareCircleInfoDialog", "盲盒名称设置完成: $name")

            // 设置图片
            if (!imageUrl.isNullOrEmpty()) {
                imgBoxImgPath?.let { imageView ->
                    GlideApp.with(getContext())
                        .load(imageUrl)
                        .transform(
                            TopRoundedCornersTransformation(
                                getContext().resources.getDimension(com.hjq.base.R.dimen.dp_12)
                            )
                        )
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>,
                                isFirstResource: Boolean
                            ): Boolean {
                                Log.e("ShareCircleInfoDialog", "盲盒图片加载失败", e)
                                // A failed load still counts as finished, so the card is rendered
                                // without the picture instead of never.
                                isImageLoaded = true
                                checkAndGenerateCircleImage()
                                return false
                            }

                            override fun onResourceReady(
                                resource: Drawable,
                                model: Any,
                                target: Target<Drawable>?,
                                dataSource: DataSource,
                                isFirstResource: Boolean
                            ): Boolean {
                                Log.d("ShareCircleInfoDialog", "盲盒图片加载完成")
                                isImageLoaded = true
                                checkAndGenerateCircleImage()
                                // Returning false leaves Glide to put the drawable into the
                                // ImageView as usual; the render is delayed so it comes after
                                // that.
                                return false
                            }
                        })
                        .into(imageView)
                }
            } else {
                // With no URL there is nothing to wait for, so the picture counts as done at once.
                isImageLoaded = true
                checkAndGenerateCircleImage()
            }

            return this
        }

        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            return this
        }


        private fun checkAndGenerateCircleImage() {
            if (isImageLoaded && isNameSet && !isCircleImageGenerated) {
                Log.d("ShareCircleInfoDialog", "图片和名称都已完成，延迟 1 秒后生成朋友圈图片")
                // The 500 ms delay, plus the further post in generateCircleImage, gives the view
                // time to lay out and draw the loaded picture before it is captured.
                sllCircleImg?.postDelayed({
                    generateCircleImage()
                }, 500)
            } else {
                Log.d("ShareCircleInfoDialog", "等待完成 - 图片加载: $isImageLoaded, 名称设置: $isNameSet, 已生成: $isCircleImageGenerated")
            }
        }


        private fun generateCircleImage() {
            val circleView = sllCircleImg
            if (circleView != null) {
                // Posting runs the capture on the view's UI thread, after the work already queued
                // there.
                circleView.post {
                    try {
                        val bitmap: Bitmap? = createBitmapFromView(circleView)
                        if (bitmap != null) {
                            isCircleImageGenerated = true
                            Log.d("ShareCircleInfoDialog", "朋友圈图片生成成功")
                            listener?.onCircleImageGenerated(bitmap)
                        } else {
                            Log.e("ShareCircleInfoDialog", "朋友圈图片生成失败：bitmap为null")
                        }
                    } catch (e: Exception) {
                        Log.e("ShareCircleInfoDialog", "生成朋友圈图片异常", e)
                    }
                }
            }
        }


        private fun createBitmapFromView(view: View): Bitmap? {
            var bitmap: Bitmap? = null
            try {
                // A view with no size yet, for example width 0, is measured without limits and
                // laid out at its wanted size. If that still gives 0, createBitmap throws and the
                // catch returns null.
                if (view.width == 0 || view.height == 0) {
                    view.measure(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    )
                    view.layout(0, 0, view.measuredWidth, view.measuredHeight)
                }
                bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                view.draw(canvas)
            } catch (e: Exception) {
                Log.e("ShareCircleInfoDialog", "创建Bitmap失败", e)
                bitmap = null
            }
            return bitmap
        }
    }

}
