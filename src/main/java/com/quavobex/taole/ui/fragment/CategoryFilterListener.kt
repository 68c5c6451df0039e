/*
 * Applies a category picked in CategoryPopup to UnshippedBlindBoxFragment: it stores the position
 * and label, refreshes the label text, then filters by that category.
 */
package com.quavobex.taole.ui.fragment

import com.hjq.base.BasePopupWindow
import com.quavobex.taole.ui.popup.CategoryPopup

/**
 * 分类筛选监听器
 * 处理盲盒分类选择逻辑
 */
class CategoryFilterListener(
    private val fragment: UnshippedBlindBoxFragment
) : CategoryPopup.OnListener<String> {
    
    override fun onSelected(popupWindow: BasePopupWindow, position: Int, data: String) {
        // 更新选中的分类
        fragment.selectedFilterPosition = position
        fragment.selectedFilterCategory = data
        // The selection is written before handleCategoryFilter runs, so anything that reads it
        // sees the new choice.
        fragment.updateTvAllText()
        
        fragment.handleCategoryFilter(data)
    }
}
