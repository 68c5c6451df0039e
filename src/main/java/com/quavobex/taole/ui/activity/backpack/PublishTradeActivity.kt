/*
 * Shows a grid of backpack items picked on another screen and lets the user set a fixed price and
 * a starting bid, then publishes the items to the market. The static start method stores the item
 * list in an in-memory map under a generated key and passes only that key in the Intent. initData
 * copies the list into selectedItems, and onDestroy removes the map entry unless the activity is
 * only being recreated for a configuration change. Setting a fixed price can raise the starting
 * price to 90% of it, and the starting-price dialog receives that same 90% as its minimum.
 * Publishing shows a confirmation dialog, then groups items by id, gathers order ids for each
 * group and posts the request; a separate request fills the warning text.
 */
package com.quavobex.taole.ui.activity.backpack

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.bar.OnTitleBarListener
import com.hjq.base.BaseDialog
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.layout.ShapeLinearLayout
import com.hjq.shape.view.ShapeTextView
import com.hjq.toast.ToastUtils
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.bean.BackpackItemBean
import com.quavobex.taole.http.api.content.ShowArticleStrApi
import com.quavobex.taole.http.api.market.PublishGoods2MarketApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.activity.mall.PaymentStatusActivity
import com.quavobex.taole.ui.adapter.PublishTradeAdapter
import com.quavobex.taole.ui.decoration.PublishTradeGridSpacingItemDecoration
import com.quavobex.taole.ui.dialog.CommonConfirmDialog
import com.quavobex.taole.ui.dialog.backpack.FixedPriceDialog
import com.quavobex.taole.ui.dialog.backpack.PublishTradeRulesDialog
import com.quavobex.taole.ui.dialog.backpack.StartingPriceDialog
import com.quavobex.taole.ui.dialog.backpack.TradeConfirmDialog

/**
 * desc   : 发布交易界面
 */
class PublishTradeActivity : AppActivity() {

    /**
     * Shared by every instance in the process, so a list stored by start stays reachable until
     * clearCache runs or the process ends.
     */
    companion object {
        /**
         * Name of the Intent extra that carries the cache key. It is not the list itself.
         */
        private const val EXTRA_CACHE_KEY = "cache_key"
        
        // 简单的内存缓存
        private val dataCache = mutableMapOf<String, ArrayList<BackpackItemBean>>()

        /**
         * The key joins the current time in milliseconds with the list's hashCode, for example
         * "publish_trade_1700_42". The map keeps the caller's list object, not a copy.
         */
        fun start(context: Context, selectedItems: ArrayList<BackpackItemBean>) {
            // 生成缓存key
            val cacheKey = "publish_trade_${System.currentTimeMillis()}_${selectedItems.hashCode()}"
            
            // 存储数据到缓存
            dataCache[cacheKey] = selectedItems
            
            // Only the short key string goes into the Intent, so the item list never passes
            // through the Bundle.
            val intent = Intent(context, PublishTradeActivity::class.java)
            intent.putExtra(EXTRA_CACHE_KEY, cacheKey)
            context.startActivity(intent)
        }
        
        /**
         * A missing key gives an empty list instead of null. The page then shows no items, and
         * publishTrade stops at its empty check with a toast.
         */
        private fun getCachedData(cacheKey: String): ArrayList<BackpackItemBean> {
            return dataCache[cacheKey] ?: arrayListOf()
        }
        
        /**
         * Called only from onDestroy. After removal, the same key returns an empty list.
         */
        private fun clearCache(cacheKey: String) {
            dataCache.remove(cacheKey)
        }
    }

    // 商品列表
    private val rvTradeItems by lazy { findViewById<RecyclerView>(R.id.rv_trade_items) }

    // 一口价设置区域
    private val llFixedPriceSection by lazy { findViewById<ShapeLinearLayout>(R.id.ll_fixed_price_section) }
    /**
     * The title and hint views are looked up lazily but never changed here; they keep the text
     * from the layout.
     */
    private val tvFixedPriceTitle by lazy { findViewById<TextView>(R.id.tv_fixed_price_title) }
    private val tvFixedPriceHint by lazy { findViewById<TextView>(R.id.tv_fixed_price_hint) }
    private val tvSetFixedPrice by lazy { findViewById<ShapeTextView>(R.id.tv_set_fixed_price) }

    // 起拍价设置区域
    private val llStartingPriceSection by lazy { findViewById<ShapeLinearLayout>(R.id.ll_starting_price_section) }
    /**
     * Only tvStartingPriceValue among these three is written, by updatePriceDisplay.
     */
    private val tvStartingPriceTitle by lazy { findViewById<TextView>(R.id.tv_starting_price_title) }
    private val tvStartingPriceValue by lazy { findViewById<TextView>(R.id.tv_starting_price_value) }
    private val tvStartingPriceHint by lazy { findViewById<TextView>(R.id.tv_starting_price_hint) }

    // 交易警告区域
    private val llWarningSection by lazy { findViewById<LinearLayout>(R.id.ll_warning_section) }
    /**
     * Filled by loadPublishTradeRule when the rule text arrives.
     */
    private val tvWarningText by lazy { findViewById<TextView>(R.id.tv_warning_text) }

    // 底部发布区域
    private val llBottomSection by lazy { findViewById<LinearLayout>(R.id.ll_bottom_section) }
    /**
     * Shows the summed quantity, not the number of rows.
     */
    private val tvItemCount by lazy { findViewById<TextView>(R.id.tv_item_count) }
    /**
     * Its click goes to publishTrade, which checks for items and then opens the confirmation
     * dialog.
     */
    private val btnPublishTrade by lazy { findViewById<ShapeTextView>(R.id.btn_publish_trade) }

    /**
     * Assigned in setupRecyclerView. It must exist before updateUI calls setData, or lateinit
     * throws.
     */
    private lateinit var tradeAdapter: PublishTradeAdapter
    /**
     * The working copy of the items that every count, dialog and request in this class reads.
     */
    private val selectedItems = mutableListOf<BackpackItemBean>()
    /**
     * Zero means "not set". updatePriceDisplay shows a placeholder for it, the confirm dialog
     * shows "未设置", and the request still sends 0.0.
     */
    private var fixedPrice = 0
    /**
     * Has no separate unset state; 0 is shown and sent as a real price.
     */
    private var startingPrice = 0
    /**
     * Kept only in memory, so each new opening of the page shows the notice dialog again.
     */
    private var isFirstTimeSetFixedPrice = true

    /**
     * Layout whose view ids are used by the lazy fields above.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_publish_trade
    }

    /**
     * Sets up the title bar, starts loading the rule text, builds the list and binds the click
     * listeners; the rule request runs while the rest of setup goes on.
     */
    override fun initView() {
        // 设置标题栏
        titleBar?.setOnTitleBarListener(object : OnTitleBarListener {
            //  标题栏左边的 View 被点击了
            override fun onLeftClick(view: View) {
                // The left title button closes the page; onDestroy then clears the cache entry.
                finish()
            }

            //  标题栏右边的 View 被点击了
            override fun onRightClick(view: View) {
                // The right title button only shows the rules dialog and does not touch any price
                // state.
                PublishTradeRulesDialog.Builder(this@PublishTradeActivity)
                    .show()
            }

            //  标题栏中间的 TitleView 被点击了
            override fun onTitleClick(view: View) {
                
            }
        })

        // 加载发布交易规则
        loadPublishTradeRule()

        // 初始化RecyclerView
        setupRecyclerView()

        // 初始化监听器
        setupListeners()

        Log.d("PublishTradeActivity", "发布交易页面初始化完成")
    }

    /**
     * Reads the cached list first so that updateUI has items to render.
     */
    override fun initData() {
        Log.d("PublishTradeActivity", "开始初始化页面数据")

        // 获取传入的数据
        getIntentData()

        // 更新UI显示
        updateUI()
        
        Log.d("PublishTradeActivity", "页面数据初始化完成")
    }
    
    /**
     * Cleanup runs after super.onDestroy and uses the key saved in the launching Intent.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 清理缓存
        val cacheKey = intent.getStringExtra(EXTRA_CACHE_KEY)
        // During a configuration change the new instance gets the same Intent and reads the same
        // key, so the entry must stay. Otherwise it is removed to free the list.
        if (cacheKey != null && !isChangingConfigurations) {
            clearCache(cacheKey)
            Log.d("PublishTradeActivity", "已清理缓存: $cacheKey")
        }
    }

    /**
     * Creates the adapter and then attaches it to the RecyclerView, which uses three columns.
     */
    private fun setupRecyclerView() {
        // 创建适配器，使用 PublishTradeAdapter
        tradeAdapter = PublishTradeAdapter(this)
        
        // The safe call skips all setup if the view is missing. tradeAdapter is still assigned
        // above, so updateUI still works.
        rvTradeItems?.apply {
            // 使用 GridLayoutManager 设置每行3个显示
            layoutManager = GridLayoutManager(this@PublishTradeActivity, 3)
            // 添加间距装饰，7dp间距
            val spacing = (7 * resources.displayMetrics.density).toInt()
            // The span count given to the decoration matches the three grid columns. Spacing is
            // 7dp in pixels, for example 21px at density 3.0.
            addItemDecoration(PublishTradeGridSpacingItemDecoration(3, spacing))
            adapter = tradeAdapter
        }
        
        // 设置适配器监听器
        setupAdapterListeners()
    }

    /**
     * A tap on an item only writes a log line and does not change the selection or the prices.
     */
    private fun setupAdapterListeners() {
        // 设置点击事件 - 点击商品项
        tradeAdapter.setOnItemClickListener { position, item ->
            Log.d("PublishTradeActivity", "点击商品: ${item.name}, 位置: $position + ${item.id}")
        }
    }

    /**
     * Binds three entry points: the fixed-price button, the starting-price row and the publish
     * button.
     */
    private fun setupListeners() {
        // 设置一口价按钮
        tvSetFixedPrice?.setOnClickListener {
            showFixedPriceDialog()
        }

        // 设置起拍价区域点击
        llStartingPriceSection?.setOnClickListener {
            showStartingPriceDialog()
        }

        // 发布交易按钮
        btnPublishTrade?.setOnClickListener {
            publishTrade()
        }
    }

    /**
     * Clears before adding, so a second call replaces the list instead of doubling it. A missing
     * key leaves the list empty.
     */
    private fun getIntentData() {
        // 获取缓存key
        val cacheKey = intent.getStringExtra(EXTRA_CACHE_KEY)
        if (cacheKey != null) {
            val cachedData = getCachedData(cacheKey)
            selectedItems.clear()
            selectedItems.addAll(cachedData)
            Log.d("PublishTradeActivity", "从缓存获取到选中商品数量: ${selectedItems.size}")
        } else {
            Log.w("PublishTradeActivity", "未获取到缓存键，商品数据异常")
        }
    }

    /**
     * Pushes the list to the adapter and refreshes the count and both price labels.
     */
    private fun updateUI() {
        // 更新商品列表
        tradeAdapter.setData(selectedItems)
        
        // 更新商品数量显示
        updateItemCount()

        // 更新价格显示
        updatePriceDisplay()
        
        Log.d("PublishTradeActivity", "UI更新完成")
    }

    private fun updateItemCount() {
        // Sums quantities, so rows with quantity 2 and 3 show "共5件商品". An empty list shows 0.
        val totalCount = selectedItems.sumOf { it.quantity }
        tvItemCount?.text = "共${totalCount}件商品"
    }

    /**
     * A fixed price of 0 or less shows the grey "设置一口价" placeholder. The starting price is always
     * shown, even when it is 0.
     */
    private fun updatePriceDisplay() {
        // 更新一口价显示
        if (fixedPrice > 0) {
            tvSetFixedPrice?.text = "${fixedPrice}桃子"
            tvSetFixedPrice?.setTextColor(resources.getColor(R.color.black, null))
        } else {
            tvSetFixedPrice?.text = "设置一口价"
            tvSetFixedPrice?.setTextColor(resources.getColor(R.color.grey_dark, null))
        }

        // 更新起拍价显示
        tvStartingPriceValue?.text = "${startingPrice}桃子"
    }

    @SingleClick
    private fun showFixedPriceDialog() {
        // 检查是否是第一次点击
        Log.d("PublishTradeActivity", "用户点击设置一口价，当前是否第一次: $isFirstTimeSetFixedPrice")
        // The flag is cleared only in onConfirm, so cancelling the notice shows it again on the
        // next tap.
        if (isFirstTimeSetFixedPrice) {
            Log.d("PublishTradeActivity", "显示一口价提示对话框")
            // 第一次点击，显示提示对话框
            CommonConfirmDialog.Builder(this)
                .setFixedPriceStyle()
                .setListener(object : CommonConfirmDialog.OnListener {
                    override fun onCancel(dialog: BaseDialog?) {
                        Log.d("PublishTradeActivity", "用户取消设置一口价")
                    }

                    override fun onConfirm(dialog: BaseDialog?) {
                        // 设置为不是第一次
                        isFirstTimeSetFixedPrice = false
                        Log.d("PublishTradeActivity", "用户确认设置一口价提示，显示价格设置对话框")
                        // 显示价格设置对话框
                        showActualFixedPriceDialog()
                    }
                }).show()
        } else {
            Log.d("PublishTradeActivity", "直接显示一口价设置对话框")
            // 不是第一次点击，直接显示价格设置对话框
            showActualFixedPriceDialog()
        }
    }

    /**
     * Opens the price dialog prefilled with the current fixed price, which is 0 if none has been
     * set.
     */
    private fun showActualFixedPriceDialog() {
        Log.d("PublishTradeActivity", "显示一口价设置对话框，当前一口价: $fixedPrice")
        FixedPriceDialog.Builder(this)
            .setCurrentPrice(fixedPrice)
            .setOnPriceConfirmListener { price ->
                val oldStartingPrice = startingPrice
                // Stores the new fixed price before working out the starting price from it.
                fixedPrice = price
                Log.d("PublishTradeActivity", "用户设置一口价: $price，原起拍价: $oldStartingPrice")

                // 自动调整起拍价为一口价的90%，向下取整
                val calculatedStartingPrice = (price * 0.9).toInt()
                // The starting price is only ever raised here. Truncation gives 100 → 90 and 15 →
                // 13. If the starting price is already 95, setting 100 leaves it at 95.
                if (calculatedStartingPrice > startingPrice) {
                    startingPrice = calculatedStartingPrice
                    Log.d("PublishTradeActivity", "自动调整起拍价从 $oldStartingPrice 到 $startingPrice")
                    
                    // 只有当起拍价确实发生变化时才显示Toast
                    if (oldStartingPrice != startingPrice) {
                        // The toast shows only when the starting price was raised.
                        ToastUtils.show("起拍价已自动调整为一口价的90%")
                    }
                }

                // Refreshes both labels, since the starting price may have changed too.
                updatePriceDisplay()
                Log.d("PublishTradeActivity", "价格设置完成 - 一口价: $fixedPrice, 起拍价: $startingPrice")
            }
            .show()
    }

    @SingleClick
    private fun showStartingPriceDialog() {
        // Values of 0 or less count as unset.
        val currentFixedPrice = if (fixedPrice > 0) fixedPrice else 0
        // The floor uses the same truncated 90% as showActualFixedPriceDialog: a fixed price of
        // 100 gives 90, and no fixed price gives 0.
        val minStartingPrice = if (currentFixedPrice > 0) {
            (currentFixedPrice * 0.9).toInt()
        } else {
            0
        }

        Log.d("PublishTradeActivity", "用户点击设置起拍价，当前起拍价: $startingPrice，最低起拍价: $minStartingPrice")
        // Prefilled with the current starting price and given the floor. The value the dialog
        // returns replaces startingPrice as it is.
        StartingPriceDialog.Builder(this)
            .setCurrentPrice(startingPrice)
            .setMinStartingPrice(minStartingPrice)
            .setOnPriceConfirmListener { price ->
                startingPrice = price
                updatePriceDisplay()
                Log.d("PublishTradeActivity", "用户设置起拍价: $price")
            }
            .show()
    }

    @SingleClick
    private fun publishTrade() {
        Log.d("PublishTradeActivity", "用户点击发布交易按钮")
        
        // Covers a missing or cleared cache entry, which leaves selectedItems empty.
        if (selectedItems.isEmpty()) {
            Log.d("PublishTradeActivity", "没有选中商品，提示用户")
            toast("请选择要发布的商品")
            return
        }

        Log.d("PublishTradeActivity", "开始构建交易确认对话框数据")
        Log.d("PublishTradeActivity", "当前价格设置 - 一口价: $fixedPrice, 起拍价: $startingPrice")

        // 构建ProductItem列表
        val tradeProductList = selectedItems.map { item ->
            Log.d("PublishTradeActivity", "转换商品项 - ID: ${item.id}, 名称: ${item.name}, 稀有度: ${item.level}")
            // One ProductItem per row, not per id; rows that share an id are merged only later in
            // confirmPublishTrade. A null category becomes an empty string.
            TradeConfirmDialog.ProductItem(
                id = item.id,
                name = item.name,
                imageUrl = item.imageUrl,
                category = item.category ?: "", // 使用商品类别作为系列，如果没有则传空字符串
                rarity = item.level,
                rarityColor = getRarityColor(item.level),
                quantity = item.quantity
            )
        }
        
        Log.d("PublishTradeActivity", "商品项转换完成，共${tradeProductList.size}个商品")

        // 显示交易确认对话框
        TradeConfirmDialog.Builder(this)
            .setFixedPrice(if (fixedPrice > 0) "${fixedPrice}桃子" else "未设置")
            .setMinBidPrice("${startingPrice}桃子")
            .setProductList(tradeProductList)
            .setOnConfirmListener(object : TradeConfirmDialog.OnConfirmListener {
                // Publishing starts only from this confirmation. The request reads the current
                // fields, not the values shown in the dialog.
                override fun onConfirm(dialog: BaseDialog) {
                    Log.d("PublishTradeActivity", "用户确认发布交易")
                    confirmPublishTrade()
                }

                // No state changes here, so the user can edit prices and press publish again.
                override fun onBackModify(dialog: BaseDialog) {
                    Log.d("PublishTradeActivity", "用户选择返回修改")
                    // 用户选择返回修改，不需要额外处理
                }
            })
            .show()
            
        Log.d("PublishTradeActivity", "交易确认对话框已显示")
    }
    
    /**
     * Matching ignores case, so "a" and "A" give the same color. Any other value, including an
     * empty string, falls back to the last color.
     */
    private fun getRarityColor(rarity: String): String {
        return when (rarity.uppercase()) {
            "A" -> "#FF6B6B"
            "B" -> "#4ECDC4"
            "C" -> "#45B7D1"
            "D" -> "#96CEB4"
            "E" -> "#FFEAA7"
            else -> "#8B84FF"
        }
    }

    /**
     * Merges rows by id, collects order ids for each merged group, builds the API parameters and
     * posts them. The fields are read at the moment of the call.
     */
    private fun confirmPublishTrade() {
        // 实现发布交易接口
        Log.d("PublishTradeActivity", "开始调用发布交易接口")
        Log.d("PublishTradeActivity", "选中商品数量: ${selectedItems.size}")
        
        // 输出每个商品的详细信息
        selectedItems.forEachIndexed { index, item ->
            Log.d("PublishTradeActivity", "商品[$index] - ID: ${item.id}, 名称: ${item.name}, 数量: ${item.quantity}, 订单ID: ${item.od_id}")
        }
        
        // 按sku_id合并商品
        Log.d("PublishTradeActivity", "开始合并相同sku_id的商品...")
        
        // 使用 LinkedHashMap 保持顺序，按id分组
        val groupedBySkuId = mutableMapOf<String, MutableList<BackpackItemBean>>()
        
        // Kotlin's mutableMapOf keeps insertion order, so groups follow the order in which each id
        // first appears.
        selectedItems.forEach { item ->
            val skuId = item.id  // 这里使用id作为sku_id
            // Rows with an id already seen join that group; otherwise a new group is started.
            if (groupedBySkuId.containsKey(skuId)) {
                groupedBySkuId[skuId]?.add(item)
                Log.d("PublishTradeActivity", "将商品添加到现有sku组 - sku_id: $skuId, 商品名称: ${item.name}")
            } else {
                groupedBySkuId[skuId] = mutableListOf(item)
                Log.d("PublishTradeActivity", "创建新的sku组 - sku_id: $skuId, 商品名称: ${item.name}")
            }
        }
        
        Log.d("PublishTradeActivity", "商品分组完成，共${groupedBySkuId.size}个不同的sku")
        
        // 构建合并后的商品信息列表
        val finalGoodsList = groupedBySkuId.map { (skuId, items) ->
            // 计算总数量
            val totalQuantity = items.sumOf { it.quantity }
            
            // 收集所有订单ID - 确保od_id列表的长度与数量一致
            val allOdIds = mutableListOf<String>()
            // Starts at the group's summed quantity and goes down by each row's quantity as that
            // row's order ids are taken.
            var remainingQuantity = totalQuantity
            
            // 为每个销售数量分配对应的订单ID
            for (item in items) {
                // A row's odIdList is used when it has entries; otherwise its single od_id stands
                // in for it.
                val itemOdIds = if (item.odIdList.isNotEmpty()) {
                    item.odIdList
                } else {
                    listOf(item.od_id)
                }
                
                // 根据商品数量取对应数量的订单ID
                val quantityToTake = minOf(item.quantity, remainingQuantity)
                // take returns at most the requested count. For example, rows with quantities 2
                // and 1, lists [a,b,c] and empty with od_id x, give [a,b,x].
                allOdIds.addAll(itemOdIds.take(quantityToTake))
                remainingQuantity -= quantityToTake
                
                // Stops once the group total has been covered, so later rows add no ids.
                if (remainingQuantity <= 0) break
            }
            
            Log.d("PublishTradeActivity", "合并sku商品 - sku_id: $skuId")
            Log.d("PublishTradeActivity", "  - 原始商品数量: ${items.size}")
            Log.d("PublishTradeActivity", "  - 合并后总数量: $totalQuantity")
            Log.d("PublishTradeActivity", "  - 订单ID列表大小: ${allOdIds.size}")
            Log.d("PublishTradeActivity", "  - 订单ID列表: $allOdIds")
            
            // 输出每个原始商品的信息
            items.forEachIndexed { index, item ->
                Log.d("PublishTradeActivity", "    原始商品[$index] - 名称: ${item.name}, 数量: ${item.quantity}, 订单ID: ${item.od_id}")
                Log.d("PublishTradeActivity", "      该商品可用od_id数量: ${if (item.odIdList.isNotEmpty()) item.odIdList.size else 1}")
            }
            
            // One GoodsItem per id, carrying the summed quantity and the collected order ids.
            PublishGoods2MarketApi.GoodsItem(
                sku_id = skuId,
                goods_number = totalQuantity,
                odList = allOdIds
            )
        }
        
        // Logs the row count against the group count, for example 3 rows with two distinct ids
        // give 2 items.
        Log.d("PublishTradeActivity", "商品合并完成，原始商品${selectedItems.size}个，合并后${finalGoodsList.size}个")
        
        // 计算总数量
        val totalQuantity = selectedItems.sumOf { it.quantity }
        
        // totalQuantity above sums every row, so it equals the sum of all goods_number values.
        Log.d("PublishTradeActivity", "发布参数构建完成:")
        Log.d("PublishTradeActivity", "  - 商品总数量: $totalQuantity")
        Log.d("PublishTradeActivity", "  - 一口价: $fixedPrice")
        Log.d("PublishTradeActivity", "  - 起拍价: $startingPrice")
        Log.d("PublishTradeActivity", "  - 商品列表大小: ${finalGoodsList.size}")
        
        // 输出最终的商品列表详情
        finalGoodsList.forEachIndexed { index, item ->
            Log.d("PublishTradeActivity", "  - 最终商品[$index]: sku_id=${item.sku_id}, goods_number=${item.goods_number}, odList=${item.odList}")
        }
        
        // 输出最终请求参数的JSON格式
        val jsonParams = """
        {
            "free_bidding": $startingPrice,
            "items_number": $totalQuantity,
            "goods_list": [
                ${finalGoodsList.joinToString(",\n                ") { item ->
                    """
                {
                    "goods_number": ${item.goods_number},
                    "odList": [${item.odList.joinToString(", ") { "\"$it\"" }}],
                    "sku_id": "${item.sku_id}"
                }""".trimIndent()
                }}
            ],
            "fixed_price": $fixedPrice
        }
        """.trimIndent()
        
        // The JSON text is built only for this log. The request body comes from the API setters
        // below.
        Log.d("PublishTradeActivity", "最终请求参数JSON格式:")
        Log.d("PublishTradeActivity", jsonParams)
        
        Log.d("PublishTradeActivity", "开始发送网络请求...")
        
        // Posting with this activity as owner ties the request to the page's lifecycle.
        EasyHttp.post(this)
            .api(PublishGoods2MarketApi().apply {
                Log.d("PublishTradeActivity", "设置API参数:")
                Log.d("PublishTradeActivity", "  - setItemsNumber: $totalQuantity")
                Log.d("PublishTradeActivity", "  - setFixedPrice: ${this@PublishTradeActivity.fixedPrice.toDouble()}")
                Log.d("PublishTradeActivity", "  - setFreeBidding: ${startingPrice.toDouble()}")
                Log.d("PublishTradeActivity", "  - setGoodsList: $finalGoodsList")

                // Prices are sent as Doubles. An unset fixed price is sent as 0.0.
                setItemsNumber(totalQuantity)
                // The this@ qualifier reads the activity's field, because inside apply the
                // receiver is the API object.
                setFixedPrice(this@PublishTradeActivity.fixedPrice.toDouble())
                setGoodsList(finalGoodsList)
                setFreeBidding(startingPrice.toDouble())
            })
            .request(object : HttpCallback<HttpData<PublishGoods2MarketApi.Bean>>(this) {
                // On success the market id is only logged. The page opens the success status
                // screen and closes itself.
                override fun onSucceed(data: HttpData<PublishGoods2MarketApi.Bean>) {
                    Log.d("PublishTradeActivity", "网络请求成功!")
                    Log.d("PublishTradeActivity", "响应数据: $data")
                    
                    // 获取 market_id
                    val marketId = data.data?.data?.getMarketId()
                    Log.d("PublishTradeActivity", "market_id: $marketId")
                    
                    // The status screen is started before finish, so it appears on top as this
                    // page goes away.
                    ToastUtils.show("交易发布成功！")
                    // 使用 PaymentStatusActivity.start() 显示成功状态
                    PaymentStatusActivity.start(this@PublishTradeActivity, true, "", PaymentStatusActivity.StatusType.PUBLISH_TRADE)
                    // 交易发布成功，关闭页面
                    finish()
                }

                // The base callback runs first, then a generic failure toast. All prices and the
                // selection stay as they were, so the user can try again.
                override fun onFail(e: java.lang.Exception?) {
                    super.onFail(e)
                    Log.e("PublishTradeActivity", "网络请求失败!")
                    Log.e("PublishTradeActivity", "错误信息: ${e?.message}")
                    Log.e("PublishTradeActivity", "错误堆栈: ${e?.stackTrace?.contentToString()}")
                    ToastUtils.show("发布失败")
                }
            })
    }
    
    /**
     * 加载发布交易规则
     */
    private fun loadPublishTradeRule() {
        // The same string is both the request parameter and the key looked up in the returned map.
        val ruleName = "APP交易发布警告"
        
        // Runs in parallel with the rest of initView, so the warning text may arrive after the
        // list is shown.
        EasyHttp.post(this)
            .api(ShowArticleStrApi().setName(ruleName))
            .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                // A null response or null data does nothing, and the layout's text stays in place.
                override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                    result?.let { response ->
                        response.data?.let { data ->
                            val bean = data as HashMap<*, *>
                            // Reads the entry stored under the rule name.
                            val content = bean[ruleName] as String?
                            if (!content.isNullOrEmpty()) {
                                // 处理HTML内容
                                val cleanContent = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                    // Html.fromHtml is used to get plain text, with the flag
                                    // version on Android N and later. Newlines are then turned
                                    // into spaces so the warning reads as one run of text.
                                    android.text.Html.fromHtml(content, android.text.Html.FROM_HTML_MODE_LEGACY).toString()
                                } else {
                                    @Suppress("DEPRECATION")
                                    android.text.Html.fromHtml(content).toString()
                                }.replace("\n", " ").trim() // 将换行符替换为空格，并去除前后空格
                                
                                // Set only when the content is non-empty, so a blank rule keeps
                                // the layout's text.
                                tvWarningText?.text = cleanContent
                            }
                        }
                    }
                }

                // Failure is only logged, and the warning area keeps its layout text.
                override fun onFail(throwable: Exception?) {
                    Log.e("ProductDetailActivity", "售后规则内容加载失败", throwable)
                }
            })
    }


}
