/*
 * Shows a bottom-sheet product picker that displays a product's name, price, image, spec options,
 * quantity and delivery address, and turns the user's choice into an add-to-cart request, a
 * checkout launch or a cart-item modification callback. Product data enters through one of two
 * setRawProductData overloads, which fill the views and build a SkuManager whose change listener
 * repaints price, image and stock tips as the SkuSpecificationGroupAdapter reports spec picks. The
 * dialog mode set on the builder decides which buttons are visible and what the cart or submit
 * click does. The delivery address is fetched once per builder during construction and is replaced
 * when the host activity forwards the address picker's result to handleActivityResult. Callers
 * learn outcomes through OnListener.
 */
package com.quavobex.taole.ui.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.layout.ShapeLinearLayout
import com.hjq.shape.view.ShapeImageView
import com.hjq.shape.view.ShapeTextView
import com.hjq.toast.ToastUtils
import com.quavobex.taole.R
import com.quavobex.taole.bean.AddressBean
import com.quavobex.taole.bean.ProductSkuBean
import com.quavobex.taole.bean.ShoppingCartBean
import com.quavobex.taole.bean.SkuSpecificationBean
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.ShowCommodityApi
import com.quavobex.taole.http.api.orders.AddShoppingCartApi
import com.quavobex.taole.http.api.user.GetAddressListApi
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.manager.AddressManager
import com.quavobex.taole.manager.SkuManager
import com.quavobex.taole.ui.activity.mall.OrderCheckoutActivity
import com.quavobex.taole.ui.activity.user.AddressListActivity
import com.quavobex.taole.ui.adapter.SkuSpecificationGroupAdapter
import com.quavobex.taole.utils.TextFormatUtils

/**
 * 商品详情弹窗对话框
 */
class ProductDetailDialog {

    /**
     * 弹窗模式枚举
     */
    enum class DialogMode {
        /**
         * ADD_TO_CART and BUY_NOW produce the same layout; only MODIFY_CART_SKU hides the address
         * row and the two action buttons and sends the submit click to onModifyCartSku instead of
         * the cart API.
         */
        ADD_TO_CART,    // 点击加入购物车 - 显示购物车按钮
        BUY_NOW,        // 点击立即购买 - 显示立即购买按钮  
        MODIFY_CART_SKU // 点击修改SKU - 只显示确认按钮
    }

    /**
     * onAddToCart fires only after the cart request succeeds, onBuyNow after checkout is started
     * (or skipped when no product bean is set), onModifyCartSku without any network call, and
     * onAddressSelected only for addresses returned by the picker, not for the one loaded
     * automatically.
     */
    interface OnListener {
        fun onClose()
        fun onAddToCart(quantity: Int, selectedSku: ProductSkuBean?, selectedSpecs: Map<String, String>)
        fun onBuyNow(quantity: Int, selectedSku: ProductSkuBean?, selectedSpecs: Map<String, String>)
        fun onModifyCartSku(cartItemId: Long, selectedSku: ProductSkuBean?, selectedSpecs: Map<String, String>, quantity: Int)
        fun onAddressSelected(address: AddressBean)
    }

    /**
     * Acts as both configuration and live controller: the view fields resolve lazily through
     * findViewById after init sets the content view, and the state fields below stay in use while
     * the dialog is showing.
     */
    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        // ========== UI组件 ==========
        private val ivProductDetailClose: ImageView? by lazy { findViewById(R.id.iv_product_detail_close) }
        /**
         * Every view is a nullable lazy lookup used through safe calls, except ivProductImage,
         * which the Glide loads dereference with !!, so the layout must contain iv_product_image
         * whenever an image path is non-empty.
         */
        private val tvProductAddress: TextView? by lazy { findViewById(R.id.tv_product_address) }
        private val ivProductImage: ShapeImageView? by lazy { findViewById(R.id.iv_product_image) }
        private val tvProductName: TextView? by lazy { findViewById(R.id.tv_product_name) }
        private val tvProductPrice: TextView? by lazy { findViewById(R.id.tv_product_price) }
        private val tvInventoryTips: TextView? by lazy { findViewById(R.id.tv_inventory_tips) }
        private val rcvProductDetailSkus: RecyclerView? by lazy { findViewById(R.id.rcv_product_detail_skus) }
        
        // 数量控制
        private val tvQuantityMinus: ShapeTextView? by lazy { findViewById(R.id.tv_quantity_minus) }
        private val tvQuantity: TextView? by lazy { findViewById(R.id.tv_quantity) }
        private val tvQuantityPlus: ShapeTextView? by lazy { findViewById(R.id.tv_quantity_plus) }
        
        // 按钮
        private val btnAddToCart: ImageView? by lazy { findViewById(R.id.btn_add_to_cart) }
        private val btnBuyNow: ImageView? by lazy { findViewById(R.id.btn_buy_now) }
        private val btnSubmit: ShapeTextView? by lazy { findViewById(R.id.btn_submit) }
        
        // 地址区域
        private val llProductAddress: ShapeLinearLayout? by lazy { findViewById(R.id.ll_product_address) }
        private val viewProductAddressLine: View? by lazy { findViewById(R.id.view_product_address_line) }

        // ========== 数据管理 ==========
        private val skuAdapter by lazy { SkuSpecificationGroupAdapter(context) }
        /**
         * Stays null until a product with at least one SKU is set; while null, spec selections are
         * ignored, the completeness checks are skipped and handleAddToCart stops at the empty SKU
         * id check.
         */
        private var skuManager: SkuManager? = null
        
        // ========== 状态管理 ==========
        private var listener: OnListener? = null
        private var currentProduct: ShowCommodityApi.Bean? = null
        /**
         * The plus and minus handlers keep this between 1 and 99; setInitialQuantity only raises
         * values below 1 to 1, so a larger start value such as 120 is kept and only the plus
         * button is disabled.
         */
        private var currentQuantity = 1
        private var dialogMode = DialogMode.ADD_TO_CART
        /**
         * Null unless the two-argument setDialogMode receives a numeric string; handleAddToCart
         * sends null as 0.
         */
        private var cartItemId: Long? = null // 当MODIFY_CART_SKU模式时使用
        /**
         * Together with preselectedSpecs, read only by applyPreselectedSpecs, and only in
         * MODIFY_CART_SKU mode.
         */
        private var preselectedSkuId: String? = null // 预选中的SKU ID
        private var preselectedSpecs: String? = null // 预选中的规格信息
        
        // ========== 地址状态管理 ==========
        var currentAddress: AddressBean? = null // 当前选中的地址
        /**
         * Set before the request is sent, so a failed load is not retried, and because init
         * already triggers the load, the later calls from setDialogMode return immediately.
         */
        private var hasLoadedAddress = false // 标记是否已经加载过地址数据

        companion object {
            /**
             * handleActivityResult only reacts to this code, so the host activity must forward its
             * onActivityResult calls to this builder.
             */
            private const val REQUEST_CODE_ADDRESS_LIST = 1001
        }

        init {
            // The content view must be set before initView, because every view field resolves
            // through findViewById on first access.
            setContentView(R.layout.product_detail_dialog)
            setAnimStyle(AnimAction.ANIM_BOTTOM)
            setGravity(Gravity.BOTTOM)
            // Cancelling with back or an outside touch does not pass through the close icon
            // handler, so onClose is not called in that case.
            setCancelable(true)

            // 设置固定高度，基于屏幕高度的70%
            val displayMetrics = context.resources.displayMetrics
            val screenHeight = displayMetrics.heightPixels
            // Height is 70% of the screen, truncated; for example a 2400 px tall screen gives a
            // 1680 px dialog, while the width is the full screen width.
            val dialogHeight = (screenHeight * 0.7).toInt()
            setWidth(displayMetrics.widthPixels)
            setHeight(dialogHeight)

            // initView runs in the constructor while dialogMode still holds ADD_TO_CART, so the
            // address request starts before any builder setter can change the mode.
            initView()
        }

        private fun initView() {
            // 关闭按钮
            ivProductDetailClose?.setOnClickListener {
                // The dialog is dismissed first and the listener is told afterwards.
                dismiss()
                listener?.onClose()
            }

            // 初始化SKU规格RecyclerView
            initSkuRecyclerView()

            // 数量减号
            tvQuantityMinus?.setOnClickListener {
                // Matches the disabled state set in updateQuantityDisplay, so the count never
                // drops below 1 by clicking.
                if (currentQuantity > 1) {
                    currentQuantity--
                    updateQuantityDisplay()
                }
            }

            // 数量加号
            tvQuantityPlus?.setOnClickListener {
                // Upper bound 99 matches the plus button's enabled state in updateQuantityDisplay.
                if (currentQuantity < 99) {
                    currentQuantity++
                    updateQuantityDisplay()
                }
            }

            // 加入购物车按钮
            btnAddToCart?.setOnClickListener {
                // 检查登录状态
                if (!Constants.checkLoginStatus(context)) return@setOnClickListener
                
                // The two product-state checks below run only when a bean was passed to
                // setRawProductData; the Map overload leaves currentProduct null, so those checks
                // are skipped and the click goes straight to handleAddToCart.
                currentProduct?.let { product ->
                    // 检查商品是否已售空
                    if (product.state == 3) {
                        ToastUtils.show("宝贝已售空了，瞧瞧别的吧～")
                        Log.d("ProductDetail", "商品已售空，无法加入购物车")
                        return@setOnClickListener
                    }
                    
                    // 检查商品是否已下架
                    if (product.state == 4) {
                        ToastUtils.show("宝贝已无法购买，瞧瞧别的吧～")
                        Log.d("ProductDetail", "商品已下架，无法加入购物车")
                        return@setOnClickListener
                    }
                }
                
                // Reached only after a successful login check and when the product state is
                // neither of the two blocked values above.
                handleAddToCart()
            }

            // 立即购买按钮
            btnBuyNow?.setOnClickListener {
                // 检查登录状态
                if (!Constants.checkLoginStatus(context)) return@setOnClickListener
                
                // Same login and state guards as the cart button, but success leads to
                // handleBuyNow, which opens checkout instead of calling the cart API.
                currentProduct?.let { product ->
                    // 检查商品是否已售空
                    if (product.state == 3) {
                        ToastUtils.show("宝贝已售空了，瞧瞧别的吧～")
                        Log.d("ProductDetail", "商品已售空，无法加入购物车")
                        return@setOnClickListener
                    }
                    
                    // 检查商品是否已下架
                    if (product.state == 4) {
                        ToastUtils.show("宝贝已无法购买，瞧瞧别的吧～")
                        Log.d("ProductDetail", "商品已下架，无法加入购物车")
                        return@setOnClickListener
                    }
                }
                
                handleBuyNow()
            }

            // 提交按钮（修改模式）
            btnSubmit?.setOnClickListener {
                // No login or product-state check here; handleAddToCart picks the action from
                // dialogMode, and in MODIFY_CART_SKU that is the onModifyCartSku callback.
                handleAddToCart() // SUBMIT按钮用于确认修改，逻辑与加入购物车相同
            }

            // 点击配送地址进行选择
            llProductAddress?.setOnClickListener {
                handleAddressSelection()
            }

            // 初始化UI状态
            updateButtonsForMode()
            
            // 加载配送地址
            loadDeliveryAddress()
        }

        /**
         * 初始化SKU规格RecyclerView
         */
        private fun initSkuRecyclerView() {
            // Vertical list with one row per spec group supplied by the SkuManager.
            rcvProductDetailSkus?.let { recyclerView ->
                recyclerView.layoutManager = LinearLayoutManager(context)
                recyclerView.adapter = skuAdapter
            }

            // 设置规格选择监听器
            skuAdapter.setOnSpecificationSelectedListener(object : 
                SkuSpecificationGroupAdapter.OnSpecificationSelectedListener {
                // Only the manager's selection is updated here; any repaint of price, image and
                // stock is left to the OnSkuChangedListener registered on the manager in
                // initSkuData or initSkuDataFromMap, and nothing happens while skuManager is null.
                override fun onSpecificationSelected(
                    group: SkuSpecificationBean.SkuSpecificationGroup,
                    option: SkuSpecificationBean,
                    groupPosition: Int
                ) {
                    // 更新规格选择状态
                    skuManager?.selectSpecification(group.specType, option.specValue)
                    Log.d("ProductDetailDialog", "选择规格: ${group.specType} = ${option.specValue}")
                }
            })
        }

        /**
         * 设置原始Map数据（用于直接传递商品数据的场景）
         */
        fun setRawProductData(productData: Map<String, Any>, deliveryAddress: String = ""): Builder {
            // Unlike the bean overload, this neither sets currentProduct nor schedules
            // applyPreselectedSpecs, so cart-item preselection, the state guards and the checkout
            // item in handleBuyNow do not apply to Map data.
            updateRawProductInfoFromMap(productData, deliveryAddress)
            initSkuDataFromMap(productData)
            updateQuantityDisplay()
            return this
        }

        /**
         * 设置原始商品数据
         */
        fun setRawProductData(product: ShowCommodityApi.Bean, deliveryAddress: String = ""): Builder {
            // Must be stored before initSkuData, because the manager's null-SKU branch in
            // updateProductInfoWithSku and findSkuInProduct both read currentProduct.
            currentProduct = product
            updateRawProductInfo(product, deliveryAddress)
            initSkuData(product)
            
            setupDefaultVersionOptions(product)
            setupDefaultColorOptions(product)
            
            updateQuantityDisplay()
            
            // 在SKU管理器初始化完成后应用预选规格
            rcvProductDetailSkus?.post {
                // Runs later on the main thread, so setDialogMode, setPreselectedSkuId and
                // setPreselectedSpecs can follow setRawProductData in the same synchronous builder
                // chain and are still seen when this runs.
                applyPreselectedSpecs()
            }
            return this
        }

        /**
         * 初始化SKU数据
         */
        private fun initSkuData(product: ShowCommodityApi.Bean) {
            // 解析SKU数据
            val skuItems = product.skus ?: emptyList()
            // Null fields fall back to empty values: a SKU with null id becomes id "", a null spec
            // string becomes "", and null images become an empty list.
            val skuList = skuItems.map { skuItem: ShowCommodityApi.SkuItem ->
                ProductSkuBean(
                    id = skuItem.id ?: "",
                    available_num = skuItem.available_num,
                    img_path = skuItem.img_path ?: emptyList(),
                    sell_price = skuItem.price,
                    specification = skuItem.specification ?: ""
                )
            }
            
            Log.d("ProductDetailDialog", "解析到${skuList.size}个SKU")
            
            // With no SKUs no manager is created, the spec list is hidden, and handleAddToCart
            // will refuse the product because no SKU id can be selected.
            if (skuList.isNotEmpty()) {
                // 初始化SKU管理器
                val manager = SkuManager()
                // The listener is attached before initSkuData is called, so it is in place for any
                // SKU change the manager reports from that call onward.
                manager.setOnSkuChangedListener(object : SkuManager.OnSkuChangedListener {
                    override fun onSkuChanged(sku: ProductSkuBean?) {
                        updateProductInfoWithSku(sku)
                    }
                })
                manager.initSkuData(skuList)
                skuManager = manager
                
                // 更新规格选择列表
                val specificationGroups = manager.specificationGroups ?: emptyList()
                // A mutable copy of the manager's groups is handed to the adapter.
                skuAdapter.setData(specificationGroups.toMutableList())
                rcvProductDetailSkus?.visibility = if (specificationGroups.isNotEmpty()) View.VISIBLE else View.GONE
                
                Log.d("ProductDetailDialog", "SKU管理器初始化完成，规格组数量: ${specificationGroups.size}")
            } else {
                // 没有SKU数据，隐藏相关UI
                rcvProductDetailSkus?.visibility = View.GONE
                Log.d("ProductDetailDialog", "商品无SKU数据")
            }
        }

        /**
         * SKU选择变化时更新商品信息
         */
        private fun updateProductInfoWithSku(selectedSku: ProductSkuBean?) {
            // A non-null SKU shows its own price, first image and stock tips; null restores the
            // product's base price and first image and hides the stock tips, and does nothing at
            // all when no product bean is set.
            if (selectedSku != null) {
                // 更新价格显示为选中SKU的价格
                val skuPrice = selectedSku.formattedPrice
                tvProductPrice?.text = TextFormatUtils.formatSimplePrice(skuPrice)
                
                // 更新商品图片为选中SKU的图片
                val imagePath = selectedSku.firstImageUrl
                // An empty SKU image path leaves the currently shown image in place; SKU images
                // are center-cropped with 4 dp rounded corners, unlike the initial load which uses
                // a placeholder.
                if (imagePath.isNotEmpty()) {
                    GlideApp.with(context)
                        .load(imagePath)
                        .transform(
                            MultiTransformation(
                                CenterCrop(),
                                RoundedCorners(
                                    context.resources.getDimension(com.hjq.base.R.dimen.dp_4)
                                        .toInt()
                                )
                            )
                        )
                        .into(ivProductImage!!)
                }
                
                // 更新库存信息显示
                updateInventoryTips(selectedSku.available_num)
                
                Log.d("ProductDetailDialog", "✅ SKU选择更新: ID=${selectedSku.id}, 价格=$skuPrice, 库存=${selectedSku.available_num}, 状态=${selectedSku.getStockStatusText()}")
            } else {
                // SKU为空时恢复基础商品信息
                currentProduct?.let { product ->
                    val basePrice = product.formattedPrice
                    tvProductPrice?.text = TextFormatUtils.formatSimplePrice(basePrice)
                    
                    // 恢复基础商品图片
                    val imagePath = product.img_path?.firstOrNull() ?: ""
                    if (imagePath.isNotEmpty()) {
                        GlideApp.with(context)
                            .load(imagePath)
                            .transform(
                                MultiTransformation(
                                    CenterCrop(),
                                    RoundedCorners(
                                        context.resources.getDimension(com.hjq.base.R.dimen.dp_4)
                                            .toInt()
                                    )
                                )
                            )
                            .into(ivProductImage!!)
                    }
                    
                    // 隐藏库存提示
                    tvInventoryTips?.visibility = View.GONE
                    
                    Log.d("ProductDetailDialog", "⚠️ SKU为空，恢复基础价格: $basePrice")
                }
            }
        }

        /**
         * 设置默认版本选项
         */
        private fun setupDefaultVersionOptions(product: ShowCommodityApi.Bean) {
        }

        /**
         * 设置默认颜色选项
         */
         private fun setupDefaultColorOptions(product: ShowCommodityApi.Bean) {
        }

        /**
         * 更新原始商品信息显示
         */
        private fun updateRawProductInfo(product: ShowCommodityApi.Bean, deliveryAddress: String) {
            // The address text set here is overwritten when the address load or the picker result
            // arrives.
            tvProductAddress?.text = deliveryAddress
            tvProductName?.text = product.name ?: ""
            
            // 显示基础价格，SKU规格选择后将更新为具体SKU价格
            if (product.skus?.isNotEmpty() == true) {
                // 有SKU数据时，显示基础价格作为初始显示
                val basePrice = product.formattedPrice
                tvProductPrice?.text = TextFormatUtils.formatSimplePrice(basePrice)
                Log.d("ProductDetailDialog", "商品有SKU数据，初始显示基础价格: $basePrice，等待默认SKU选择")
            } else {
                // 没有SKU数据时，显示商品基础价格
                val price = product.formattedPrice
                tvProductPrice?.text = TextFormatUtils.formatSimplePrice(price)
                Log.d("ProductDetailDialog", "商品无SKU数据，显示基础价格: $price")
            }
            
            // 加载商品图片
            val imagePath = product.img_path?.firstOrNull() ?: ""
            // guide_1_bg serves as placeholder, error image and fallback when the product has no
            // image path.
            if (imagePath.isNotEmpty()) {
                GlideApp.with(context)
                    .load(imagePath)
                    .placeholder(R.drawable.guide_1_bg)
                    .error(R.drawable.guide_1_bg)
                    .into(ivProductImage!!)
            } else {
                ivProductImage?.setImageResource(R.drawable.guide_1_bg)
            }
        }

        /**
         * Shows the warning only below 5 units and clamps negatives to 0: 3 shows a count of 3, -2
         * shows 0, and 5 or more hides the text.
         */
        private fun updateInventoryTips(availableNum: Int) {
            if (availableNum < 5) {
                val displayNum = if (availableNum <= 0) 0 else availableNum
                tvInventoryTips?.let { tv ->
                    tv.text = "库存不足，仅剩${displayNum}件"
                    tv.visibility = View.VISIBLE
                }
            } else {
                tvInventoryTips?.visibility = View.GONE
            }
        }

        /**
         * 设置监听器
         */
        fun setListener(listener: OnListener): Builder {
            this.listener = listener
            return this
        }

        /**
         * 设置弹窗模式
         */
        fun setDialogMode(mode: DialogMode): Builder {
            // Reapplies button visibility at once; the loadDeliveryAddress call inside is skipped
            // because init has already loaded the address.
            this.dialogMode = mode
            updateButtonsForMode()
            return this
        }

        /**
         * 设置弹窗模式（带购物车ID）
         */
        fun setDialogMode(mode: DialogMode, cartItemId: String): Builder {
            this.dialogMode = mode
            // For example "12" becomes 12L, while "" or "abc" becomes null.
            this.cartItemId = cartItemId.toLongOrNull()
            updateButtonsForMode()
            return this
        }

        /**
         * 设置初始数量（购物车修改模式下使用）
         */
        fun setInitialQuantity(quantity: Int): Builder {
            // Zero or negative values become 1; there is no upper clamp here.
            currentQuantity = if (quantity > 0) quantity else 1
            updateQuantityDisplay()
            return this
        }

        /**
         * 设置预选中的SKU ID（购物车修改模式下使用）
         */
        fun setPreselectedSkuId(skuId: String): Builder {
            // Stored only; consumed as the fallback in applyPreselectedSpecs when the spec string
            // gives nothing.
            this.preselectedSkuId = skuId
            return this
        }

        /**
         * 设置预选中的规格信息（购物车修改模式下使用）
         */
        fun setPreselectedSpecs(specs: String): Builder {
            // Expected in the JSON-like form parseSkuSpecification accepts; single quotes are
            // tolerated.
            this.preselectedSpecs = specs
            return this
        }
        
        /**
         * 设置默认地址（状态恢复时使用）
         */
        fun setDefaultAddress(address: AddressBean?): Builder {
            // Only hands the address to AddressManager; it does not change currentAddress or the
            // address text, and the address load started in init has already read the cached id
            // before any setter runs.
            if (address != null) {
                // 保存缓存地址用于匹配
                AddressManager.setSelectedAddress(address)
                Log.d("ProductDetailDialog", "保存缓存地址用于匹配: ${address.name}")
            }
            return this
        }

        /**
         * 应用预选的规格（购物车修改模式下）
         */
        private fun applyPreselectedSpecs() {
            // Tries the preselected spec string first, then the SKU id, and refreshes the spec
            // list only if one of them produced a non-empty map.
            if (dialogMode == DialogMode.MODIFY_CART_SKU) {
                Log.d("ProductDetailDialog", "=== 开始应用预选规格 ===")
                Log.d("ProductDetailDialog", "预选规格字符串: $preselectedSpecs")
                Log.d("ProductDetailDialog", "预选SKU ID: $preselectedSkuId")
                
                // Without a manager (product without SKUs, or Map data only) there is nothing to
                // preselect.
                if (skuManager == null) {
                    Log.e("ProductDetailDialog", "SkuManager 未初始化，无法应用预选规格")
                    return
                }
                
                // 获取当前可用的规格组
                val specificationGroups = skuManager?.specificationGroups ?: emptyList()
                Log.d("ProductDetailDialog", "当前规格组数量: ${specificationGroups.size}")
                specificationGroups.forEach { group ->
                    Log.d("ProductDetailDialog", "规格组: ${group.specType}, 选项: ${group.options.map { it.specValue }}")
                }
                
                // 优先尝试根据预选规格字符串设置选择状态
                var hasAppliedSpecs = false
                
                // The matching loop below only logs; the whole parsed map, unmatched entries
                // included, is passed to preSelectSpecifications, and any non-empty parse counts
                // as applied, so the SKU id fallback runs only when the string is empty or fails
                // to parse.
                if (!preselectedSpecs.isNullOrEmpty()) {
                    Log.d("ProductDetailDialog", "使用传入的规格数据进行预选: $preselectedSpecs")
                    
                    // 解析规格字符串并预选
                    val specMap = parseSkuSpecification(preselectedSpecs!!)
                    Log.d("ProductDetailDialog", "解析到规格数据: $specMap")
                    
                    if (specMap.isNotEmpty()) {
                        // 逐个验证规格匹配情况
                        specMap.forEach { (specType, specValue) ->
                            val matchingGroup = specificationGroups.find { it.specType == specType }
                            if (matchingGroup != null) {
                                val specOption = matchingGroup.options.find { it.specValue == specValue }
                                if (specOption != null) {
                                    Log.d("ProductDetailDialog", "找到匹配规格: $specType = $specValue")
                                } else {
                                    Log.w("ProductDetailDialog", "未找到匹配的规格选项: $specType = $specValue, 可用选项: ${matchingGroup.options.map { it.specValue }}")
                                }
                            } else {
                                Log.w("ProductDetailDialog", "未找到规格组: $specType, 可用规格组: ${specificationGroups.map { it.specType }}")
                            }
                        }
                        
                        // 批量应用预选规格
                        skuManager?.preSelectSpecifications(specMap)
                        hasAppliedSpecs = true
                        Log.d("ProductDetailDialog", "根据购物车规格批量预选完成")
                    }
                }
                
                // 如果没有成功应用规格预选，尝试通过skuId查找
                if (!hasAppliedSpecs && !preselectedSkuId.isNullOrEmpty()) {
                    Log.d("ProductDetailDialog", "尝试根据SKU ID查找规格: $preselectedSkuId")
                    
                    // 从当前商品数据中查找匹配的SKU
                    val targetSku = findSkuInProduct(preselectedSkuId!!)
                    if (targetSku != null) {
                        Log.d("ProductDetailDialog", "找到目标SKU: ${targetSku.id}, 规格字符串: ${targetSku.specification}")
                        
                        // 根据SKU的规格信息进行预选
                        val skuSpecMap = parseSkuSpecification(targetSku.specification)
                        Log.d("ProductDetailDialog", "解析到SKU规格数据: $skuSpecMap")
                        
                        // A SKU whose spec string is empty or malformed parses to an empty map,
                        // leaving nothing applied.
                        if (skuSpecMap.isNotEmpty()) {
                            skuManager?.preSelectSpecifications(skuSpecMap)
                            hasAppliedSpecs = true
                            Log.d("ProductDetailDialog", "根据SKU规格批量预选完成")
                        }
                    } else {
                        Log.w("ProductDetailDialog", "未找到预选的SKU: $preselectedSkuId")
                    }
                }
                
                // 强制刷新UI显示 - 只有在确实应用了预选规格时才刷新
                if (hasAppliedSpecs) {
                    Log.d("ProductDetailDialog", "开始刷新UI显示")
                    // Groups are read back from the manager after preselection so the adapter
                    // shows the new selected options.
                    val updatedSpecificationGroups = skuManager?.specificationGroups ?: emptyList()
                    
                    // 更新适配器数据并强制刷新UI
                    skuAdapter.setData(updatedSpecificationGroups.toMutableList())
                    
                    // 立即刷新
                    for (i in updatedSpecificationGroups.indices) {
                        // Each group row is notified individually now, and a full
                        // notifyDataSetChanged follows 300 ms later on the RecyclerView's message
                        // queue.
                        skuAdapter.notifyItemChanged(i)
                    }
                    
                    Log.d("ProductDetailDialog", "预选规格UI更新完成，规格组数量: ${updatedSpecificationGroups.size}")
                    
                    // 额外验证预选状态
                    updatedSpecificationGroups.forEach { group ->
                        val selectedOption = group.selectedOption
                        Log.d("ProductDetailDialog", "规格组: ${group.specType}, 选中选项: ${selectedOption?.specValue ?: "无"}")
                    }
                    
                    // 延迟再次刷新以确保UI正确显示
                    rcvProductDetailSkus?.postDelayed({
                        skuAdapter.notifyDataSetChanged()
                        Log.d("ProductDetailDialog", "延迟刷新完成")
                        
                        // 最终验证
                        val finalGroups = skuManager?.specificationGroups ?: emptyList()
                        finalGroups.forEach { group ->
                            val selectedOption = group.selectedOption
                            Log.d("ProductDetailDialog", "最终状态 - 规格组: ${group.specType}, 选中选项: ${selectedOption?.specValue ?: "无"}")
                        }
                    }, 300)
                } else {
                    Log.w("ProductDetailDialog", "未能应用任何预选规格")
                }
                
                Log.d("ProductDetailDialog", "=== 预选规格应用结束 ===")
            }
        }

        /**
         * 从当前商品中查找指定SKU
         */
        private fun findSkuInProduct(skuId: String): ShowCommodityApi.SkuItem? {
            // Returns null when no product bean is set, the product has no SKUs, or no SKU id
            // matches exactly.
            return currentProduct?.skus?.find { it.id == skuId }
        }

        /**
         * 解析SKU规格字符串
         * 例如: {"版本": "入门标配", "颜色": "白色"}
         */
        private fun parseSkuSpecification(specification: String?): Map<String, String> {
            // Null, empty or whitespace-only input yields an empty map before any parsing.
            if (specification.isNullOrBlank()) {
                return emptyMap()
            }
            
            try {
                // 使用Gson解析JSON格式的规格字符串
                // 需要处理单引号问题，将单引号替换为双引号
                val normalizedJson = specification.replace("'", "\"")
                
                val gson = Gson()
                val type = object : TypeToken<Map<String, String>>() {}.type
                val result = gson.fromJson<Map<String, String>>(normalizedJson, type)
                
                // A JSON null input makes fromJson return null, which is turned into an empty map.
                return result ?: emptyMap()
            } catch (e: Exception) {
                // Any parse failure gives an empty map, so callers treat malformed specs the same
                // as missing ones.
                Log.e("ProductDetailDialog", "解析SKU规格失败: $specification, 错误: ${e.message}")
                return emptyMap()
            }
        }

        /**
         * 根据模式更新按钮显示
         */
        private fun updateButtonsForMode() {
            // ADD_TO_CART and BUY_NOW show the same controls; the cart button adds to the cart in
            // both.
            when (dialogMode) {
                DialogMode.ADD_TO_CART -> {
                    // 显示地址栏、购物车按钮和立即购买按钮，隐藏提交按钮
                    llProductAddress?.visibility = View.VISIBLE
                    btnAddToCart?.visibility = View.VISIBLE
                    btnBuyNow?.visibility = View.VISIBLE
                    btnSubmit?.visibility = View.GONE
                    viewProductAddressLine?.visibility = View.VISIBLE

                    // 加载配送地址
                    loadDeliveryAddress()
                }
                DialogMode.BUY_NOW -> {
                    // 显示地址栏、购物车按钮和立即购买按钮，隐藏提交按钮
                    llProductAddress?.visibility = View.VISIBLE
                    btnAddToCart?.visibility = View.VISIBLE
                    btnBuyNow?.visibility = View.VISIBLE
                    btnSubmit?.visibility = View.GONE
                    viewProductAddressLine?.visibility = View.VISIBLE

                    // 加载配送地址
                    loadDeliveryAddress()
                }
                // Hiding the address row does not stop the address request that init has already
                // started.
                DialogMode.MODIFY_CART_SKU -> {
                    // 隐藏地址栏、购物车按钮和立即购买按钮，只显示提交按钮
                    llProductAddress?.visibility = View.GONE
                    btnBuyNow?.visibility = View.GONE
                    btnAddToCart?.visibility = View.GONE
                    btnSubmit?.visibility = View.VISIBLE
                    viewProductAddressLine?.visibility = View.GONE
                }
            }
        }

        /**
         * 更新数量显示
         */
        private fun updateQuantityDisplay() {
            // The enabled states mirror the click guards: at 1 the minus button is disabled, at 99
            // the plus button is disabled.
            tvQuantity?.text = currentQuantity.toString()
            
            // 根据数量更新加减按钮状态
            tvQuantityMinus?.isEnabled = currentQuantity > 1
            tvQuantityPlus?.isEnabled = currentQuantity < 99
        }

        /**
         * 处理加入购物车操作
         */
        private fun handleAddToCart() {
            // Selection is read before the checks; the completeness check only blocks when a
            // manager exists and reports false, because a null manager compares as null, not
            // false.
            val selectedSku = skuManager?.currentSelectedSku
            val selectedSpecs = skuManager?.currentSelectedSpecifications ?: emptyMap()
            
            // 检查是否需要选择SKU
             if (skuManager?.isSpecificationComplete == false) {
                 ToastUtils.show("请选择完整的商品规格")
                 Log.d("ProductDetailDialog", "请选择完整的商品规格")
                 return
             }

            // 确保有有效的skuId
            val skuId = selectedSku?.id
            // Every mode needs a non-empty SKU id, so a product without SKUs cannot be added,
            // bought through this path or modified.
            if (skuId.isNullOrEmpty()) {
                ToastUtils.show("请选择商品规格")
                Log.d("ProductDetailDialog", "SKU ID为空，无法操作")
                return
            }
            
            // 根据模式处理不同的逻辑
            when (dialogMode) {
                // Success is reported asynchronously from addToShoppingCart; the dialog stays open
                // until the response arrives.
                DialogMode.ADD_TO_CART -> {
                    // 调用API：添加购物车操作
                    addToShoppingCart(skuId, currentQuantity)
                    Log.d("ProductDetailDialog", "加入购物车: 数量=$currentQuantity, SKU=${selectedSku?.id ?: "无"}, 规格=$selectedSpecs")
                }
                // Same request as ADD_TO_CART, also accumulating onto any existing cart quantity.
                DialogMode.BUY_NOW -> {
                    // 调用API：添加购物车操作
                    addToShoppingCart(skuId, currentQuantity)
                    Log.d("ProductDetailDialog", "加入购物车: 数量=$currentQuantity, SKU=${selectedSku?.id ?: "无"}, 规格=$selectedSpecs")
                }
                DialogMode.MODIFY_CART_SKU -> {
                    // No request is sent here; the listener receives cart id 0 when none was
                    // parsed, and the dialog closes at once.
                    listener?.onModifyCartSku(cartItemId ?: 0L, selectedSku, selectedSpecs, currentQuantity)
                    Log.d("ProductDetailDialog", "修改购物车SKU: 购物车ID=$cartItemId, 数量=$currentQuantity, SKU=${selectedSku?.id ?: "无"}, 规格=$selectedSpecs")
                    dismiss() // 修改SKU时需要手动关闭dialog
                }
            }
        }
        
        /**
         * 调用API添加商品到购物车
         */
        private fun addToShoppingCart(skuId: String, quantity: Int) {
            // The request is tied to the dialog's lifecycle by casting it to LifecycleOwner.
            val userId = Constants.getCurrentUserId()
            Log.d("ProductDetailDialog", "开始加入购物车: skuId=$skuId, quantity=$quantity, userId=$userId")
            
            EasyHttp.post(dialog as LifecycleOwner)
                .api(
                    AddShoppingCartApi()
                        .setSkuId(skuId)
                        .setCartSkuNum(quantity)
                        .setUserId(userId)
                        .setIsCumulative(true) // 加入购物车使用累加模式
                )
                .request(object : OnHttpListener<HttpData<AddShoppingCartApi.Bean>> {
                    // A null response body does nothing: no toast, no callback, and the dialog
                    // stays open.
                    override fun onSucceed(data: HttpData<AddShoppingCartApi.Bean>?) {
                        data?.let {
                            Log.d("ProductDetailDialog", "加入购物车成功: ${it.message}")
                            ToastUtils.show("已加入购物车")
                            
                            // 获取当前选中的SKU和规格信息
                             val selectedSku = skuManager?.currentSelectedSku
                             val selectedSpecs = skuManager?.currentSelectedSpecifications ?: emptyMap()
                            
                            // 通知监听器并关闭弹窗
                            listener?.onAddToCart(currentQuantity, selectedSku, selectedSpecs)
                            dismiss()
                        }
                    }
                    
                    // On failure the dialog stays open so the user can retry.
                    override fun onFail(e: Exception) {
                        Log.e("ProductDetailDialog", "加入购物车失败: ${e.message}")
                        ToastUtils.show("加入购物车失败，请重试")
                    }
                })
        }

        /**
         * 处理立即购买操作
         */
        private fun handleBuyNow() {
            // Unlike handleAddToCart, an incomplete selection returns without a toast, and no SKU
            // id is required, so with no manager the checkout item carries an empty skuId and
            // falls back to product-level image and price.
            val selectedSku = skuManager?.currentSelectedSku
            val selectedSpecs = skuManager?.currentSelectedSpecifications ?: emptyMap()
            
            // 检查是否需要选择SKU
             if (skuManager?.isSpecificationComplete == false) {
                 Log.d("ProductDetailDialog", "请选择完整的商品规格")
                 return
             }
            
            // The checkout item uses id 0, the same formatted spec text for subtitle and
            // specification, the SKU's first image before the product's, and availableQuantity 0
            // when no SKU is selected.
            Log.d("ProductDetailDialog", "立即购买: 数量=$currentQuantity, SKU=${selectedSku?.id ?: "无"}, 规格=$selectedSpecs")
            
            // 构造购物车数据并跳转到订单结算页面
            currentProduct?.let { product ->
                val cartItem = ShoppingCartBean(
                    id = 0,
                    commodityId = product.id ?: "",
                    skuId = selectedSku?.id ?: "",
                    title = product.name ?: "未知商品",
                    subtitle = formatSelectedSpecs(selectedSpecs),
                    specification = formatSelectedSpecs(selectedSpecs),
                    imgPath = selectedSku?.img_path?.firstOrNull() ?: product.img_path?.firstOrNull() ?: "",
                    price = selectedSku?.price ?: product.sell_price,
                    quantity = currentQuantity,
                    isSelected = true,
                    status = product.state, // 商品状态
                    availableQuantity = selectedSku?.available_num ?: 0 // 可用数量
                )
                
                // 跳转到订单结算页面，传递当前选择的地址
                OrderCheckoutActivity.start(context, arrayListOf(cartItem), currentAddress)
                Log.d("ProductDetailDialog", "跳转到订单结算页面，商品: ${cartItem.title}")
            }
            
            // 通知监听器并关闭弹窗
            listener?.onBuyNow(currentQuantity, selectedSku, selectedSpecs)
            // onBuyNow and dismiss run even when currentProduct is null and no checkout screen was
            // started.
            dismiss()
        }

        /**
         * 格式化规格显示
         */
        private fun formatSelectedSpecs(selectedSpecs: Map<String, String>): String {
            // Joins spec values in the map's iteration order, with no group names; for example
            // {"版本":"入门标配","颜色":"白色"} gives "入门标配 白色", and an empty map gives the default-spec
            // label.
            return if (selectedSpecs.isEmpty()) {
                "默认规格"
            } else {
                selectedSpecs.values.joinToString(" ")
            }
        }

        /**
         * 从Map更新原始商品信息显示
         */
        private fun updateRawProductInfoFromMap(productData: Map<String, Any>, deliveryAddress: String) {
            tvProductAddress?.text = deliveryAddress
            
            // Map values must have the exact runtime type: a name that isn't a String shows as
            // empty text.
            tvProductName?.text = (productData["name"] as? String) ?: ""
            
            // 从Map中提取价格信息
            val price = (productData["sell_price"] as? Double) ?: 0.0
            // sell_price must be a Double; an Int, a Long or a String falls back to 0.0.
            tvProductPrice?.text = TextFormatUtils.formatSimplePrice(price)
            
            // 加载商品图片
            val imgPath = productData["img_path"] as? List<*>
            // Uses the first element only if it is a String; otherwise the placeholder image is
            // shown.
            val imagePath = if (imgPath?.isNotEmpty() == true) {
                imgPath.firstOrNull() as? String ?: ""
            } else ""
            
            if (imagePath.isNotEmpty()) {
                GlideApp.with(context)
                    .load(imagePath)
                    .placeholder(R.drawable.guide_1_bg)
                    .error(R.drawable.guide_1_bg)
                    .into(ivProductImage!!)
            } else {
                ivProductImage?.setImageResource(R.drawable.guide_1_bg)
            }
        }

        /**
         * 从Map初始化SKU数据
         */
        private fun initSkuDataFromMap(productData: Map<String, Any>) {
            // 解析SKU数据
            val skuList = (productData["skus"] as? List<*>)?.mapNotNull { skuData ->
                val skuMap = skuData as? Map<*, *>
                // Entries that are not maps are dropped by mapNotNull; available_num must be an
                // Int and price a Double, else 0 and 0.0, and the img_path cast does not check its
                // element types.
                skuMap?.let {
                    ProductSkuBean(
                        id = it["id"] as? String ?: "",
                        available_num = it["available_num"] as? Int ?: 0,
                        img_path = (it["img_path"] as? List<String>) ?: emptyList(),
                        sell_price = it["price"] as? Double ?: 0.0,
                        specification = it["specification"] as? String ?: ""
                    )
                }
            } ?: emptyList()
            
            Log.d("ProductDetailDialog", "解析到${skuList.size}个SKU")
            
            // Same manager wiring as initSkuData, but no preselection follows because only the
            // bean overload schedules applyPreselectedSpecs.
            if (skuList.isNotEmpty()) {
                // 初始化SKU管理器
                val manager = SkuManager()
                manager.setOnSkuChangedListener(object : SkuManager.OnSkuChangedListener {
                    override fun onSkuChanged(sku: ProductSkuBean?) {
                        updateProductInfoWithSku(sku)
                    }
                })
                manager.initSkuData(skuList)
                skuManager = manager
                
                // 更新规格选择列表
                val specificationGroups = manager.specificationGroups ?: emptyList()
                skuAdapter.setData(specificationGroups.toMutableList())
                rcvProductDetailSkus?.visibility = if (specificationGroups.isNotEmpty()) View.VISIBLE else View.GONE
                
                Log.d("ProductDetailDialog", "SKU管理器初始化完成(Map数据)，规格组数量: ${specificationGroups.size}")
            } else {
                // 没有SKU数据，隐藏相关UI
                rcvProductDetailSkus?.visibility = View.GONE
                Log.d("ProductDetailDialog", "商品无SKU数据")
            }
        }

        /**
         * 处理地址选择
         */
        private fun handleAddressSelection() {
            // 启动地址选择页面
            val activity = context as? Activity
            // Needs an Activity context; the result comes back to that activity's onActivityResult
            // under REQUEST_CODE_ADDRESS_LIST, and the picker is opened in select mode.
            if (activity != null) {
                val intent = Intent(activity, AddressListActivity::class.java)
                intent.putExtra("selectMode", true)
                activity.startActivityForResult(intent, REQUEST_CODE_ADDRESS_LIST)
                Log.d("ProductDetailDialog", "启动地址选择页面")
            } else {
                Log.e("ProductDetailDialog", "Context不是Activity类型，无法启动地址选择")
            }
        }

        /**
         * 处理地址选择结果
         */
        fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // Cancelled or unrelated results are ignored, leaving the current address untouched.
            if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_ADDRESS_LIST) {
                val selectedAddress = data?.getParcelableExtra<AddressBean>("selectedAddress")
                if (selectedAddress != null) {
                    currentAddress = selectedAddress
                    // Stores the id with AddressManager; loadDeliveryAddress matches server
                    // addresses against AddressManager.getSelectedAddressId().
                    AddressManager.setSelectedAddressId(selectedAddress.id)
                    updateAddressDisplay(selectedAddress)
                    listener?.onAddressSelected(selectedAddress)
                    Log.d("ProductDetailDialog", "选择地址成功：${selectedAddress.name}, ID: ${selectedAddress.id}")
                } else {
                    Log.d("ProductDetailDialog", "未选择地址")
                }
            }
        }

        /**
         * 更新地址显示
         */
        fun updateAddressDisplay(address: AddressBean) {
            // Parts are joined with no separators and without the prefix that displayNoAddressInfo
            // uses.
            val addressText = "${address.province}${address.city}${address.district}${address.detailAddress}"
            tvProductAddress?.text = addressText
        }

        /**
         * 加载配送地址
         */
        private fun loadDeliveryAddress() {
            // 防重复请求机制
            if (hasLoadedAddress) {
                Log.d("ProductDetailDialog", "地址数据已加载，跳过重复请求")
                return
            }
            // Set before the request is sent, so a failure or a context that is not a
            // LifecycleOwner also counts as loaded.
            hasLoadedAddress = true
            
            // 检查缓存地址ID
            val cachedAddressId = AddressManager.getSelectedAddressId()
            Log.d("ProductDetailDialog", "开始加载地址列表，缓存地址ID: ${cachedAddressId ?: "无"}")
            
            // 发起网络请求获取地址列表
            val userId = Constants.getCurrentUserId()
            val context = context
            // The request is only possible when the builder's context is itself a LifecycleOwner;
            // otherwise the no-address text is shown at once.
            if (context is LifecycleOwner) {
                EasyHttp.post(context)
                    .api(GetAddressListApi().setUserAccount(userId))
                    .request(object : OnHttpListener<HttpData<List<GetAddressListApi.AddressInfo>>> {
                        override fun onSucceed(result: HttpData<List<GetAddressListApi.AddressInfo>>?) {
                            // Picks the cached id first, then the first default, then the first
                            // entry: with cache "a2" and [a1 default, a2] it picks a2; without a
                            // cache match, a1. A null cached id matches any entry whose id is
                            // null, and an empty list shows the no-address text.
                            val addressList = result?.data ?: emptyList()
                            // 优先匹配缓存地址，其次默认地址，最后取第一个
                            val matched = addressList.find { it.id == cachedAddressId }
                                ?: addressList.find { it.isDefault == true }
                                ?: addressList.firstOrNull()
                            if (matched != null) {
                                val address = convertToAddressBean(matched)
                                currentAddress = address
                                updateAddressDisplay(address)
                            } else {
                                displayNoAddressInfo()
                            }
                        }

                        // A failed request clears currentAddress, so buy-now passes no address to
                        // checkout.
                        override fun onFail(e: Exception) {
                            displayNoAddressInfo()
                        }
                    })
            } else {
                Log.e("ProductDetailDialog", "Context不是LifecycleOwner类型，无法发起网络请求")
                displayNoAddressInfo() // 无法请求时显示默认信息
            }
        }
        
        
        /**
         * 转换API地址信息
         */
        fun convertToAddressBean(apiAddress: GetAddressListApi.AddressInfo): AddressBean {
            // Null fields become empty strings or false, and operateTime fills both the creation
            // and update times.
            return AddressBean(
                id = apiAddress.id ?: "",
                name = apiAddress.recipient ?: "",
                phone = apiAddress.recipientTel ?: "",
                province = apiAddress.province ?: "",
                city = apiAddress.city ?: "",
                district = apiAddress.area ?: "",
                detailAddress = apiAddress.detailAddress ?: "",
                isDefault = apiAddress.isDefault ?: false,
                createTime = apiAddress.operateTime ?: "",
                updateTime = apiAddress.operateTime ?: ""
            )
        }
        
        /**
         * 显示无地址信息
         */
        fun displayNoAddressInfo() {
            // Also clears currentAddress, so later checkout launches receive null.
            tvProductAddress?.text = "配送至：请选择收货地址"
            currentAddress = null
        }
    }
}
