/*
 * Manages a product's SKU list and its specification choices. initSkuData must run first: it
 * stores the SKUs, builds one group per specification type from each SKU's specification map, and
 * picks a default SKU. Each selection path follows the same steps: mark an option in its group,
 * look for the SKU whose specification map exactly matches the selected options, notify the
 * listener only if that SKU differs, then recompute which options are available. The groups'
 * selection state and currentSelectedSku are shared by all of these paths.
 */
package com.quavobex.taole.manager

import android.util.Log
import com.quavobex.taole.bean.ProductSkuBean
import com.quavobex.taole.bean.SkuSpecificationBean
import com.quavobex.taole.bean.SkuSpecificationBean.SkuSpecificationGroup

/**
 * SKU管理器
 * 负责SKU数据的管理、规格选择逻辑和可用性判断
 */
class SkuManager {
    /**
     * Explicit JVM names keep these property getters from clashing with the same-named public
     * functions, which would otherwise compile to identical getCurrentSelectedSpecifications() and
     * isSpecificationComplete() signatures.
     */
    val currentSelectedSpecifications: Map<String, String> @JvmName("currentSelectedSpecifications") get() = getCurrentSelectedSpecifications()
    val isSpecificationComplete: Boolean @JvmName("specificationComplete") get() = isSpecificationComplete()
    
    companion object {
        private const val TAG = "SkuManager"
    }
    
    // 所有SKU数据
    private var allSkus: List<ProductSkuBean> = emptyList()
    
    // 当前选中的SKU
    var currentSelectedSku: ProductSkuBean? = null
        private set
    
    // 规格分组列表
    var specificationGroups: List<SkuSpecificationGroup> = emptyList()
        private set
    
    // 选中状态监听器
    interface OnSkuChangedListener {
        fun onSkuChanged(sku: ProductSkuBean?)
    }
    
    private var onSkuChangedListener: OnSkuChangedListener? = null
    
    /**
     * 初始化SKU数据
     */
    fun initSkuData(skus: List<ProductSkuBean>) {
        allSkus = skus
        // allSkus is assigned first because parsing reads it for availability, and groups must
        // exist before selectDefaultSku can mark options in them.
        specificationGroups = parseSpecificationGroups(skus)
        Log.d(TAG, "初始化SKU数据，共${skus.size}个SKU，${specificationGroups.size}个规格组")
        
        // 选择默认SKU（第一个有库存的SKU，否则第一个SKU）
        selectDefaultSku()
    }
    
    /**
     * 解析规格分组
     */
    private fun parseSpecificationGroups(skus: List<ProductSkuBean>): List<SkuSpecificationGroup> {
        // mutableMapOf and mutableSetOf keep insertion order, so groups and options follow first
        // appearance: SKUs {color:red,size:S} and {color:blue,size:S} give groups color [red,
        // blue] and size [S].
        val specTypeMap = mutableMapOf<String, MutableSet<String>>()
        
        // 收集所有规格类型和值
        skus.forEach { sku ->
            sku.getSpecificationMap().forEach { (type, value) ->
                specTypeMap.getOrPut(type) { mutableSetOf() }.add(value)
            }
        }
        
        // 构建规格分组
        return specTypeMap.map { (type, values) ->
            val options = values.map { value ->
                SkuSpecificationBean(
                    specType = type,
                    specValue = value,
                    isSelected = false,
                    isAvailable = isSpecificationAvailable(type, value)
                )
            }.toMutableList()
            
            SkuSpecificationGroup(
                specType = type,
                options = options,
                selectedIndex = -1
            )
        }
    }
    
    /**
     * 检查规格选项是否可用
     */
    private fun isSpecificationAvailable(specType: String, specValue: String): Boolean {
        // Checks each value on its own, ignoring the other groups; updateSpecificationAvailability
        // later narrows this to the current selections.
        return allSkus.any { sku ->
            sku.getSpecificationMap()[specType] == specValue && sku.isInStock()
        }
    }
    
    /**
     * 选择默认SKU（第一个有库存的，否则第一个）
     */
    private fun selectDefaultSku() {
        // Falls back to the first SKU even if it is out of stock; an empty list gives null and
        // only logs a warning.
        val defaultSku = allSkus.firstOrNull { it.isInStock() } ?: allSkus.firstOrNull()
        defaultSku?.let { sku ->
            selectSkuBySpecification(sku.getSpecificationMap())
            Log.d(TAG, "选择默认SKU: ${sku.id}, 库存: ${sku.available_num}, 价格: ${sku.getFormattedPrice()}")
        } ?: run {
            Log.w(TAG, "没有可用的SKU数据")
        }
    }
    
    /**
     * 根据规格选择SKU
     */
    private fun selectSkuBySpecification(targetSpec: Map<String, String>) {
        // 更新规格组选择状态
        specificationGroups.forEach { group ->
            val selectedValue = targetSpec[group.specType]
            // Types missing from targetSpec, and values not among a group's options, leave that
            // group as it was.
            if (selectedValue != null) {
                val index = group.options.indexOfFirst { it.specValue == selectedValue }
                if (index >= 0) {
                    group.selectSpecification(index)
                }
            }
        }
        
        // 查找匹配的SKU
        val matchedSku = findMatchingSku()
        // Compares with equals, so the listener fires only when the matched SKU actually changes,
        // including a change to null.
        if (matchedSku != currentSelectedSku) {
            currentSelectedSku = matchedSku
            onSkuChangedListener?.onSkuChanged(currentSelectedSku)
            Log.d(TAG, "选中SKU: ${currentSelectedSku?.id ?: "无"}, 价格: ${currentSelectedSku?.getFormattedPrice() ?: "无"}")
        }
        
        // 更新所有规格选项的可用状态
        updateSpecificationAvailability()
    }
    
    /**
     * 查找匹配的SKU
     */
    private fun findMatchingSku(): ProductSkuBean? {
        val selectedSpecs = mutableMapOf<String, String>()
        
        // 收集当前选中的规格
        specificationGroups.forEach { group ->
            group.getSelectedOption()?.let { option ->
                selectedSpecs[group.specType] = option.specValue
            }
        }
        
        // 查找完全匹配的SKU
        return allSkus.find { sku ->
            val skuSpecs = sku.getSpecificationMap()
            // The size check rejects SKUs with extra specification types, so a partial selection
            // never matches: selected {color:red} against a SKU with {color:red,size:S} compares
            // sizes 1 and 2 and fails, giving null.
            selectedSpecs.all { (type, value) ->
                skuSpecs[type] == value
            } && skuSpecs.size == selectedSpecs.size
        }
    }
    
    /**
     * 更新所有规格选项的可用状态
     */
    private fun updateSpecificationAvailability() {
        // For each option, builds a test combination from the other groups' current selections
        // plus that option; it is available if any in-stock SKU contains every pair. Groups with
        // no selection add no constraint. For example, with size S selected, blue is available
        // only if an in-stock SKU has both blue and S.
        specificationGroups.forEach { group ->
            group.options.forEach { option ->
                // 构建假设选择此选项时的规格组合
                val testSpec = mutableMapOf<String, String>()
                
                // 添加其他已选择的规格
                specificationGroups.forEach { otherGroup ->
                    if (otherGroup.specType != group.specType) {
                        otherGroup.getSelectedOption()?.let { selectedOption ->
                            testSpec[otherGroup.specType] = selectedOption.specValue
                        }
                    }
                }
                
                // 添加当前测试选项
                testSpec[group.specType] = option.specValue
                
                // 检查是否存在包含此规格组合的可用SKU
                val hasAvailableSku = allSkus.any { sku ->
                    val skuSpecs = sku.getSpecificationMap()
                    testSpec.all { (type, value) ->
                        skuSpecs[type] == value
                    } && sku.isInStock()
                }
                
                option.isAvailable = hasAvailableSku
            }
        }
    }
    
    /**
     * 选择规格
     */
    fun selectSpecification(specType: String, specValue: String) {
        val group = specificationGroups.find { it.specType == specType }
        group?.let { g ->
            val index = g.options.indexOfFirst { it.specValue == specValue }
            // Rejects unknown values (index -1) and options marked unavailable, leaving the
            // selection unchanged.
            if (index >= 0 && g.options[index].isAvailable) {
                g.selectSpecification(index)
                
                // 更新SKU选择
                val matchedSku = findMatchingSku()
                if (matchedSku != currentSelectedSku) {
                    currentSelectedSku = matchedSku
                    onSkuChangedListener?.onSkuChanged(currentSelectedSku)
                    Log.d(TAG, "规格选择变化，当前SKU: ${currentSelectedSku?.id ?: "无"}")
                }
                
                // 更新可用性
                updateSpecificationAvailability()
            } else {
                // The conditional keeps the log from indexing options with -1.
                Log.w(TAG, "规格选择失败: $specType = $specValue, 索引: $index, 可用: ${if (index >= 0) g.options[index].isAvailable else false}")
            }
        } ?: run {
            Log.w(TAG, "未找到规格组: $specType")
        }
    }
    
    /**
     * 强制选择规格（不检查可用性，用于预选）
     */
    fun forceSelectSpecification(specType: String, specValue: String): Boolean {
        val group = specificationGroups.find { it.specType == specType }
        group?.let { g ->
            val index = g.options.indexOfFirst { it.specValue == specValue }
            // Skips the matching and availability refresh, so on its own it leaves
            // currentSelectedSku and isAvailable stale; preSelectSpecifications runs both steps
            // once after all its forced selections.
            if (index >= 0) {
                g.selectSpecification(index) // 不检查可用性，直接选择
                Log.d(TAG, "强制选择规格: $specType = $specValue")
                return true
            } else {
                Log.w(TAG, "强制选择规格失败，未找到选项: $specType = $specValue")
                return false
            }
        } ?: run {
            Log.w(TAG, "强制选择规格失败，未找到规格组: $specType")
            return false
        }
    }
    
    /**
     * 根据用户选择预选规格（支持多规格同时预选）
     */
    fun preSelectSpecifications(specifications: Map<String, String>) {
        Log.d(TAG, "开始批量预选规格: $specifications")
        
        var hasSelectedAny = false
        
        specifications.forEach { (specType, specValue) ->
            if (forceSelectSpecification(specType, specValue)) {
                hasSelectedAny = true
            }
        }
        
        // If no pair matched a group and option, nothing is recomputed and no listener is called.
        if (hasSelectedAny) {
            // 找到匹配的SKU并触发更新
            val matchedSku = findMatchingSku()
            if (matchedSku != currentSelectedSku) {
                currentSelectedSku = matchedSku
                onSkuChangedListener?.onSkuChanged(currentSelectedSku)
                Log.d(TAG, "批量预选完成，当前SKU: ${currentSelectedSku?.id ?: "无"}")
            }
            
            // 更新所有规格选项的可用性
            updateSpecificationAvailability()
        }
    }
    
    /**
     * 获取当前选中的规格
     */
    fun getCurrentSelectedSpecifications(): Map<String, String> {
        // Only groups with a selection are included; the result is empty when nothing is selected.
        val result = mutableMapOf<String, String>()
        specificationGroups.forEach { group ->
            group.getSelectedOption()?.let { option ->
                result[group.specType] = option.specValue
            }
        }
        return result
    }
    
    /**
     * 检查是否所有规格都已选择
     */
    fun isSpecificationComplete(): Boolean {
        // all() on an empty list is true, so with no groups (no SKUs, or no init yet) this reports
        // complete.
        return specificationGroups.all { it.hasSelection() }
    }
    
    /**
     * 设置SKU变化监听器
     */
    fun setOnSkuChangedListener(listener: OnSkuChangedListener?) {
        // Passing null clears the listener so no further changes are reported.
        onSkuChangedListener = listener
    }
}
