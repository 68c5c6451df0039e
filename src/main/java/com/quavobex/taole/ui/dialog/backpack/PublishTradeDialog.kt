/*
 * Shows a bottom-sheet dialog where the user reviews the backpack items they picked, sets a fixed
 * price and a starting price, and publishes them to the market. Callers feed items through
 * setSelectedItems and a success callback, then call show, which pushes the items and prices into
 * the views. The two price fields are shared by the price sub-dialogs and the publish request, and
 * a new fixed price can push the starting price up to 90% of it. Publishing goes through a
 * confirmation dialog first. Only after the user confirms are the items grouped by id into the
 * request body and posted.
 */
package com.quavobex.taole.ui.dialog.backpack

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.bar.OnTitleBarListener
import com.hjq.bar.TitleBar
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.layout.ShapeLinearLayout
import com.hjq.shape.view.ShapeTextView
import com.hjq.toast.ToastUtils
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.bean.BackpackItemBean
import com.quavobex.taole.http.api.content.ShowArticleStrApi
import com.quavobex.taole.http.api.market.PublishGoods2MarketApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.PublishTradeAdapter
import com.quavobex.taole.ui.decoration.HorizontalSpacingItemDecoration
import com.quavobex.taole.ui.dialog.CommonConfirmDialog

class PublishTradeDialog {
    /**
     * Builder holds all the state for one dialog instance. The views, listeners and adapter are
     * wired once in init, while the item data only reaches the views at show time, so
     * setSelectedItems must be called before show.
     */
    public class Builder(private val context: Context) :
        BaseDialog.Builder<Builder>(context){

        /**
         * The views are resolved lazily on first access, after init has set the content layout.
         * Each one is nullable, so a view missing from the layout is skipped through the ?. calls
         * rather than crashing.
         */
        private val rvTradeItems: RecyclerView? by lazy { findViewById<RecyclerView>(R.id.rv_trade_items) }
        private val llFixedPriceSection: ShapeLinearLayout? by lazy { findViewById<ShapeLinearLayout>(R.id.ll_fixed_price_section) }
        private val tvFixedPriceTitle: TextView? by lazy { findViewById<TextView>(R.id.tv_fixed_price_title) }
        private val tvFixedPriceHint: TextView? by lazy { findViewById<TextView>(R.id.tv_fixed_price_hint) }
        private val tvSetFixedPrice: ShapeTextView? by lazy { findViewById<ShapeTextView>(R.id.tv_set_fixed_price) }
        private val llStartingPriceSection: LinearLayout? by lazy { findViewById<LinearLayout>(R.id.ll_starting_price_section) }
        private val tvStartingPriceTitle: TextView? by lazy { findViewById<TextView>(R.id.tv_starting_price_title) }
        private val tvStartingPriceValue: TextView? by lazy { findViewById<TextView>(R.id.tv_starting_price_value) }
        private val tvStartingPriceHint: TextView? by lazy { findViewById<TextView>(R.id.tv_starting_price_hint) }
        private val llWarningSection: LinearLayout? by lazy { findViewById<LinearLayout>(R.id.ll_warning_section) }
        private val tvWarningText: TextView? by lazy { findViewById<TextView>(R.id.tv_warning_text) }
        private val llBottomSection: LinearLayout? by lazy { findViewById<LinearLayout>(R.id.ll_bottom_section) }
        private val tvItemCount: TextView? by lazy { findViewById<TextView>(R.id.tv_item_count) }
        private val btnPublishTrade: ShapeTextView? by lazy { findViewById<ShapeTextView>(R.id.btn_publish_trade) }
        private val btnCancelPublishTrade: ShapeTextView? by lazy { findViewById<ShapeTextView>(R.id.btn_cancel_publish_trade) }

        /**
         * This is the builder's own list. setSelectedItems copies into it, so later changes to the
         * caller's list do not reach the dialog.
         */
        private val selectedItems = mutableListOf<BackpackItemBean>()
        /**
         * Assigned in setupRecyclerView during init, so it is ready before updateUI reads it in
         * show.
         */
        private lateinit var tradeAdapter: PublishTradeAdapter

        // 拍卖相关变量
        private var fixedPrice: Int = 0
        /**
         * Prices are whole numbers. A fixedPrice of 0 is treated everywhere as not set, while a
         * startingPrice of 0 is shown and sent as an actual value.
         */
        private var startingPrice: Int = 0
        /**
         * Run only after the publish request succeeds, just before the dialog dismisses itself.
         */
        private var onPublishSuccessListener: (() -> Unit)? = null

        // 首次设置一口价标志
        private var isFirstTimeSetFixedPrice: Boolean = true

        /**
         * setContentView has to come first, because every lazy view lookup and initView depend on
         * the layout being in place.
         */
        init {
            setContentView(R.layout.publish_trade_dialog)
            setAnimStyle(AnimAction.ANIM_BOTTOM)
            setGravity(Gravity.BOTTOM)
            setCancelable(true)
            
            // 设置Dialog大小为屏幕70%
            val displayMetrics = getContext().resources.displayMetrics
            val dialogWidth = displayMetrics.widthPixels  // 宽度保持全屏
            // Full screen width and 70% of the screen height, truncated. For example, a screen
            // 2400 px tall gives a 1680 px dialog.
            val dialogHeight = (displayMetrics.heightPixels * 0.7).toInt()  // 高度为屏幕70%
            
            setWidth(dialogWidth)
            setHeight(dialogHeight)
            
            // Attaches every listener and starts the rule request once per builder, before any
            // items are known.
            initView()
        }

        /**
         * Wires the title bar, the close icon, the remote warning text, the item list and the
         * buttons. Of these, only the warning text loads asynchronously.
         */
        private fun initView() {
            android.util.Log.d("PublishTradeDialog", "开始初始化发布交易Dialog")
            
            val titlebar = findViewById<TitleBar>(R.id.titlebar)
            // The left action closes this dialog, and the right action opens the publishing rules
            // dialog on top of it.
            titlebar?.setOnTitleBarListener(object : OnTitleBarListener {
                override fun onLeftClick(view: View?) {
                    android.util.Log.d("PublishTradeDialog", "用户点击左侧关闭按钮")
                    dismiss()
                }
                override fun onRightClick(view: View?) {
                    android.util.Log.d("PublishTradeDialog", "用户点击查看发布规则")
                    PublishTradeRulesDialog.Builder(context).show()
                }
                override fun onTitleClick(view: View?) {}
            })
            
            // 设置关闭按钮
            val ivClose = findViewById<ImageView>(R.id.iv_close)
            ivClose?.setOnClickListener {
                android.util.Log.d("PublishTradeDialog", "用户点击关闭按钮")
                dismiss()
            }

            // The warning text request runs in the background and fills tvWarningText whenever it
            // returns, even after show.
            android.util.Log.d("PublishTradeDialog", "开始加载发布交易规则")
            // 加载发布交易规则
            loadPublishTradeRule()

            android.util.Log.d("PublishTradeDialog", "开始初始化RecyclerView")
            // 初始化RecyclerView
            setupRecyclerView()

            android.util.Log.d("PublishTradeDialog", "开始设置监听器")
            // 设置监听器
            setupListeners()
            
            android.util.Log.d("PublishTradeDialog", "发布交易Dialog初始化完成")
        }

        /**
         * Sets up a horizontal, non-reversed list of item cards. The adapter stays empty until
         * updateUI passes it selectedItems.
         */
        private fun setupRecyclerView() {
            android.util.Log.d("PublishTradeDialog", "创建PublishTradeAdapter")
            tradeAdapter = PublishTradeAdapter(context)
            
            rvTradeItems?.apply {
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                // 添加商品卡片间距装饰器
                val spaceSize = (8 * resources.displayMetrics.density).toInt() // 8dp间距
                // The 8dp gap is converted to pixels with the screen density. At density 3.0 it
                // becomes 24 px.
                addItemDecoration(HorizontalSpacingItemDecoration(spaceSize))
                adapter = tradeAdapter
                android.util.Log.d("PublishTradeDialog", "RecyclerView设置完成")
            }

            // 设置适配器点击监听器
            setupAdapterListeners()
        }
        
        private fun setupAdapterListeners() {
            android.util.Log.d("PublishTradeDialog", "设置适配器监听器")
            // Tapping a card only writes a log entry and does not change the selection or the
            // prices.
            tradeAdapter.setOnItemClickListener { position, item ->
                android.util.Log.d("PublishTradeDialog", "点击商品: ${item.name}, 位置: $position, ID: ${item.id}")
            }
        }

        /**
         * The fixed price button, the starting price row and the publish button each open a
         * further dialog. Cancel just dismisses.
         */
        private fun setupListeners() {
            android.util.Log.d("PublishTradeDialog", "设置UI监听器")
            
            // 设置一口价按钮
            tvSetFixedPrice?.setOnClickListener {
                showFixedPriceDialog()
            }

            // 设置起拍价
            llStartingPriceSection?.setOnClickListener {
                showStartingPriceDialog()
            }

            // 发布交易按钮
            btnPublishTrade?.setOnClickListener {
                publishTrade()
            }
            
            // 取消发布按钮
            btnCancelPublishTrade?.setOnClickListener {
                android.util.Log.d("PublishTradeDialog", "用户点击取消发布")
                dismiss()
            }
            
            android.util.Log.d("PublishTradeDialog", "UI监听器设置完成")
        }

        /**
         * 设置要发布交易的商品
         */
        fun setSelectedItems(items: List<BackpackItemBean>): Builder {
            // Clearing first means a repeated call replaces the selection rather than adding to
            // it, and an empty list empties it.
            selectedItems.clear()
            selectedItems.addAll(items)
            android.util.Log.d("PublishTradeDialog", "设置选中商品数量: ${selectedItems.size}")
            items.forEachIndexed { index, item ->
                android.util.Log.d("PublishTradeDialog", "选中商品[$index] - ID: ${item.id}, 名称: ${item.name}, 数量: ${item.quantity}")
            }
            return this
        }

        fun setOnPublishSuccessListener(listener: () -> Unit): Builder {
            android.util.Log.d("PublishTradeDialog", "设置发布成功监听器")
            this.onPublishSuccessListener = listener
            return this
        }

        /**
         * Refreshes the list, the count and the prices before the dialog appears, so data set
         * through the builder becomes visible.
         */
        override fun show() {
            android.util.Log.d("PublishTradeDialog", "准备显示Dialog，开始更新UI")
            updateUI()
            super.show()
            android.util.Log.d("PublishTradeDialog", "Dialog已显示")
        }

        /**
         * Pushes the current selection and prices into the views. It is called only from show, so
         * setSelectedItems after show does not refresh the list.
         */
        private fun updateUI() {
            // 更新RecyclerView数据
            tradeAdapter.setData(selectedItems)

            // 更新已选数量
            updateItemCount()

            // 更新价格显示
            updatePriceDisplay()
            
            android.util.Log.d("PublishTradeDialog", "UI更新完成")
        }

        /**
         * Counts units, not entries. Two entries with quantities 3 and 1 show a total of 4.
         */
        private fun updateItemCount() {
            var totalQuantity = 0
            for (item in selectedItems) {
                totalQuantity += item.quantity
            }
            tvItemCount?.text = "已选${totalQuantity}件"
        }

        /**
         * A fixed price of 0 or less shows the prompt text in grey, and any positive value shows
         * the amount in black. The starting price is always shown as a number, 0 included.
         */
        private fun updatePriceDisplay() {
            // 一口价显示
            if (fixedPrice > 0) {
                tvSetFixedPrice?.text = "${fixedPrice}桃子"
                tvSetFixedPrice?.setTextColor(context.resources.getColor(R.color.black, null))
            } else {
                tvSetFixedPrice?.text = "设置一口价"
                tvSetFixedPrice?.setTextColor(context.resources.getColor(R.color.grey_dark, null))
            }

            // 起拍价显示
            tvStartingPriceValue?.text = "${startingPrice}桃子"
        }

        @SingleClick
        private fun showFixedPriceDialog() {
            android.util.Log.d("PublishTradeDialog", "用户点击设置一口价")
            
            // The notice dialog appears only until the user confirms it once on this builder.
            // Cancelling leaves the flag set, so the next tap shows the notice again.
            if (isFirstTimeSetFixedPrice) {
                // 首次设置一口价，显示提示对话框
                android.util.Log.d("PublishTradeDialog", "首次设置一口价，显示提示对话框")
                
                CommonConfirmDialog.Builder(context)
                    .setFixedPriceStyle()
                    .setListener(object : CommonConfirmDialog.OnListener {
                        override fun onCancel(dialog: BaseDialog?) {
                            android.util.Log.d("PublishTradeDialog", "用户取消设置一口价")
                        }
                        
                        override fun onConfirm(dialog: BaseDialog?) {
                            android.util.Log.d("PublishTradeDialog", "用户确认设置一口价提示")
                            // The flag is cleared before opening the price dialog, so later taps
                            // go straight to price entry.
                            isFirstTimeSetFixedPrice = false
                            showActualFixedPriceDialog()
                        }
                    })
                    .show()
            } else {
                // 直接显示一口价设置对话框
                android.util.Log.d("PublishTradeDialog", "直接显示一口价设置对话框")
                showActualFixedPriceDialog()
            }
        }
        
        /**
         * Opens price entry preset to the current fixed price. The confirm callback stores the new
         * price, enforces the starting price floor and redraws the prices.
         */
        private fun showActualFixedPriceDialog() {
            android.util.Log.d("PublishTradeDialog", "显示一口价设置对话框，当前一口价: $fixedPrice")
            
            FixedPriceDialog.Builder(context)
                .setCurrentPrice(fixedPrice)
                .setOnPriceConfirmListener { price ->
                    android.util.Log.d("PublishTradeDialog", "用户设置一口价: $price")
                    val oldStartingPrice = startingPrice
                    fixedPrice = price
                    
                    // 验证并调整起拍价 - 起拍价不能低于一口价的90%
                    val minStartingPrice = (price * 0.9).toInt()
                    android.util.Log.d("PublishTradeDialog", "计算最低起拍价: $minStartingPrice (一口价的90%)")
                    
                    // The starting price can only be raised here, never lowered. For example, with
                    // a starting price of 50, a fixed price of 100 gives a floor of 90, so the
                    // starting price becomes 90 and a toast appears. A later fixed price of 80
                    // gives a floor of 72, so the starting price stays at 90.
                    if (minStartingPrice > startingPrice) {
                        android.util.Log.d("PublishTradeDialog", "自动调整起拍价从 $startingPrice 到 $minStartingPrice")
                        startingPrice = minStartingPrice
                        if (oldStartingPrice != startingPrice) {
                            ToastUtils.show("起拍价已自动调整为一口价的90%")
                        }
                    }
                    
                    android.util.Log.d("PublishTradeDialog", "价格设置完成 - 一口价: $fixedPrice, 起拍价: $startingPrice")
                    updatePriceDisplay()
                }
                .show()
        }

        @SingleClick
        private fun showStartingPriceDialog() {
            android.util.Log.d("PublishTradeDialog", "用户点击设置起拍价，当前起拍价: $startingPrice")
            
            // 计算最低起拍价：一口价的90%
            val minAllowedStartingPrice = if (fixedPrice > 0) {
                (fixedPrice * 0.9).toInt()
            } else {
                0 // 如果没有设置一口价，不限制起拍价（最小值为0）
            }
            
            android.util.Log.d("PublishTradeDialog", "最低起拍价限制: $minAllowedStartingPrice")
            
            // The floor passed on is 90% of the fixed price, truncated to an Int. A fixed price of
            // 155 gives 139.5, which becomes 139.
            StartingPriceDialog.Builder(context)
                .setCurrentPrice(startingPrice)
                .setMinStartingPrice(minAllowedStartingPrice)
                .setOnPriceConfirmListener { price ->
                    android.util.Log.d("PublishTradeDialog", "用户设置起拍价: $price")
                    // The price is stored as returned by StartingPriceDialog. This code does not
                    // re-check it against the floor.
                    startingPrice = price
                    updatePriceDisplay()
                    android.util.Log.d("PublishTradeDialog", "起拍价设置完成: $startingPrice")
                }
                .show()
        }

        @SingleClick
        private fun publishTrade() {
            android.util.Log.d("PublishTradeDialog", "用户点击发布交易按钮")
            
            // Stops here with a toast when nothing is selected, so no confirmation dialog opens
            // and no request is made.
            if (selectedItems.isEmpty()) {
                android.util.Log.d("PublishTradeDialog", "没有选中商品，提示用户选择")
                ToastUtils.show("请选择要发布的商品")
                return
            }

            // 转换商品数据
            android.util.Log.d("PublishTradeDialog", "开始转换商品数据，选中商品数量: ${selectedItems.size}")
            // Builds display rows for the confirmation dialog, one per selected entry with no
            // merging. A null category becomes an empty string.
            val productList = selectedItems.map { item ->
                android.util.Log.d("PublishTradeDialog", "转换商品 - ID: ${item.id}, 名称: ${item.name}, 稀有度: ${item.level}")
                TradeConfirmDialog.ProductItem(
                    id = item.id,
                    name = item.name,
                    imageUrl = item.imageUrl,
                    category = item.category ?: "",
                    rarity = item.level,
                    rarityColor = getRarityColor(item.level),
                    quantity = item.quantity
                )
            }
            
            // The confirmation shows the prices as text: the fixed price or a not-set label when
            // it is 0, and the starting price always.
            android.util.Log.d("PublishTradeDialog", "商品数据转换完成，准备显示交易确认对话框")
            android.util.Log.d("PublishTradeDialog", "交易参数 - 一口价: ${if (fixedPrice > 0) "${fixedPrice}桃子" else "未设置"}, 起拍价: ${startingPrice}桃子")
            
            // 显示交易确认对话框
            TradeConfirmDialog.Builder(context)
                .setFixedPrice(if (fixedPrice > 0) "${fixedPrice}桃子" else "未设置")
                .setMinBidPrice("${startingPrice}桃子")
                .setProductList(productList)
                .setOnConfirmListener(object : TradeConfirmDialog.OnConfirmListener {
                    override fun onConfirm(dialog: BaseDialog) {
                        android.util.Log.d("PublishTradeDialog", "用户确认发布交易")
                        // 执行实际的发布交易逻辑
                        confirmPublishTrade()
                    }
                    
                    // Going back only closes the confirmation. This dialog and its prices stay as
                    // they were, ready to edit.
                    override fun onBackModify(dialog: BaseDialog) {
                        android.util.Log.d("PublishTradeDialog", "用户选择返回修改")
                    }
                })
                .show()
                
            android.util.Log.d("PublishTradeDialog", "交易确认对话框已显示")
        }
        
        /**
         * 根据稀有度获取颜色
         */
        private fun getRarityColor(level: String): String {
            // Matching ignores case, so "a" and "A" get the same color. Any other level falls back
            // to the default color.
            return when (level.uppercase()) {
                "A" -> "#FF6B6B"    // 红色 - A级
                "B" -> "#4ECDC4"    // 蓝绿色 - B级
                "C" -> "#45B7D1"    // 蓝色 - C级
                "D" -> "#96CEB4"    // 绿色 - D级
                "E" -> "#FFEAA7"    // 黄色 - E级
                else -> "#8B84FF"   // 默认颜色
            }
        }
        
        /**
         * 执行实际的发布交易逻辑（仅在用户确认后调用）
         */
        private fun confirmPublishTrade() {
            android.util.Log.d("PublishTradeDialog", "开始调用发布交易接口")
            android.util.Log.d("PublishTradeDialog", "选中商品数量: ${selectedItems.size}")
            
            // 打印所有选中商品详细信息
            selectedItems.forEachIndexed { index, item ->
                android.util.Log.d("PublishTradeDialog", "商品[$index] - ID: ${item.id}, 名称: ${item.name}, 数量: ${item.quantity}, 订单ID: ${item.od_id}")
            }
            
            // 按sku_id分组并合并相同商品
            android.util.Log.d("PublishTradeDialog", "开始按sku_id分组商品")
            // Entries with the same id become one goods item in the request. Order follows the
            // first appearance of each id.
            val groupedItems = selectedItems.groupBy { it.id }
            android.util.Log.d("PublishTradeDialog", "分组结果: 共${groupedItems.size}个不同的sku_id")
            
            val goodsList = groupedItems.map { (skuId, items) ->
                android.util.Log.d("PublishTradeDialog", "处理sku_id: $skuId, 包含${items.size}个商品项")
                
                // 计算该种商品的总数量
                val totalQuantity = items.sumOf { it.quantity }
                android.util.Log.d("PublishTradeDialog", "sku_id: $skuId 的总数量: $totalQuantity")
                
                // 合并所有odList - 使用服务端返回的odIdList字段
                val mergedOdList = mutableListOf<String>()
                // Tracks how many order ids are still needed, so the merged list holds no more ids
                // than the group's total quantity.
                var remainingQuantity = totalQuantity
                
                // Each entry supplies its own odIdList, or its single od_id when that list is
                // empty.
                for (item in items) {
                    // 优先使用odIdList，如果为空则回退到od_id
                    val odIdsToUse = if (item.odIdList.isNotEmpty()) {
                        item.odIdList
                    } else {
                        listOf(item.od_id) // 回退到单个od_id
                    }
                    
                    // 根据实际需要的数量来决定添加多少个订单ID
                    val availableFromCurrentItem = minOf(item.quantity, remainingQuantity)
                    // Takes at most the entry's quantity in ids. For example, two entries with
                    // quantities 2 and 3 and three ids each give take(2) and then take(3), five
                    // ids in all. take returns fewer ids when the list is shorter, so an entry
                    // falling back to od_id adds one id.
                    mergedOdList.addAll(odIdsToUse.take(availableFromCurrentItem))
                    remainingQuantity -= availableFromCurrentItem
                    
                    // Stops once the group's quantity is covered, so later entries in the group
                    // add no ids.
                    if (remainingQuantity <= 0) break
                }
                
                android.util.Log.d("PublishTradeDialog", "sku_id: $skuId 的合并odList大小: ${mergedOdList.size}")
                android.util.Log.d("PublishTradeDialog", "sku_id: $skuId 的合并odList: $mergedOdList")
                
                // goods_number is the summed quantity of the group, while odList holds the
                // collected order ids.
                val goodsItem = PublishGoods2MarketApi.GoodsItem(
                    sku_id = skuId,
                    goods_number = totalQuantity,
                    odList = mergedOdList
                )
                
                android.util.Log.d("PublishTradeDialog", "构建商品项 - sku_id: ${goodsItem.sku_id}, goods_number: ${goodsItem.goods_number}, odList: ${goodsItem.odList}")
                
                goodsItem
            }
            
            android.util.Log.d("PublishTradeDialog", "商品合并完成，最终商品列表大小: ${goodsList.size}")
            
            // 计算总商品数量
            var totalItemsNumber = 0
            // Adds up every selected quantity. This equals the sum of goods_number across
            // goodsList.
            for (item in selectedItems) {
                totalItemsNumber += item.quantity
            }
            
            android.util.Log.d("PublishTradeDialog", "发布参数 - 商品数量: $totalItemsNumber, 一口价: $fixedPrice, 起拍价: $startingPrice, 商品列表: ${goodsList.size}")
            
            // 打印最终的商品数据
            goodsList.forEachIndexed { index, item ->
                android.util.Log.d("PublishTradeDialog", "最终商品[$index] - sku_id: ${item.sku_id}, goods_number: ${item.goods_number}, odList: ${item.odList}")
            }
            
            // 尝试获取LifecycleOwner
            val lifecycleOwner = context as? LifecycleOwner
            // The request is tied to the context as a LifecycleOwner. Otherwise it shows a failure
            // toast and sends nothing.
            if (lifecycleOwner != null) {
                android.util.Log.d("PublishTradeDialog", "开始发送网络请求")
                EasyHttp.post(lifecycleOwner)
                    .api(PublishGoods2MarketApi().apply {
                        android.util.Log.d("PublishTradeDialog", "设置API参数 - 商品总数量: $totalItemsNumber")
                        setItemsNumber(totalItemsNumber)
                        android.util.Log.d("PublishTradeDialog", "设置API参数 - 一口价: ${this@Builder.fixedPrice}")
                        // An unset fixed price is sent as 0.0, and the starting price is sent
                        // through setFreeBidding.
                        setFixedPrice(this@Builder.fixedPrice.toDouble())
                        android.util.Log.d("PublishTradeDialog", "设置API参数 - 起拍价: ${this@Builder.startingPrice}")
                        setFreeBidding(this@Builder.startingPrice.toDouble())
                        android.util.Log.d("PublishTradeDialog", "设置API参数 - 商品列表: ${goodsList.size}个商品")
                        setGoodsList(goodsList)
                    })
                    .request(object : OnHttpListener<HttpData<PublishGoods2MarketApi.Bean>> {
                        // On success it shows a toast, runs the caller's callback and then
                        // dismisses. The market id is only logged.
                        override fun onSucceed(result: HttpData<PublishGoods2MarketApi.Bean>) {
                            android.util.Log.d("PublishTradeDialog", "网络请求成功，响应数据: $result")
                            val data = result.data
                            val marketId = data?.data?.getMarketId()
                            android.util.Log.d("PublishTradeDialog", "发布交易成功 - market_id: $marketId")
                            ToastUtils.show("交易发布成功！")
                            onPublishSuccessListener?.invoke()
                            dismiss()
                        }

                        // On failure the dialog stays open with its state unchanged, so the user
                        // can retry. The toast uses the exception message, or a fallback when
                        // there is none.
                        override fun onFail(e: Exception?) {
                            android.util.Log.e("PublishTradeDialog", "网络请求失败，错误信息: ${e?.message}")
                            android.util.Log.e("PublishTradeDialog", "发布交易失败: ${e?.message}")
                            ToastUtils.show("发布失败：${e?.message ?: "网络错误"}")
                        }
                    })
            } else {
                android.util.Log.e("PublishTradeDialog", "Context不是LifecycleOwner类型，无法发起网络请求")
                ToastUtils.show("发布失败")
            }
        }

        /**
         * 加载APP交易发布警告规则内容
         */
        private fun loadPublishTradeRule() {
            // 尝试获取LifecycleOwner
            val lifecycleOwner = context as? LifecycleOwner
            // Requests the article by name. The reply is read as a map keyed by that same name.
            EasyHttp.post(lifecycleOwner)
                .api(ShowArticleStrApi().setName("APP交易发布警告"))
                .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                    override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                        // If the data is not a map or has no entry under that key, the warning
                        // text keeps its layout default.
                        val articleMap = result?.data as? Map<String, String>
                        val ruleMd = articleMap?.get("APP交易发布警告")
                        if (!ruleMd.isNullOrEmpty()) {
                            // Converts the HTML to plain text, using the flagged fromHtml on API
                            // 24 and above. Line breaks become spaces and the result is trimmed,
                            // so the rule shows as one line.
                            val ruleContentFormatted = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(ruleMd, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(ruleMd)).toString().replace("\n", " ").trim()
                            tvWarningText?.text = ruleContentFormatted
                        }
                    }

                    // A failed load only writes a log entry, and the warning view keeps its
                    // default text.
                    override fun onFail(e: Exception?) {
                        android.util.Log.e("ProductDetailActivity", "售后规则内容加载失败", e)
                    }
                })
        }


    }
}
