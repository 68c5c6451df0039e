/*
 * Binds product items into list rows that each show a check icon, a rounded product image, spec
 * text parsed from JSON and a quantity stepper with an editable field. Every row handler first
 * changes the bound ProductItem in place (isSelected or quantity) and then reports through the
 * single OnItemActionListener, so the listener always sees the item already updated. Quantity is
 * held between 1 and maxQuantity: decrementing at 1 asks to delete instead of reaching 0, and
 * typed values are clamped. On each bind the holder detaches its previous text watcher before
 * writing the new quantity and attaches a fresh one afterwards.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.hjq.base.BaseDialog
import com.hjq.shape.view.ShapeTextView
import com.hjq.toast.ToastUtils
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.ui.dialog.CommonConfirmDialog
import com.quavobex.taole.ui.dialog.backpack.ProductSelectionDialog
import org.json.JSONObject

/**
 * 商品选择对话框列表适配器
 */
class ProductSelectionAdapter(context: Context) :
    AppAdapter<ProductSelectionDialog.ProductItem>(context) {

    /**
     * Each callback fires after the item's field already holds the new value. onProductDeleted
     * only reports the confirmed choice; the adapter does not remove the item from its own data.
     */
    interface OnItemActionListener {
        fun onSelectionChanged(product: ProductSelectionDialog.ProductItem, isSelected: Boolean)
        fun onQuantityChanged(product: ProductSelectionDialog.ProductItem, newQuantity: Int)
        fun onProductDeleted(product: ProductSelectionDialog.ProductItem)
    }

    /**
     * Read when an event happens, not when a row is bound, so a listener set after rows exist
     * still gets their events; while null, events update the item and the row but report nothing.
     */
    private var onItemActionListener: OnItemActionListener? = null

    fun setOnItemActionListener(listener: OnItemActionListener) {
        this.onItemActionListener = listener
    }

    // 解析规格Json为显示格式（规格-属性,规格-属性）
    private fun parseSpecToDisplayFormat(specJson: String): String {
        // Turns a flat JSON object into key-value pairs joined by commas, for example
        // {"颜色":"红","尺寸":"L"} becomes 颜色-红,尺寸-L, in the order keys() yields them.
        android.util.Log.d("ProductAdapter", "原始规格数据: $specJson")

        // A blank spec yields an empty string, so a reused row's spec text is cleared instead of
        // keeping the previous item's value.
        if (specJson.isBlank()) {
            android.util.Log.d("ProductAdapter", "规格数据为空")
            return ""
        }

        // Any failure, such as text that is not a JSON object, shows the raw string unchanged.
        return try {
            val jsonObject = JSONObject(specJson)
            val specPairs = mutableListOf<String>()

            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = jsonObject.getString(key)
                specPairs.add("$key-$value")
            }

            val result = specPairs.joinToString(",")
            android.util.Log.d("ProductAdapter", "解析后的规格: $result")
            result

        } catch (e: Exception) {
            // 如果解析失败，返回原始数据
            android.util.Log.d("ProductAdapter", "规格解析失败，返回原始数据: $specJson, 错误: ${e.message}")
            specJson
        }
    }

    /**
     * Every row uses the same holder and layout, whatever the viewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ProductViewHolder()
    }

    inner class ProductViewHolder : AppViewHolder(R.layout.item_product_selection) {
        /**
         * Each lookup is cached per holder after first use and is nullable, so a layout without
         * that view just skips the steps that touch it.
         */
        private val ivSelectStatus: ImageView? by lazy { findViewById(R.id.iv_select_status) }
        private val ivProductImage: ImageView? by lazy { findViewById(R.id.iv_product_image) }
        private val tvProductName: TextView? by lazy { findViewById(R.id.tv_product_name) }
        private val tvProductBrand: TextView? by lazy { findViewById(R.id.tv_product_brand) }
        private val tvProductSpec: TextView? by lazy { findViewById(R.id.tv_product_spec) }

        // 数量选择器控件
        private val btnDecrease: ShapeTextView? by lazy { findViewById(R.id.btn_decrease) }
        internal val etQuantity: EditText? by lazy { findViewById(R.id.et_quantity) }

        private val btnIncrease: ShapeTextView? by lazy { findViewById(R.id.btn_increase) }
        /**
         * Shows the quantity as "xN" and is rewritten on every path that changes the quantity, so
         * it always matches the field.
         */
        internal val tvQuantityPlus: ShapeTextView? by lazy { findViewById(R.id.tv_quantity_plus) }
        private val llQuantitySelector: View? by lazy { findViewById(R.id.ll_quantity_selector) }

        // 当前绑定的输入框监听器，复用时先移除
        private var quantityWatcher: android.text.TextWatcher? = null

        override fun onBindView(position: Int) {
            val product = getItem(position)

            android.util.Log.d("ddddd", "绑定商品数据: position=$position, name=${product.name}, isSelected=${product.isSelected}")

            // 基本信息
            tvProductName?.text = product.name
            tvProductBrand?.text = product.brand

            // 规格解析和显示
            tvProductSpec?.text = parseSpecToDisplayFormat(product.spec)

            // Must run before the setText below; otherwise the old watcher, whose closure holds
            // the previously bound product, would write this item's quantity into that product and
            // report it to the listener.
            quantityWatcher?.let { etQuantity?.removeTextChangedListener(it) }

            // 数量显示 - 直接设置
            etQuantity?.setText(product.quantity.toString())
            tvQuantityPlus?.text = "x${product.quantity}"

            // 设置输入框监听器
            setupQuantityInputListener(product)

            // 设置圆角商品图
            getContext().resources.getDimension(com.hjq.base.R.dimen.dp_6)?.let { radius ->
                val multiTransformation = MultiTransformation<Bitmap>(
                    CenterCrop(), RoundedCorners(radius.toInt())
                )
                // The image is center-cropped first and then given corners rounded by dp_6,
                // converted to whole pixels.
                GlideApp.with(getContext())
                    .load(product.imageUrl)
                    .transform(multiTransformation)
                    .into(ivProductImage!!)
            }

            android.util.Log.d("ddddd", "准备设置选择状态: ${product.isSelected}")

            updateSelectionStatus(product.isSelected)

            // Click listeners are replaced on every bind, so each closure acts on the product
            // bound to this row.
            ivSelectStatus?.setOnClickListener {
                val newSelectionStatus = !product.isSelected
                product.isSelected = newSelectionStatus
                updateSelectionStatus(newSelectionStatus)

                // 通知选择状态变化
                onItemActionListener?.onSelectionChanged(product, newSelectionStatus)

                android.util.Log.d("ddddd", "商品选择状态变更: ${product.name}, 新状态: ${newSelectionStatus}")
            }

            // 数量调整按钮事件
            btnDecrease?.setOnClickListener {
                // At 1 the row asks for confirmation and the quantity stays 1 whatever the answer;
                // a quantity of 0 or below does nothing.
                if (product.quantity > 1) {
                    val newQuantity = product.quantity - 1
                    product.quantity = newQuantity

                    // 直接更新UI显示
                    etQuantity?.setText(newQuantity.toString())
                    tvQuantityPlus?.text = "x$newQuantity"

                    // 更新按钮状态
                    updateButtonStates(newQuantity)

                    // 通知数量变化
                    onItemActionListener?.onQuantityChanged(product, newQuantity)
                } else if (product.quantity == 1) {
                    // 显示删除确认对话框
                    CommonConfirmDialog.Builder(this@ProductSelectionAdapter.context)
                        .setSubmitDelProductStyle()
                        .setListener(object : CommonConfirmDialog.OnListener {
                            // Removing the item and refreshing the list are left to the listener.
                            override fun onConfirm(dialog: BaseDialog?) {
                                // 通知删除商品
                                onItemActionListener?.onProductDeleted(product)
                                android.util.Log.d("ddddd", "确认删除商品: ${product.name}")
                            }

                            override fun onCancel(dialog: BaseDialog?) {
                                android.util.Log.d("ddddd", "取消删除商品: ${product.name}")
                            }
                        })
                        .show()
                }
            }

            btnIncrease?.setOnClickListener {
                // Example with maxQuantity 3: quantity 2 becomes 3, the field and label show 3,
                // and updateButtonStates then disables this button.
                if (product.quantity < product.maxQuantity) {
                    val newQuantity = product.quantity + 1
                    product.quantity = newQuantity

                    // 直接更新UI显示
                    etQuantity?.setText(newQuantity.toString())
                    tvQuantityPlus?.text = "x$newQuantity"

                    // 更新按钮状态
                    updateButtonStates(newQuantity)

                    // 通知数量变化
                    onItemActionListener?.onQuantityChanged(product, newQuantity)
                } else {
                    // 已达到最大数量，显示提示信息
                    ToastUtils.show("已达到最大数量${product.maxQuantity}件\"")
                    android.util.Log.d("ddddd", "商品${product.name}已达到最大数量${product.maxQuantity}件")
                }
            }

            // 更新按钮状态
            updateButtonStates(product.quantity)
        }

        // 设置输入框监听器
        private fun setupQuantityInputListener(product: ProductSelectionDialog.ProductItem) {
            // This flag is local to this watcher's closure. It is set around each programmatic
            // setText so the nested afterTextChanged call returns at once instead of handling its
            // own output.
            var isUpdatingProgrammatically = false

            val watcher = object : android.text.TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {}

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {}

                // Clearing the field is ignored, so product.quantity keeps its last value until a
                // number is typed.
                override fun afterTextChanged(s: android.text.Editable?) {
                    if (isUpdatingProgrammatically) return

                    val inputText = s?.toString() ?: ""
                    if (inputText.isEmpty()) return

                    // Drops one leading zero, so "05" becomes "5" with the cursor after it. The
                    // nested call is skipped by the flag, so the shortened text is passed through
                    // this method again explicitly.
                    if (inputText.startsWith("0") && inputText.length > 1) {
                        isUpdatingProgrammatically = true
                        etQuantity?.setText(inputText.substring(1))
                        etQuantity?.setSelection(inputText.length - 1)
                        isUpdatingProgrammatically = false
                        afterTextChanged(etQuantity?.text)
                        return
                    }

                    // Text that does not parse, including values too large for Int, throws
                    // NumberFormatException and leaves the quantity unchanged. A negative value
                    // such as "-3" parses but matches no branch, so it is ignored too.
                    try {
                        val newQuantity = inputText.toInt()

                        // Typing "0" rewrites the field to "1", puts the cursor after it and
                        // reports 1.
                        if (newQuantity == 0) {
                            android.util.Log.d("ProductAdapter", "输入数量为0，设置为最小值1")
                            ToastUtils.show("数量不能小于1")

                            isUpdatingProgrammatically = true
                            etQuantity?.setText("1")
                            etQuantity?.setSelection(1)
                            isUpdatingProgrammatically = false

                            product.quantity = 1
                            tvQuantityPlus?.text = "x1"
                            updateButtonStates(1)

                            onItemActionListener?.onQuantityChanged(product, 1)
                        } else if (newQuantity > product.maxQuantity) {
                            android.util.Log.d("ProductAdapter", "输入数量${newQuantity}超过最大值${product.maxQuantity}，设置为最大值")
                            ToastUtils.show("数量不能超过${product.maxQuantity}")

                            isUpdatingProgrammatically = true
                            etQuantity?.setText(product.maxQuantity.toString())
                            etQuantity?.setSelection(product.maxQuantity.toString().length)
                            isUpdatingProgrammatically = false

                            product.quantity = product.maxQuantity
                            tvQuantityPlus?.text = "x${product.maxQuantity}"
                            updateButtonStates(product.maxQuantity)

                            onItemActionListener?.onQuantityChanged(product, product.maxQuantity)
                        } else if (newQuantity >= 1) {
                            product.quantity = newQuantity
                            tvQuantityPlus?.text = "x$newQuantity"
                            updateButtonStates(newQuantity)

                            onItemActionListener?.onQuantityChanged(product, newQuantity)
                            android.util.Log.d("ProductAdapter", "数量输入更新: ${product.name}, 新数量: $newQuantity")
                        }
                    } catch (_: NumberFormatException) {
                        android.util.Log.d("ProductAdapter", "输入中包含非数字字符: $inputText")
                    }
                }
            }
            // Kept so the next bind of this holder can detach it before writing new text.
            quantityWatcher = watcher
            etQuantity?.addTextChangedListener(watcher)
        }

        // 更新选择状态UI
        private fun updateSelectionStatus(isSelected: Boolean) {
            // Returns early when the layout has no check icon; otherwise it makes the icon visible
            // and picks the checked or unchecked drawable.
            android.util.Log.d("ddddd", "更新选择状态: isSelected=$isSelected, ivSelectStatus=$ivSelectStatus")

            // 检查控件是否存在
            if (ivSelectStatus == null) {
                android.util.Log.e("ddddd", "iv_select_status 控件为空！")
                return
            }

            // 确保控件可见
            ivSelectStatus?.visibility = View.VISIBLE

            if (isSelected) {
                ivSelectStatus?.setImageResource(R.drawable.ic_cart_radio_checked)
                android.util.Log.d("ddddd", "设置为选中状态图标")
            } else {
                ivSelectStatus?.setImageResource(R.drawable.ic_cart_radio_unchecked)
                android.util.Log.d("ddddd", "设置为未选中状态图标")
            }
        }

        // 更新按钮状态
        internal fun updateButtonStates(quantity: Int) {
            // maxQuantity comes from the item at this holder's layout position, not from the item
            // passed to the caller; with no position the buttons keep their previous state.
            val position = layoutPosition
            if (position == RecyclerView.NO_POSITION) return

            val product = getItem(position)

            // 减少按钮始终可用
            btnDecrease?.isEnabled = true
            btnDecrease?.alpha = 1.0f  // 确保减少按钮始终是完全不透明的

            // 增加按钮：当数量小于最大值时可用
            btnIncrease?.isEnabled = quantity < product.maxQuantity
            // Example with maxQuantity 5: quantity 5 disables the button at half opacity, while 4
            // leaves it enabled and fully opaque.
            btnIncrease?.alpha = if (quantity >= product.maxQuantity) 0.5f else 1.0f
        }

        // 数量控制相关方法
        private fun showQuantitySelector() {
            // Shows the stepper and hides the "xN" label, so only one of the two is visible.
            llQuantitySelector?.visibility = View.VISIBLE
            tvQuantityPlus?.visibility = View.GONE
            android.util.Log.d("ddddd", "显示数量选择器")
        }

        private fun showQuantityPlus() {
            // The reverse of showQuantitySelector: hides the stepper and shows only the "xN"
            // label.
            llQuantitySelector?.visibility = View.GONE
            tvQuantityPlus?.visibility = View.VISIBLE
            android.util.Log.d("ddddd", "显示数量显示控件")
        }
    }
}
