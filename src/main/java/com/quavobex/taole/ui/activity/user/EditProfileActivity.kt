/*
 * Lets the user change their avatar, nickname and gender. start puts three optional strings into
 * the launch intent, and initData reads them to fill in the avatar image, the nickname field and
 * the gender highlight. The gender choice is kept in selectedGender. setupGender and the two
 * gender taps write it, and updateUserProfile reads it when saving. Changing the avatar is a
 * separate path: picking an image from the gallery goes straight to a multipart upload, while the
 * save button sends only the nickname and gender and closes the screen if the save succeeds.
 */
package com.quavobex.taole.ui.activity.user

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.user.ModifyUserMsgApi
import com.quavobex.taole.http.api.user.UpdateUserProfileApi
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.widget.PictureSelectorUtils
import java.io.File
import java.io.InputStream
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class EditProfileActivity : AppActivity() {
    
    /**
     * findViewById runs on first access rather than when the activity is constructed, because no
     * layout exists at construction time.
     */
    private val avatarView by lazy { findViewById<ImageView>(R.id.iv_edit_profile_avatar) }
    private val cameraView by lazy { findViewById<View>(R.id.iv_edit_profile_camera) }
    private val nicknameEditText by lazy { findViewById<EditText>(R.id.et_edit_profile_nickname) }
    private val femaleView by lazy { findViewById<View>(R.id.ll_edit_profile_female) }
    private val maleView by lazy { findViewById<View>(R.id.ll_edit_profile_male) }
    private val femaleIconView by lazy { findViewById<ImageView>(R.id.iv_edit_profile_female_icon) }
    private val maleIconView by lazy { findViewById<ImageView>(R.id.iv_edit_profile_male_icon) }
    private val femaleTextView by lazy { findViewById<TextView>(R.id.tv_edit_profile_female) }
    private val maleTextView by lazy { findViewById<TextView>(R.id.tv_edit_profile_male) }
    private val saveView by lazy { findViewById<View>(R.id.btn_edit_profile_save) }
    
    /**
     * 0 selects female and 1 selects male. Any value other than 0 is treated as male, both by
     * updateGenderSelection and by the gender code sent in updateUserProfile.
     */
    private var selectedGender = 1 // 0-女，1-男
    private val REQUEST_CODE_SELECT_AVATAR = 1001
    
    companion object {
        private const val EXTRA_AVATAR_URL = "extra_avatar_url"
        private const val EXTRA_NICKNAME = "extra_nickname"
        private const val EXTRA_GENDER = "extra_gender"
        
        /**
         * Null arguments are still stored as extras, so getStringExtra returns null for them and
         * the setup methods treat them as missing.
         */
        fun start(context: Context, avatarUrl: String? = null, nickname: String? = null, gender: String? = null) {
            val intent = Intent(context, EditProfileActivity::class.java)
            intent.putExtra(EXTRA_AVATAR_URL, avatarUrl)
            intent.putExtra(EXTRA_NICKNAME, nickname)
            intent.putExtra(EXTRA_GENDER, gender)
            context.startActivity(intent)
        }
    }
    
    override fun getLayoutId() = R.layout.edit_profile_activity

    override fun initView() {
        // All four views share one listener, and onClick tells them apart by view id.
        setOnClickListener(cameraView, femaleView, maleView, saveView)
    }

    override fun initData() {
        // 从Intent中获取传递的数据
        val avatarUrl = intent.getStringExtra(EXTRA_AVATAR_URL)
        val nickname = intent.getStringExtra(EXTRA_NICKNAME)
        val gender = intent.getStringExtra(EXTRA_GENDER)
        
        // 设置用户头像
        loadUserAvatar(avatarUrl)
        
        // 设置昵称
        setupNickname(nickname)
        
        // 设置性别
        setupGender(gender)
    }

    @SingleClick
    override fun onClick(view: View) {
        when (view.id) {
            R.id.iv_edit_profile_camera -> {
                selectAvatarFromGallery()
            }
            R.id.ll_edit_profile_female -> {
                updateGenderSelection(0)
            }
            R.id.ll_edit_profile_male -> {
                updateGenderSelection(1)
            }
            R.id.btn_edit_profile_save -> {
                // The text is trimmed, so a nickname made only of spaces counts as empty and no
                // request is sent.
                val nickname = nicknameEditText?.text.toString().trim()
                if (nickname.isEmpty()) {
                    toast("请输入昵称")
                    return
                }
                updateUserProfile(nickname)
            }
        }
    }

    /**
     * 加载用户头像
     */
    private fun loadUserAvatar(avatarUrl: String?) {
        // If the avatar view cannot be found, the method returns without loading anything.
        val imageView = avatarView ?: return
        // A supplied URL is loaded with both the memory cache and the disk cache turned off, so
        // each time the screen opens the image is fetched again instead of reused. The default
        // drawable keeps normal caching.
        if (!avatarUrl.isNullOrEmpty()) {
            // 使用传递的头像URL
            GlideApp.with(this)
                .load(avatarUrl)
                .skipMemoryCache(true)  // 跳过内存缓存
                .diskCacheStrategy(DiskCacheStrategy.NONE)  // 禁用磁盘缓存
                .transform(MultiTransformation(CenterCrop(), CircleCrop()))
                .into(imageView)
        } else {
            // 使用默认头像
            GlideApp.with(this)
                .load(R.drawable.user_no_login_def_ic)
                .transform(MultiTransformation(CenterCrop(), CircleCrop()))
                .into(imageView)
        }
    }

    /**
     * 设置昵称
     */
    private fun setupNickname(nickname: String?) {
        // The placeholder nickname string is handled like a missing nickname. The field stays
        // empty and shows a hint instead, so saving without typing anything fails the empty check
        // in onClick.
        if (!nickname.isNullOrEmpty() && nickname != "未设置昵称") {
            nicknameEditText?.setText(nickname)
        } else {
            nicknameEditText?.hint = "取一个独一无二的昵称吧"
        }
    }

    /**
     * 设置性别
     */
    private fun setupGender(gender: String?) {
        // Accepts an English word, a Chinese character or a digit for each gender. For example,
        // "0" selects female, and null or any unrecognised value selects male.
        when (gender) {
            "female", "女", "0" -> updateGenderSelection(0)
            "male", "男", "1" -> updateGenderSelection(1)
            else -> updateGenderSelection(1) // 默认选择男
        }
    }

    /**
     * 更新性别选择状态
     */
    private fun updateGenderSelection(gender: Int) {
        // The state is stored before the views are restyled, so the saved choice matches the
        // selection even if some views are missing. In each branch the chosen option gets the
        // selected background and the other option gets the unselected one.
        selectedGender = gender
        
        if (gender == 0) {
            // 选择女性
            femaleView?.setBackgroundResource(R.drawable.gender_female_selected_bg)
            maleView?.setBackgroundResource(R.drawable.gender_unselected_bg)
            
            // 更新图标
            femaleIconView?.setImageResource(R.drawable.edit_profile_female_ic)
            maleIconView?.setImageResource(R.drawable.edit_profile_male_ic)
        } else {
            // 选择男性
            femaleView?.setBackgroundResource(R.drawable.gender_unselected_bg)
            maleView?.setBackgroundResource(R.drawable.gender_selected_bg)

            // 更新图标
            femaleIconView?.setImageResource(R.drawable.edit_profile_female_ic)
            maleIconView?.setImageResource(R.drawable.edit_profile_male_ic)
        }
    }
    
    /**
     * 从相册选择头像
     */
    private fun selectAvatarFromGallery() {
        // 使用PictureSelectorUtils选择图片
        PictureSelectorUtils.getInstance().choosePicture(this, 1, null, object : OnResultCallbackListener<LocalMedia> {
            override fun onResult(result: ArrayList<LocalMedia>) {
                // Only the first picked item is used. An empty result list does nothing.
                if (result.isNotEmpty()) {
                    val media = result[0]
                    
                    // 添加详细调试信息
                    android.util.Log.d("EditProfile", "选择图片结果: availablePath=${media.availablePath}, realPath=${media.realPath}, isCut=${media.isCut}, isCompressed=${media.isCompressed}")
                    
                    // 优先使用realPath，如果realPath为空则使用availablePath
                    val selectedFilePath = if (!media.realPath.isNullOrEmpty()) {
                        media.realPath
                    } else {
                        media.availablePath
                    }
                    
                    if (!selectedFilePath.isNullOrEmpty()) {
                        android.util.Log.d("EditProfile", "最终使用的文件路径: $selectedFilePath")
                        uploadAvatarWithPath(selectedFilePath)
                    } else {
                        android.util.Log.e("EditProfile", "无法获取有效的文件路径")
                        toast("获取图片路径失败")
                    }
                }
            }
            
            override fun onCancel() {
                android.util.Log.d("EditProfile", "用户取消选择图片")
            }
        })
    }
    
    /**
     * 使用文件路径上传头像
     */
    private fun uploadAvatarWithPath(filePath: String) {
        android.util.Log.d("EditProfile", "开始上传头像，文件路径: $filePath")
        
        try {
            // 直接使用文件路径创建File对象
            val file = java.io.File(filePath)
            // The checks run in order: the file must exist, must not be empty, and must not be too
            // large. Each failure shows its own toast and returns before any request is built.
            if (!file.exists()) {
                android.util.Log.e("EditProfile", "文件不存在: $filePath")
                toast("文件不存在，请重新选择")
                return
            }
            
            val fileSize = file.length()
            android.util.Log.d("EditProfile", "文件大小: ${fileSize / 1024}KB")
            
            if (fileSize == 0L) {
                android.util.Log.e("EditProfile", "文件大小为0")
                toast("文件无效，请重新选择")
                return
            }
            
            // 检查文件大小限制（10MB）
            val maxSize = 10 * 1024 * 1024 // 10MB
            if (fileSize > maxSize) {
                android.util.Log.e("EditProfile", "文件过大: ${fileSize / 1024 / 1024}MB")
                toast("文件过大，请选择小于10MB的图片")
                return
            }
            
            // 根据文件扩展名确定MIME类型
            val fileName = file.name.lowercase()
            // The MIME type comes from the lowercased file extension. The file content is not
            // inspected or converted, so an unrecognised extension such as .heic is still labelled
            // image/jpeg.
            val mediaType = when {
                fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") -> "image/jpeg".toMediaTypeOrNull()
                fileName.endsWith(".png") -> "image/png".toMediaTypeOrNull()
                fileName.endsWith(".gif") -> "image/gif".toMediaTypeOrNull()
                fileName.endsWith(".webp") -> "image/webp".toMediaTypeOrNull()
                else -> "image/jpeg".toMediaTypeOrNull() // 默认使用jpeg
            }
            
            android.util.Log.d("EditProfile", "文件类型: $mediaType, 文件名: $fileName")
            
            // 创建RequestBody - 使用MultipartBody.Part方式
            val requestBody = RequestBody.create(mediaType, file)
            // The form field name is "file", and the part uses the file's own name.
            val multipartBody = MultipartBody.Part.createFormData("file", file.name, requestBody)
            
            android.util.Log.d("EditProfile", "开始网络请求上传头像")
            
            // 调用上传接口 - 使用MultipartBody.Part
            // 拼接file参数
            EasyHttp.post(this)
                .api(ModifyUserMsgApi().setFile(multipartBody))
                .request(object : OnHttpListener<HttpData<ModifyUserMsgApi.Bean>> {
                    override fun onSucceed(result: HttpData<ModifyUserMsgApi.Bean>?) {
                        android.util.Log.d("EditProfile", "头像上传成功: ${result?.data}")

                        // A response without data shows nothing. If data is present but has no
                        // URL, the success toast appears but the displayed avatar stays the same.
                        val bean = result?.data
                        if (bean != null) {
                            // 解析返回的头像URL
                            val avatarUrl = bean.avatarUrl

                            // 显示成功消息
                            toast("头像上传成功")

                            // 如果服务器返回了新的头像URL，更新显示
                            if (!avatarUrl.isNullOrEmpty()) {
                                loadAvatarFromUrl(avatarUrl)
                            }
                        }
                    }

                    // On failure only a toast is shown, and the avatar on screen is left
                    // unchanged.
                    override fun onFail(e: Exception?) {
                        toast("头像上传失败")
                    }
                })
                
        } catch (e: Exception) {
            // This catches exceptions thrown while the file is read and the request is built.
            // Errors that happen later during the request are reported through onFail.
            toast("上传失败，请重试")
        }
    }
    
    /**
     * 将URI转换为File
     */
    private fun getFileFromUri(uri: Uri): File? {
        // Copies the content behind the URI into a new cache file whose name includes the current
        // time and always ends in .jpg. If openInputStream returns null, the empty temp file is
        // still returned. If an exception is thrown, it returns null.
        return try {
            val inputStream: InputStream? = contentResolver.openInputStream(uri)
            val tempFile = File(cacheDir, "avatar_${System.currentTimeMillis()}.jpg")
            
            inputStream?.use { input ->
                tempFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            
            tempFile
        } catch (e: Exception) {
            android.util.Log.e("EditProfile", "URI转File异常", e)
            null
        }
    }
    
    /**
     * 从URL加载头像
     */
    private fun loadAvatarFromUrl(avatarUrl: String) {
        val imageView = avatarView ?: return
        // Unlike the initial load in loadUserAvatar, this uses Glide's default caching and shows a
        // placeholder drawable if the load fails.
        GlideApp.with(this)
            .load(avatarUrl)
            .error(R.drawable.my_avatar_placeholder_ic)
            .transform(MultiTransformation(CenterCrop(), CircleCrop()))
            .into(imageView)
    }
    
    /**
     * 更新用户昵称和性别
     */
    private fun updateUserProfile(nickname: String) {
        // 转换性别值：0-女，1-男
        val genderCode = if (selectedGender == 0) "女" else "男"

        EasyHttp.post(this)
            .api(UpdateUserProfileApi()
                .setUserAccountId(Constants.getCurrentUserId())
                .setNick(nickname)
                .setGender(genderCode)
            )
            .request(object : OnHttpListener<HttpData<UpdateUserProfileApi.Bean>> {
                // A response only counts as saved when it has non-null data. The screen is closed
                // only in that case, so on any failure the user keeps their edits and can try
                // again.
                override fun onSucceed(result: HttpData<UpdateUserProfileApi.Bean>) {
                    if (result.getData() != null) {
                        toast("保存成功")
                        finish()
                    } else {
                        toast("保存失败，请重试")
                    }
                }

                override fun onFail(e: Exception?) {
                    toast("保存失败，请检查网络连接")
                }
            })
    }
}

/** OkHttp 3's MediaType.parse under the name OkHttp 4 gives it. */
private fun String.toMediaTypeOrNull(): MediaType? = MediaType.parse(this)
