/*
 * Holds one selectable specification option and, in the nested group class, every option of one
 * spec type under a single-choice selection. The group keeps selectedIndex and each option's
 * isSelected flag in step: selecting clears all flags before marking the chosen one, and clearing
 * resets both the flags and the index.
 */
package com.quavobex.taole.bean

data class SkuSpecificationBean(
    val specType: String = "", // 规格类型，如"主题"
    val specValue: String = "", // 具体规格值，如"买+送"
    var isSelected: Boolean = false, // 是否被选中
    var isAvailable: Boolean = true // 是否可用
) {
    val displayText: String @JvmName("displayText") get() = getDisplayText()

    fun getDisplayText(): String = specValue
    
    /**
     * Joins type and value with an underscore, e.g. type "主题" and value "买+送" give "主题_买+送".
     */
    fun getUniqueKey(): String = "${specType}_${specValue}"
    
    /**
     * 规格组数据类，用于处理多个规格类型
     */
    data class SkuSpecificationGroup(
        val specType: String = "", // 规格类型，如"主题"
        val options: MutableList<SkuSpecificationBean> = mutableListOf(), // 该类型下的所有选项
        var selectedIndex: Int = -1 // 选中的选项索引，-1表示未选中
    ) {
        val selectedOption: SkuSpecificationBean? @JvmName("selectedOption") get() = getSelectedOption()

        fun selectSpecification(index: Int) {
            // An index outside options leaves both the flags and selectedIndex unchanged.
            if (index in options.indices) {
                // 清除其他选项的选中状态
                options.forEach { it.isSelected = false }
                // 设置当前选中项
                options[index].isSelected = true
                selectedIndex = index
            }
        }
        fun getSelectedOption(): SkuSpecificationBean? {
            return if (selectedIndex in options.indices) options[selectedIndex] else null
        }
        fun clearSelection() {
            options.forEach { it.isSelected = false }
            selectedIndex = -1
        }
        fun hasSelection(): Boolean = selectedIndex != -1
    }
}
