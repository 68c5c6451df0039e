/*
 * Decides which images of a titled group are shown, folding the list to maxShowCount until
 * isExpanded is set.
 */
package com.quavobex.taole.bean

data class ImageFoldItem(
    val title: String,
    val imageList: List<String>, // 图片列表
    var isExpanded: Boolean = false, // 是否展开
    val maxShowCount: Int = 3    // 默认显示3张
) {
    // 获取要显示的图片列表
    fun getDisplayImageList(): List<String> {
        return if (isExpanded || imageList.size <= maxShowCount) {
            imageList
        } else {
            imageList.take(maxShowCount)
        }
    }
    
    // 是否需要显示展开按钮
    fun needShowExpandButton(): Boolean {
        return imageList.size > maxShowCount
    }
    
    // 获取隐藏的图片数量
    fun getHiddenImageCount(): Int {
        // With 5 images and the default 3, a folded group hides 2 and an expanded one hides 0.
        return if (isExpanded) 0 else maxOf(0, imageList.size - maxShowCount)
    }
}
