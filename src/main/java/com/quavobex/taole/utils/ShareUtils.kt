package com.quavobex.taole.utils

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.hjq.base.BaseDialog
import com.hjq.toast.ToastUtils
import com.hjq.umeng.Platform
import com.hjq.umeng.UmengClient
import com.hjq.umeng.UmengShare
import com.umeng.socialize.ShareAction
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMMin
import com.quavobex.taole.R
import com.quavobex.taole.other.AppConfig
import com.quavobex.taole.ui.dialog.ShareCircleInfoDialog
import com.quavobex.taole.ui.dialog.ShareDialog
import java.io.ByteArrayOutputStream

/**
 * 分享工具类
 */
object ShareUtils {
    
    /**
     * Log tag shared by every Log call in this object.
     */
    private const val TAG = "ShareUtils"
    
    /**
     * 显示盲盒分享对话框
     * @param activity 当前Activity
     * @param blindBoxData 盲盒数据
     */
    fun showBlindBoxShareDialog(activity: Activity, blindBoxData: BlindBoxShareData) {
        Log.d(TAG, "显示盲盒分享对话框")
        
        // The result listener turns share outcomes into toasts, and the click listener sends the
        // dialog's two targets to the WeChat mini program path or the Moments image path. Both
        // paths then call UmengClient.share with their own result listener.
        ShareDialog.Builder(activity)
            .setListener(object : UmengShare.OnShareListener {
                override fun onSucceed(platform: Platform) {
                    ToastUtils.show("分享成功")
                }
                
                override fun onError(platform: Platform, t: Throwable) {
                    ToastUtils.show(t.message)
                }
                
                override fun onCancel(platform: Platform) {
                    ToastUtils.show("分享取消")
                }
            })
            .setShareClickListener(object : ShareDialog.OnShareClickListener {
                override fun onWeChatClick() {
                    shareToWeChat(activity, blindBoxData)
                }
                
                override fun onMomentsClick() {
                    shareToMoments(activity, blindBoxData)
                }
            })
            .show()
    }
    
    /**
     * 分享到微信（打开微信小程序）
     */
    private fun shareToWeChat(context: Activity, blindBoxData: BlindBoxShareData) {
        Log.d(TAG, "分享到微信，盲盒ID: ${blindBoxData.id}, 名称: ${blindBoxData.name}")
        
        // 检查当前buildType，如果包名以.debug结尾则限制分享
        val packageName = context.packageName
        // Packages whose name ends in ".debug" stop here with a toast. No path is built, no image
        // is loaded and nothing is shared.
        if (packageName.endsWith(".debug")) {
            ToastUtils.show("当前 buildType 不支持进行微信分享")
            return
        }
        
        // 构建小程序路径
        val miniProgramPath: String = if (blindBoxData.isSpecial) {
            "pages/index/index"
        } else {
            // Special boxes, and boxes whose id is null or empty, open the home page. For example,
            // id "42" yields "pages/boxPage/index?id=42&shareType=share".
            if (blindBoxData.id.isNullOrEmpty()) {
                "pages/index/index"
            } else {
                "pages/boxPage/index?id=${blindBoxData.id}&shareType=share"
            }
        }
        
        Log.d(TAG, "微信小程序路径: $miniProgramPath")
        
        // 有图片时先加载图片再分享
        if (!blindBoxData.imageUrl.isNullOrEmpty()) {
            // With an image URL the share happens later, inside the Glide callbacks. Without one
            // it runs at once with no thumbnail.
            loadAndCompressImageForWeChat(context, blindBoxData, miniProgramPath)
        } else {
            shareToWeChatWithImage(context, blindBoxData, miniProgramPath, null)
        }
    }
    
    /**
     * 加载图片并压缩，然后分享到微信
     */
    private fun loadAndCompressImageForWeChat(
        context: Activity,
        blindBoxData: BlindBoxShareData,
        miniProgramPath: String
    ) {
        Log.d(TAG, "开始加载并压缩图片: ${blindBoxData.imageUrl}")
        
        // Glide.with(activity) ties the request to that activity's lifecycle. override(300, 300)
        // makes Glide decode to a 300x300 target size instead of the source's full size.
        Glide.with(context)
            .asBitmap()
            .load(blindBoxData.imageUrl)
            .override(300, 300)  // 限制到300x300
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // The loaded bitmap is passed on as-is. Any compression is left to the UMImage
                    // settings in shareToWeChatWithImage.
                    Log.d(TAG, "图片加载成功，直接使用友盟压缩")
                    // 不在这里压缩，直接传递原始bitmap给友盟SDK处理
                    shareToWeChatWithImage(context, blindBoxData, miniProgramPath, resource)
                }
                
                override fun onLoadCleared(placeholder: Drawable?) {
                    // Only logs. If the request is cleared before onResourceReady or onLoadFailed
                    // runs, this path makes no share.
                    Log.d(TAG, "图片加载被清除")
                }
                
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    Log.e(TAG, "图片加载失败，使用默认分享")
                    // A failed image load still shares the mini program card, just without a
                    // thumbnail.
                    shareToWeChatWithImage(context, blindBoxData, miniProgramPath, null)
                }
            })
    }
    
    /**
     * 压缩Bitmap到50KB以内（质量最低降到60）
     */
    private fun compressBitmapForWeChat(bitmap: Bitmap): Bitmap {
        val outputStream = ByteArrayOutputStream()
        
        // 先尝试高质量压缩
        var quality = 90
        // The first encode uses quality 90. An image already under 50 KB at that quality is not
        // encoded again.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
        
        // 如果还是太大，逐步降低质量
        while (outputStream.toByteArray().size > 50 * 1024 && quality > 60) {  // 50KB
            // reset() empties the stream so each size check measures only the newest encode, not
            // the bytes of every attempt added together.
            outputStream.reset()
            quality -= 5
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
            Log.d(TAG, "压缩图片质量: $quality, 大小: ${outputStream.toByteArray().size} bytes")
        }
        
        val compressedBytes = outputStream.toByteArray()
        Log.d(TAG, "最终压缩图片大小: ${compressedBytes.size} bytes, 质量: $quality")
        
        // Decoding back gives a Bitmap with the same pixel size but with JPEG loss. The compressed
        // byte count is not kept in the result.
        return BitmapFactory.decodeByteArray(compressedBytes, 0, compressedBytes.size)
    }
    
    /**
     * 分享到微信（带图片）
     */
    private fun shareToWeChatWithImage(
        context: Activity,
        blindBoxData: BlindBoxShareData,
        miniProgramPath: String,
        compressedBitmap: Bitmap?
    ) {
        // UMMin carries the mini program card. The URL given to its constructor is the card's web
        // address, not the mini program page, which comes from setPath below.
        val shareMedia = UMMin("https://www.app.example/app_home/")

        
        // 如果有图片，直接传递给友盟SDK处理压缩
        if (compressedBitmap != null) {
            // 使用 setThumb 方法，让友盟SDK自动处理压缩
            val image = UMImage(context, compressedBitmap)
            // Asks the share SDK to shrink the thumbnail by JPEG quality when it compresses it.
            image.compressStyle = UMImage.CompressStyle.QUALITY  // 质量压缩
            image.compressFormat = Bitmap.CompressFormat.JPEG
            shareMedia.setThumb(image)
            Log.d(TAG, "使用图片作为缩略图，应用友盟质量压缩策略")
        } else {
            Log.d(TAG, "未设置缩略图")
        }
        
        // 设置标题（盲盒名称）
        shareMedia.setTitle(blindBoxData.name ?: context.getString(R.string.app_name))
        
        // 设置描述
        shareMedia.setDescription(context.getString(R.string.app_name))
        
        // 设置小程序路径
        shareMedia.setPath(miniProgramPath)
        
        // 设置小程序原始ID
        if (AppConfig.getHostUrl().contains("test")){
            // Chosen when the host URL contains "test" anywhere, because this is a plain substring
            // match. Any other host uses the ID below.
            shareMedia.setUserName("YOUR_TEST_MINI_PROGRAM_ID")
        } else{
            shareMedia.setUserName("YOUR_MINI_PROGRAM_ID")
        }
        
        
        val shareAction = ShareAction(context)
            .withMedia(shareMedia)
        
        // Sends to WeChat chat. Errors show a "分享失败" prefix, while the dialog-level listener above
        // shows only the raw message.
        UmengClient.share(context, Platform.WECHAT, shareAction, object : UmengShare.OnShareListener {
            override fun onSucceed(platform: Platform) {
                ToastUtils.show("分享成功")
            }
            
            override fun onError(platform: Platform, t: Throwable) {
                ToastUtils.show("分享失败: ${t.message}")
            }
            
            override fun onCancel(platform: Platform) {
                ToastUtils.show("分享取消")
            }
        })
    }
    
    /**
     * 分享到朋友圈（显示对话框生成图片）
     */
    private fun shareToMoments(context: Activity, blindBoxData: BlindBoxShareData) {
        Log.d(TAG, "分享到朋友圈: ${blindBoxData.name}")
        // Moments gets a generated image instead of a mini program card. The share starts only
        // when the dialog reports onCircleImageGenerated. Closing the dialog only logs.
        ShareCircleInfoDialog.Builder(context)
            .setBlindBoxInfo(blindBoxData.imageUrl, blindBoxData.name)
            .setListener(object : ShareCircleInfoDialog.OnListener {
                override fun onClose(dialog: BaseDialog?) {
                    Log.d(TAG, "朋友圈分享对话框关闭")
                }
                
                override fun onCircleImageGenerated(bitmap: Bitmap) {
                    Log.d(TAG, "朋友圈图片生成完成，开始分享")
                    shareImageToMoments(context, bitmap)
                }
            })
            .show()
    }
    
    /**
     * 分享图片到朋友圈
     */
    private fun shareImageToMoments(context: Activity, bitmap: Bitmap) {
        Log.d(TAG, "分享图片到朋友圈")
        // A plain image share, with no title, path or link attached.
        val shareMedia = UMImage(context, bitmap)
        
        val shareAction = ShareAction(context)
            .withMedia(shareMedia)
        
        // Platform.CIRCLE targets WeChat Moments, unlike Platform.WECHAT used for the mini program
        // card.
        UmengClient.share(context, Platform.CIRCLE, shareAction, object : UmengShare.OnShareListener {
            override fun onSucceed(platform: Platform) {
                ToastUtils.show("分享成功")
            }
            
            override fun onError(platform: Platform, t: Throwable) {
                ToastUtils.show("分享失败: ${t.message}")
            }
            
            override fun onCancel(platform: Platform) {
                ToastUtils.show("分享取消")
            }
        })
    }
    
    /**
     * 盲盒分享数据类
     */
    data class BlindBoxShareData(
        val imageUrl: String?,
        val name: String?,
        val id: String? = null,
        val isSpecial: Boolean = false
    ) {
        // PPTBlindBoxDetailActivity's argument names.
        constructor(isPPT: Boolean, imageUrl: String?, boxName: String?, boxId: String?) : this(imageUrl, boxName, boxId, isPPT)
    }
}
