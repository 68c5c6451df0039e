/*
 * Shows a bottom dialog where the user picks one product category from a three-column grid, with a
 * synthetic "全部" entry (id -1) placed before the categories loaded from the server. Building the
 * dialog fetches the categories, restores the selection from an id kept in the companion object,
 * then fetches the products of that category so the confirm button can show their count. Tapping
 * another cell moves the single selection and fetches again, and responses for a category that is
 * no longer selected are dropped. Confirm saves the chosen id and passes the category and its
 * products to OnListener, while reset clears the saved id and reloads.
 */
package com.quavobex.taole.ui.dialog

import android.app.Activity
import android.util.Log
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.view.ShapeButton
import com.quavobex.taole.R
import com.quavobex.taole.http.api.product.ProductClassificationApi
import com.quavobex.taole.http.api.product.ProductCountByClassificationApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.CategoryAdapter
import com.quavobex.taole.ui.decoration.ProductItemDecoration

/**
 * 商品筛选弹窗
 */
class ProductFilterDialog {

    /**
     * The saved id lives on the companion, so every Builder in the process shares it and it
     * outlives each dialog; -1 stands for "全部", and it is written only by confirm, reset and the
     * fallback when the saved id is not in the list.
     */
    companion object {
        // 记录上一次选中的分类ID，用于持久化
        private var lastSelectedCategoryId: Int = -1
    }

    /**
     * 筛选回调接口
     */
    interface OnListener {
        /**
         * 确认筛选
         * @param selectedCategory 选中的分类
         * @param categoryProducts 分类商品数据
         */
        fun onConfirm(
            selectedCategory: ProductClassificationApi.Bean?,
            categoryProducts: List<ProductCountByClassificationApi.Bean>
        )

        /**
         * 关闭弹窗
         */
        fun onClose()

        /**
         * 重置筛选
         */
        fun onReset()
    }

    /**
     * Each request casts activity to LifecycleOwner, so the activity passed in must implement it
     * or the cast throws.
     */
    class Builder(private val activity: Activity) : BaseDialog.Builder<Builder>(activity) {

        // 关闭按钮
        private val ivFilterClose: ImageView? by lazy { findViewById(R.id.iv_filter_close) }
        
        // 标题
        private val tvFilterTitle: TextView? by lazy { findViewById(R.id.tv_filter_title) }
        private val tvCategoryTitle: TextView? by lazy { findViewById(R.id.tv_category_title) }
        
        // 分类列表
        private val rvCategory: RecyclerView? by lazy { findViewById(R.id.rv_category) }
        
        // 操作按钮
        private val btnReset: ShapeButton? by lazy { findViewById(R.id.btn_reset) }
        private val btnConfirm: ShapeButton? by lazy { findViewById(R.id.btn_confirm) }

        // 数据
        private var listener: OnListener? = null
        private var categoryData: List<ProductClassificationApi.Bean> = emptyList()
        /**
         * This is copied into currentProductCount only when "全部" is handled, so a value set after
         * that point does not change the button text already shown.
         */
        private var allCategoryProductCount: Int = 0 // 全部分类的商品总数（从MallActivity传递）
        /**
         * For a real category this is the size of the returned product list, not a separate count
         * from the server.
         */
        private var currentProductCount: Int = 0 // 当前选中分类的商品数（根据分类请求）

        // 适配器
        private val categoryAdapter by lazy { CategoryAdapter(context, false) }

        init {
            // The content view must be set first, because the lazy view lookups above only resolve
            // once the layout exists.
            setContentView(R.layout.product_filter_dialog)
            setAnimStyle(AnimAction.ANIM_BOTTOM)
            setGravity(Gravity.BOTTOM)
            setCancelable(true)
            
            // 设置弹窗尺寸，占屏幕宽度，高度占屏幕70%
            val displayMetrics = context.resources.displayMetrics
            setWidth(displayMetrics.widthPixels)
            // For example, a screen 2400 px tall gives a dialog 1680 px tall.
            setHeight((displayMetrics.heightPixels * 0.7).toInt())
            
            // The adapter is attached before the load starts, so the loaded list has a grid to
            // show in.
            initView()
            loadCategoryData()
        }

        private fun initView() {
            // 初始化分类RecyclerView - 9宫格布局
            rvCategory?.let { rv ->
                rv.layoutManager = GridLayoutManager(rv.context, 3) // 3列的9宫格布局
                rv.adapter = categoryAdapter
                rv.isNestedScrollingEnabled = true  // 允许嵌套滚动
                rv.setHasFixedSize(false) // 不是固定大小，让内容撑开
                
                // 添加9宫格间距
                val spacing = rv.resources.getDimensionPixelSize(com.hjq.base.R.dimen.dp_8)
                rv.addItemDecoration(ProductItemDecoration(spacing, true))
            }

            // 分类点击事件
            categoryAdapter.setOnCategoryClickListener { position ->
                val categories = categoryAdapter.data
                val category = categories[position]
                
                // 如果已经选中，则不需要处理
                if (category.isSelected) {
                    return@setOnCategoryClickListener
                }
                
                // 取消之前选中的
                var previousSelectedPosition = -1
                // This clears the old selection and records its index, so only the two cells that
                // changed are redrawn instead of the whole grid.
                categories.forEachIndexed { index, bean ->
                    if (bean.isSelected) {
                        bean.isSelected = false
                        previousSelectedPosition = index
                    }
                }
                
                // 选中当前点击的
                category.isSelected = true
                
                // 精确刷新
                if (previousSelectedPosition != -1) {
                    categoryAdapter.notifyItemChanged(previousSelectedPosition)
                }
                categoryAdapter.notifyItemChanged(position)
                
                // 根据选中的分类重新请求该分类下的商品数量
                loadProductCountByCategory(category)
            }

            // 关闭按钮
            ivFilterClose?.setOnClickListener {
                // Closing does not save the current selection, so the next dialog opens on the
                // last confirmed category.
                dismiss()
                listener?.onClose()
            }

            // 重置按钮
            btnReset?.setOnClickListener {
                // After this, resetFilter clears the saved id, so the next dialog starts on "全部".
                dismiss()
                resetFilter()
            }

            // 确认按钮
            btnConfirm?.setOnClickListener {
                confirmFilter()
            }
        }

        /**
         * 加载分类数据
         */
        private fun loadCategoryData() {
            EasyHttp.post(activity as LifecycleOwner)
                .api(ProductClassificationApi())
                .request(object : OnHttpListener<HttpData<List<ProductClassificationApi.Bean>>> {
                    override fun onSucceed(data: HttpData<List<ProductClassificationApi.Bean>>?) {
                        // If the response or its list is null, the grid and the button text stay
                        // as they were.
                        data?.data?.let { categories ->
                            // 添加"全部"分类选项到列表开头
                            val allCategories = mutableListOf<ProductClassificationApi.Bean>()
                            
                            // 创建"全部"分类项
                            val allCategory = ProductClassificationApi.Bean().apply {
                                // The id -1 is reserved; loadProductCountByCategory checks for it
                                // and skips the network call.
                                id = -1  // 使用特殊ID标识"全部"
                                name = "全部"
                                level = 1
                                isSelected = false
                            }
                            allCategories.add(allCategory)
                            
                            // 添加其他分类
                            categories.forEach { category ->
                                category.isSelected = false
                                allCategories.add(category)
                            }
                            
                            // 根据上次选中的分类设置选中状态
                            var selectedCategory: ProductClassificationApi.Bean? = null
                            // The first cell with the saved id wins. If the saved id was 5 and
                            // category 5 is no longer returned, nothing matches and the block
                            // below selects "全部" and resets the id to -1.
                            for (category in allCategories) {
                                if (category.id == lastSelectedCategoryId) {
                                    category.isSelected = true
                                    selectedCategory = category
                                    break
                                }
                            }
                            
                            // 如果没有找到上次选中的分类，默认选中"全部"
                            if (selectedCategory == null) {
                                allCategory.isSelected = true
                                selectedCategory = allCategory
                                lastSelectedCategoryId = -1
                            }
                            
                            this@Builder.categoryData = allCategories
                            // 转换为 MutableList
                            categoryAdapter.data = allCategories.toMutableList()
                            Log.d("ProductFilterDialog", "分类数据加载完成，总数: ${allCategories.size}")
                            
                            // 加载选中分类下的商品数量
                            loadProductCountByCategory(selectedCategory)
                        }
                    }

                    override fun onFail(e: Exception?) {
                        // On failure the grid keeps its previous contents and nothing is selected
                        // anew.
                        Log.e("ProductFilterDialog", "分类数据加载失败: ${e?.message}")
                    }
                })
        }

        /**
         * 设置监听器
         */
        fun setListener(listener: OnListener): Builder {
            // Each setter returns the builder so calls can be chained before show().
            this.listener = listener
            return this
        }
        
        /**
         * 设置全部分类的商品总数
         */
        fun setAllCategoryProductCount(count: Int): Builder {
            this.allCategoryProductCount = count
            return this
        }

        /**
         * 重置筛选 - 重新请求分类列表
         */
        private fun resetFilter() {
            // 重置记录，默认选中"全部"
            lastSelectedCategoryId = -1
            // The reload builds new Bean objects, so any count request still in flight fails the
            // identity check in loadProductCountByCategory and is ignored.
            loadCategoryData()
            
            listener?.onReset()
            Log.d("ProductFilterDialog", "重置筛选: 重新请求分类数据并刷新商品列表")
        }

        /**
         * 根据分类请求商品数量
         */
        private fun loadProductCountByCategory(category: ProductClassificationApi.Bean) {
            // For "全部" no request is made, so onConfirm later receives an empty product list
            // together with the count passed in by the caller.
            if (category.id == -1) {
                // 特殊处理"全部"分类，使用从MallActivity传递过来的总数
                currentProductCount = allCategoryProductCount
                currentCategoryProducts = emptyList()
                updateConfirmButtonText()
                Log.d("ProductFilterDialog", "全部分类商品数量（来自MallActivity）: $currentProductCount")
            } else {
                // The API takes a list of ids; here it always holds a single id.
                val classificationIds = listOf(category.id)
                
                EasyHttp.post(activity as LifecycleOwner)
                    .api(ProductCountByClassificationApi().apply {
                        this.classificationId = classificationIds
                    })
                    .request(object : OnHttpListener<HttpData<List<ProductCountByClassificationApi.Bean>>> {
                        override fun onSucceed(data: HttpData<List<ProductCountByClassificationApi.Bean>>?) {
                            // The identity check drops stale answers. If the user taps A and then
                            // B, and A's response arrives after B is selected,
                            // getSelectedCategory() returns B and A's result is discarded.
                            if (getSelectedCategory() !== category) return
                            // A null body counts as zero products.
                            val products = data?.data ?: emptyList()
                            currentProductCount = products.size
                            currentCategoryProducts = products
                            updateConfirmButtonText()
                            Log.d("ProductFilterDialog", "分类 ${category.name} 下的商品数量: $currentProductCount")
                        }

                        override fun onFail(e: Exception?) {
                            if (getSelectedCategory() !== category) return
                            // A failed request shows zero and clears the stored products, so a
                            // confirm sends an empty list.
                            currentProductCount = 0
                            currentCategoryProducts = emptyList()
                            updateConfirmButtonText()
                            Log.e("ProductFilterDialog", "获取商品数量失败: ${e?.message}")
                        }
                    })
            }
        }
        
        // 存储当前选中分类的商品数据
        private var currentCategoryProducts: List<ProductCountByClassificationApi.Bean> = emptyList()
        
        /**
         * 更新确认按钮文本
         */
        private fun updateConfirmButtonText() {
            // For example, 12 products give the text "确认（12件商品）".
            btnConfirm?.text = "确认（${currentProductCount}件商品）"
        }

        /**
         * 确认筛选 - 返回选中的分类和商品数据
         */
        private fun confirmFilter() {
            // 获取当前选中的分类
            val selectedCategory = categoryAdapter.data.find { it.isSelected }
            
            // 记录当前选中的分类ID，用于下次打开时保持选中状态
            selectedCategory?.let {
                lastSelectedCategoryId = it.id
            }
            
            Log.d("ProductFilterDialog", "确认筛选: 选中分类 ${selectedCategory?.name}，商品数量: $currentProductCount")
            
            // 回调选中的分类和商品数据
            listener?.onConfirm(selectedCategory, currentCategoryProducts)
            
            dismiss()
        }

        /**
         * 获取当前选中的分类
         */
        fun getSelectedCategory(): ProductClassificationApi.Bean? {
            // This returns null until the category list has loaded; loadProductCountByCategory
            // uses it to discard responses for a category that is no longer selected.
            return categoryAdapter.data.find { it.isSelected }
        }
    }
}
