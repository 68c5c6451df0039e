/*
 * Binds each ShoppingCartBean into one cart-row layout and reports taps on that row through
 * callbacks supplied by the caller. onBindView fills in the image, title, spec, price and
 * quantity. It then decides which views show from goodsState, skuAvailableNum and the adapter-wide
 * manage flag, sets the low-stock hint and attaches the click handlers. The handlers change at
 * most the row's own views and pass the position, plus a new value or the bean, to the listeners;
 * the bean itself is not changed here. The listeners and isManageMode are the state all holders
 * share, and setManageMode rebinds every row so each one reads the flag again.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.hjq.shape.layout.ShapeLinearLayout
import com.hjq.shape.view.ShapeTextView
import com.view.text.addTag
import com.view.text.config.TagConfig
import com.view.text.config.Type
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.bean.ShoppingCartBean
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.utils.TextFormatUtils

/**
 * 购物车适配器
 */
class ShoppingCartAdapter(context: Context) : AppAdapter<ShoppingCartBean>(context) {

    /**
     * Each callback is nullable and is invoked with a safe call, so a tap whose listener was never
     * set only logs. Each setter replaces any earlier listener.
     */
    private var onItemSelectListener: ((position: Int, isSelected: Boolean) -> Unit)? = null
    /**
     * Receives the row position and the quantity after the step, not the size of the change. For
     * example, a decrease from 4 passes 3.
     */
    private var onQuantityChangeListener: ((position: Int, quantity: Int) -> Unit)? = null
    private var onItemDeleteListener: ((position: Int) -> Unit)? = null
    private var onSpecClickListener: ((position: Int, item: ShoppingCartBean) -> Unit)? = null
    /**
     * The product image and the title both use this listener, so both taps reach the same handler
     * with the same arguments.
     */
    private var onItemClickListener: ((position: Int, item: ShoppingCartBean) -> Unit)? = null
    /**
     * Read in every branch of onBindView to swap the quantity stepper for the delete icon. Only
     * setManageMode changes it.
     */
    private var isManageMode: Boolean = false

    fun setOnItemSelectListener(listener: (position: Int, isSelected: Boolean) -> Unit) {
        onItemSelectListener = listener
    }

    fun setOnQuantityChangeListener(listener: (position: Int, quantity: Int) -> Unit) {
        onQuantityChangeListener = listener
    }

    fun setOnItemDeleteListener(listener: (position: Int) -> Unit) {
        onItemDeleteListener = listener
    }

    fun setOnSpecClickListener(listener: (position: Int, item: ShoppingCartBean) -> Unit) {
        onSpecClickListener = listener
    }

    fun setOnItemClickListener(listener: (position: Int, item: ShoppingCartBean) -> Unit) {
        onItemClickListener = listener
    }

    fun setManageMode(isManageMode: Boolean) {
        this.isManageMode = isManageMode
        // The flag is read only while a row is bound, so every row has to be bound again for its
        // stepper and delete icon to switch.
        notifyDataSetChanged()
    }

    /**
     * viewType is ignored, so every row uses the same holder and the same shopping_cart_item
     * layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder()
    }

    /**
     * An inner class, so the holder reads the adapter's listeners, isManageMode and context
     * directly.
     */
    inner class ViewHolder : AppViewHolder(R.layout.shopping_cart_item) {

        /**
         * Each lookup runs once per holder, on first access, and the result is reused across
         * binds. Every use goes through a safe call, so a view missing from the layout is skipped
         * rather than failing.
         */
        private val llContainer by lazy { findViewById<ShapeLinearLayout>(R.id.ll_cart_item_container) }
        private val ivSelect by lazy { findViewById<ImageView>(R.id.cb_cart_item_select) }
        private val ivNoSelect by lazy { findViewById<ImageView>(R.id.cb_cart_item_no_select) }
        private val ivProduct by lazy { findViewById<ImageView>(R.id.iv_cart_product_image) }
        private val tvTitle by lazy { findViewById<TextView>(R.id.tv_cart_product_title) }
        private val tvSpec by lazy { findViewById<TextView>(R.id.tv_cart_product_spec) }
        private val tvPrice by lazy { findViewById<TextView>(R.id.tv_cart_product_price) }
        private val btnDecrease by lazy { findViewById<ShapeTextView>(R.id.btn_quantity_decrease) }
        private val tvQuantity by lazy { findViewById<TextView>(R.id.tv_quantity) }
        private val btnIncrease by lazy { findViewById<ShapeTextView>(R.id.btn_quantity_increase) }
        private val llQuantityDecreaseIncrease by lazy { findViewById<LinearLayout>(R.id.ll_quantity_decrease_increase) }
        private val imgCartItemDel by lazy { findViewById<ImageView>(R.id.img_cart_item_del) }
        private val tvCartProductRemoveOutOfStock by lazy { findViewById<TextView>(R.id.tv_cart_product_remove_out_of_stock) }
        private val llCartProductImageInfo by lazy { findViewById<ShapeLinearLayout>(R.id.ll_cart_product_image_info) }
        private val tvCartProductImageInfo by lazy { findViewById<TextView>(R.id.tv_cart_product_image_info) }
        private val tvCartItemReset by lazy { findViewById<TextView>(R.id.tv_cart_item_reset) }
        private val tvInventoryTips by lazy { findViewById<TextView>(R.id.tv_inventory_tips) }

        override fun onBindView(position: Int) {
            // This position is also captured by the click handlers set up below, so a handler
            // reports the position the row had at its last bind.
            val item = getItem(position)

            // 设置选择状态
            ivSelect?.setImageResource(
                if (item.isSelected) R.drawable.ic_cart_radio_checked
                else R.drawable.ic_cart_radio_unchecked
            )

            // 设置商品图片
            ivProduct?.let {
                // Loads with the adapter's context. CenterCrop runs before RoundedCorners, so the
                // corners are cut on the cropped bitmap. The radius is the dp_4 dimension in
                // pixels, truncated to an int.
                GlideApp.with(this@ShoppingCartAdapter.context)
                    .load(item.imageUrl)
                    .transform(
                        MultiTransformation(
                            CenterCrop(),
                            RoundedCorners(this@ShoppingCartAdapter.context.resources.getDimension(com.hjq.base.R.dimen.dp_4).toInt())
                        )
                    )
                    .into(it)
            }

            // 设置商品标题
            tvTitle?.apply {
                // The plain title is set again on every bind, before the state branches below may
                // add an image tag in front of it.
                text = item.title
            }
            // 设置商品规格
            tvSpec?.text = item.spec

            // 设置商品价格
            tvPrice?.text = TextFormatUtils.formatSimplePrice(item.price)

            // 设置商品数量
            tvQuantity?.text = item.quantity.toString()

            Log.d("ShoppingCartAdapter", "商品状态: ${TextFormatUtils.formatSimplePrice(item.price)}")

            // 调试信息：显示商品状态
            Log.d("ShoppingCartAdapter", "商品状态: ${item.goodsState}, 图标显示: ${
                when (item.goodsState) {
                    1 -> "预售"
                    7 -> "预约"
                    else -> "无"
                }
            }")

            // 设置按钮是否可启用
            btnDecrease?.isEnabled = item.quantity > 1
            // Dimmed to half opacity while disabled, which this check allows at quantity 1 or below.
            btnDecrease?.alpha = if (item.quantity > 1) 1.0f else 0.5f


            // Each branch below sets the visibility of the same nine views: both select icons, the
            // image info overlay, spec, price, the unavailable notice, the reset label, the
            // stepper and the delete icon. A reused holder therefore keeps none of these settings
            // from the item it showed before.
            val goodsStateView = item.goodsState
            // 根据商品状态设置不同的布局
            when (goodsStateView) {
                // The first two select-icon lines are overridden by the manage-mode block below.
                // In manage mode the selectable icon and the delete icon show; otherwise only the
                // non-selectable icon shows, with neither stepper nor delete icon. Spec is
                // INVISIBLE rather than GONE, so it still takes up its space.
                3 -> {
                    // 售罄状态
                    ivSelect?.visibility = View.GONE
                    ivNoSelect?.visibility = View.VISIBLE
                    llCartProductImageInfo?.visibility = View.VISIBLE
                    tvCartProductImageInfo?.text = "商品售罄"
                    tvSpec?.visibility = View.INVISIBLE
                    tvPrice?.visibility = View.GONE
                    tvCartProductRemoveOutOfStock?.visibility = View.VISIBLE
                    tvCartProductRemoveOutOfStock?.text = "宝贝已售空，瞧瞧别的吧～"
                    tvCartItemReset?.visibility = View.GONE
                    if (isManageMode) {
                        llQuantityDecreaseIncrease?.visibility = View.GONE
                        imgCartItemDel?.visibility = View.VISIBLE
                        ivSelect?.visibility = View.VISIBLE
                        ivNoSelect?.visibility = View.GONE
                    } else {
                        llQuantityDecreaseIncrease?.visibility = View.GONE
                        imgCartItemDel?.visibility = View.GONE
                        ivSelect?.visibility = View.GONE
                        ivNoSelect?.visibility = View.VISIBLE
                    }
                }
                // Same layout as state 3; only the overlay text and the notice text differ. The
                // manage-mode block again decides which select icon ends up visible.
                4 -> {
                    // 下架状态
                    ivSelect?.visibility = View.GONE
                    ivNoSelect?.visibility = View.VISIBLE
                    llCartProductImageInfo?.visibility = View.VISIBLE
                    tvCartProductImageInfo?.text = "商品下架"
                    tvSpec?.visibility = View.INVISIBLE
                    tvPrice?.visibility = View.GONE
                    tvCartProductRemoveOutOfStock?.visibility = View.VISIBLE
                    tvCartProductRemoveOutOfStock?.text = "宝贝已无法购买，瞧瞧别的吧～"
                    tvCartItemReset?.visibility = View.GONE
                    if (isManageMode) {
                        llQuantityDecreaseIncrease?.visibility = View.GONE
                        imgCartItemDel?.visibility = View.VISIBLE
                        ivSelect?.visibility = View.VISIBLE
                        ivNoSelect?.visibility = View.GONE
                    } else {
                        llQuantityDecreaseIncrease?.visibility = View.GONE
                        imgCartItemDel?.visibility = View.GONE
                        ivSelect?.visibility = View.GONE
                        ivNoSelect?.visibility = View.VISIBLE
                    }
                }
                // The row stays selectable, as in the ordinary branch. The stepper shows outside
                // manage mode and the delete icon inside it, and a presale image tag is placed
                // before the title.
                1 -> {
                    // 预售状态（标题前添加标签）
                    ivSelect?.visibility = View.VISIBLE
                    ivNoSelect?.visibility = View.GONE
                    llCartProductImageInfo?.visibility = View.GONE
                    tvSpec?.visibility = View.VISIBLE
                    tvPrice?.visibility = View.VISIBLE
                    tvCartProductRemoveOutOfStock?.visibility = View.GONE
                    tvTitle?.apply {
                        // The TagConfig gets the presale drawable and a right margin of 2 and is
                        // passed to the title's addTag. This happens on every bind in this state,
                        // after the title text was set again above.
                        TagConfig(Type.IMAGE).apply {
                            imageResource = R.drawable.product_detail_llpresale_ic
                            setMarginRight(2)
                            addTag(this)
                        }

                    }
                    tvCartItemReset?.visibility = View.GONE
                    // Unlike states 3 and 4, manage mode here leaves the select icons as set above
                    // and only swaps the stepper for the delete icon.
                    if (isManageMode) {
                        llQuantityDecreaseIncrease?.visibility = View.GONE
                        imgCartItemDel?.visibility = View.VISIBLE
                    } else {
                        llQuantityDecreaseIncrease?.visibility = View.VISIBLE
                        imgCartItemDel?.visibility = View.GONE
                    }
                }
                // Same layout as state 1 except for the tag drawable, which is the reservation
                // icon.
                7 -> {
                    // 预约状态（标题前添加标签）
                    ivSelect?.visibility = View.VISIBLE
                    ivNoSelect?.visibility = View.GONE
                    llCartProductImageInfo?.visibility = View.GONE
                    tvSpec?.visibility = View.VISIBLE
                    tvPrice?.visibility = View.VISIBLE
                    tvCartProductRemoveOutOfStock?.visibility = View.GONE
                    tvTitle?.apply {
                        TagConfig(Type.IMAGE).apply {
                            imageResource = R.drawable.product_deyail_name_reservation_ic
                            setMarginRight(2)
                            addTag(this)
                        }
                    }
                    tvCartItemReset?.visibility = View.GONE
                    if (isManageMode) {
                        llQuantityDecreaseIncrease?.visibility = View.GONE
                        imgCartItemDel?.visibility = View.VISIBLE
                    } else {
                        llQuantityDecreaseIncrease?.visibility = View.VISIBLE
                        imgCartItemDel?.visibility = View.GONE
                    }
                }
                // State 2 splits on SKU stock. With skuAvailableNum at 0 or below, the row becomes
                // non-selectable and shows the prompt to choose a spec again. From 1 up, it shows
                // like an ordinary row.
                2 -> {
                    // 判断 SKU 可售库存
                    if (item.skuAvailableNum < 1) {
                        // The non-selectable icon stays in both modes, because the manage-mode
                        // block below only toggles the stepper and the delete icon. The reset
                        // label is made visible only in this case.
                        ivSelect?.visibility = View.GONE
                        ivNoSelect?.visibility = View.VISIBLE
                        llCartProductImageInfo?.visibility = View.GONE
                        tvCartProductImageInfo?.text = "商品sku库存不足"
                        tvSpec?.visibility = View.INVISIBLE
                        tvPrice?.visibility = View.GONE
                        tvCartProductRemoveOutOfStock?.visibility = View.VISIBLE
                        tvCartProductRemoveOutOfStock?.text = "请重新选择商品规格"
                        tvCartItemReset?.visibility = View.VISIBLE
                        if (isManageMode) {
                            llQuantityDecreaseIncrease?.visibility = View.GONE
                            imgCartItemDel?.visibility = View.VISIBLE
                        } else {
                            llQuantityDecreaseIncrease?.visibility = View.GONE
                            imgCartItemDel?.visibility = View.GONE
                        }
                    } else {
                        // 库存充足
                        ivSelect?.visibility = View.VISIBLE
                        // From here the stocked row matches the ordinary branch, including
                        // clearing any compound drawables on the title.
                        ivNoSelect?.visibility = View.GONE
                        llCartProductImageInfo?.visibility = View.GONE
                        tvSpec?.visibility = View.VISIBLE
                        tvPrice?.visibility = View.VISIBLE
                        tvCartProductRemoveOutOfStock?.visibility = View.GONE
                        tvTitle?.apply {
                            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                        }
                        tvCartItemReset?.visibility = View.GONE
                        if (isManageMode) {
                            llQuantityDecreaseIncrease?.visibility = View.GONE
                            imgCartItemDel?.visibility = View.VISIBLE
                        } else {
                            llQuantityDecreaseIncrease?.visibility = View.VISIBLE
                            imgCartItemDel?.visibility = View.GONE
                        }
                    }
                }
                else -> {
                    // 无标签
                    ivSelect?.visibility = View.VISIBLE
                    // Any goodsState not matched above, such as 0 or 5, gets an ordinary
                    // selectable row.
                    ivNoSelect?.visibility = View.GONE
                    llCartProductImageInfo?.visibility = View.GONE
                    tvSpec?.visibility = View.VISIBLE
                    tvPrice?.visibility = View.VISIBLE
                    tvCartProductRemoveOutOfStock?.visibility = View.GONE
                    tvTitle?.apply {
                        setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    }
                    tvCartItemReset?.visibility = View.GONE
                    if (isManageMode) {
                        llQuantityDecreaseIncrease?.visibility = View.GONE
                        imgCartItemDel?.visibility = View.VISIBLE
                    } else {
                        llQuantityDecreaseIncrease?.visibility = View.VISIBLE
                        imgCartItemDel?.visibility = View.GONE
                    }
                }
            }

            // 更新库存提示
            updateInventoryTips(item)
            // 设置按钮点击事件
            setupListeners(position, item)
        }

        /**
         * Runs after the state branches, whatever the state. For example, skuAvailableNum 3 shows
         * the hint with 3, while 0, a negative value, or 5 and above hide it.
         */
        private fun updateInventoryTips(item: ShoppingCartBean) {
            // 库存为1~4件时显示库存不足提示
            if (item.skuAvailableNum < 5 && item.skuAvailableNum > 0) {
                tvInventoryTips?.visibility = View.VISIBLE
                tvInventoryTips?.text = "库存不足，仅剩${item.skuAvailableNum}件"
            } else {
                tvInventoryTips?.visibility = View.GONE
            }
        }

        /**
         * Called at the end of each bind, so each handler replaces the one from the previous item
         * and captures this bind's position and bean.
         */
        private fun setupListeners(position: Int, item: ShoppingCartBean) {
            // 选择框点击事件
            ivSelect?.setOnClickListener {
                // The new state is the negation of item.isSelected as captured at bind time. The
                // icon is flipped here but the bean is not, so a second tap before a rebind
                // computes the same value unless that bean's isSelected is updated in between.
                val newSelectState = !item.isSelected
                ivSelect?.setImageResource(
                    if (newSelectState) R.drawable.ic_cart_radio_checked
                    else R.drawable.ic_cart_radio_unchecked
                )
                // The listener receives the new state, not the old one; for example, tapping an
                // unchecked row passes true.
                onItemSelectListener?.invoke(position, newSelectState)
                Log.d("ShoppingCartAdapter", "商品选择状态变化: position=$position, isSelected=$newSelectState")
            }

            // 减少数量按钮点击事件
            btnDecrease?.setOnClickListener {
                // The floor is 1. A tap at quantity 1 does nothing except log, and the button is
                // disabled there.
                if (item.quantity > 1) {
                    // Computed from the bound bean, as in the increase handler below. From
                    // quantity 4 a tap gives 3, and a second tap gives 3 again unless the bean's
                    // quantity is updated in between.
                    val newQuantity = item.quantity - 1
                    tvQuantity?.text = newQuantity.toString()
                    // Applies the enabled and alpha rule from onBindView to the new value.
                    // Stepping from 2 to 1 disables the button and dims it to 0.5 at once.
                    btnDecrease?.isEnabled = newQuantity > 1
                    btnDecrease?.alpha = if (newQuantity > 1) 1.0f else 0.5f
                    onQuantityChangeListener?.invoke(position, newQuantity)
                    Log.d("ShoppingCartAdapter", "减少商品数量: position=$position, quantity=$newQuantity")
                } else {
                    // 数量已经是1，不能再减少
                    Log.d("ShoppingCartAdapter", "商品数量已为最小值1，无法继续减少")
                }
            }

            // 增加数量按钮点击事件
            btnIncrease?.setOnClickListener {
                // This handler applies no bound of its own. The displayed count is set before the
                // listener is told; for example, quantity 5 shows and reports 6.
                val newQuantity = item.quantity + 1
                tvQuantity?.text = newQuantity.toString()
                onQuantityChangeListener?.invoke(position, newQuantity)
                Log.d("ShoppingCartAdapter", "增加商品数量: position=$position, quantity=$newQuantity")
            }

            // 删除按钮点击事件
            imgCartItemDel?.let {
                // The listener receives only the position; nothing on the row changes here.
                it.setOnClickListener {
                    onItemDeleteListener?.let {
                        it(position)
                    }
                    Log.d("ShoppingCartAdapter", "删除商品: position=$position, title=${item.title}")
                }
            }

            // 商品规格点击事件
            tvSpec?.setOnClickListener {
                // Passes the bound bean along with its position, so the listener can read its spec
                // and other fields.
                onSpecClickListener?.invoke(position, item)
                Log.d("ShoppingCartAdapter", "点击商品规格: position=$position, spec=${item.spec}")
            }

            // 商品图片点击事件
            ivProduct?.setOnClickListener {
                // The image tap and the title tap below call the same listener with identical
                // arguments.
                onItemClickListener?.invoke(position, item)
                Log.d("ShoppingCartAdapter", "点击商品图片: position=$position, title=${item.title}")
            }

            // 商品标题点击事件
            tvTitle?.setOnClickListener {
                onItemClickListener?.invoke(position, item)
                Log.d("ShoppingCartAdapter", "点击商品标题: position=$position, title=${item.title}")
            }
        }
    }
}
