/*
 * Wraps PictureSelector behind one shared instance: choosePicture opens the gallery for images
 * only, caps the selection, pre-checks earlier picks and hands the result to the caller's
 * listener.
 */
package com.quavobex.taole.widget

import android.app.Activity
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener

/**
 * 图片选择工具：从相册选择图片
 */
class PictureSelectorUtils private constructor() {

    companion object {
        private val instance = PictureSelectorUtils()

        fun getInstance(): PictureSelectorUtils = instance
    }

    /**
     * 从相册选择图片
     * @param maxCount 最多可选张数
     * @param selected 已选中的图片，可为空
     */
    fun choosePicture(
        activity: Activity,
        maxCount: Int,
        selected: List<LocalMedia>?,
        listener: OnResultCallbackListener<LocalMedia>
    ) {
        // The result comes back later through listener, and selected may be null when nothing is
        // preselected.
        PictureSelector.create(activity)
            .openGallery(SelectMimeType.ofImage())
            .setMaxSelectNum(maxCount)
            .setSelectedData(selected)
            .forResult(listener)
    }
}
