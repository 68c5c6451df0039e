/*
 * Renders trade cards in a list: each card shows the publisher, a horizontal row of goods, price
 * labels and one status button chosen from the card's tab index, status index and market_state. A
 * tap on a goods item posts a ShowCommodityApi request for that item's id. On success the response
 * is turned into a ProductData and shown in a TradeBlindBoxDetailDialog. Status decisions compare
 * the logged-in account from Constants.getUserInfo(), read afresh on every bind, with the card's
 * publisher account and with its bid buyers. onBindView must set the price labels before
 * handleStatusDisplay, because some tab handlers hide them afterwards.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.view.ShapeImageView
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.common.Constants
import com.quavobex.taole.ext.maskSensitiveInfo
import com.quavobex.taole.http.api.ShowCommodityApi
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.decoration.HorizontalSpaceItemDecoration
import com.quavobex.taole.ui.dialog.blindbox.TradeBlindBoxDetailDialog
import kotlin.math.abs

/**
 * 交易卡片适配器
 */
class TradeCardAdapter(context: Context) : AppAdapter<TradeCardItem>(context) {
    
    /**
     * TAG is the log tag used by the adapter and its view holders, except in showBlindBoxDialog,
     * which logs under its own tag.
     */
    companion object {
        private const val ID_PREFIX_BLIND_BOX = "BB"
        private const val ID_PREFIX_COMMODITY = "CD"
        private const val TAG = "TradeCardAdapter"
    }

    /**
     * 判断是否为盲盒商品（以BB开头）
     */
    private fun isBlindBoxProduct(item: TradeCardGoodsItem): Boolean {
        // The match ignores case, so both "BB12" and "bb12" count as blind-box ids, while "XBB12"
        // does not.
        return item.id.startsWith("BB", ignoreCase = true)
    }

    /**
     * 打开盲盒详情
     */
    fun openBlindBoxDetail(item: TradeCardGoodsItem) {
        // This is called by every holder's goods click listener and forwards every tapped item,
        // whatever its id prefix.
        Log.d(TAG, "打开盲盒详情页: ${item.name}(${item.id})")

        //打开商品详情
        loadProductDetailAndShowDialog(item)
    }

    /**
     * 加载商品详情并显示盲盒对话框
     */
    private fun loadProductDetailAndShowDialog(item: TradeCardGoodsItem) {
        // An empty id stops here with only an error log, so no request is sent and no dialog
        // opens.
        if (item.id.isEmpty()) {
            Log.e(TAG, "商品ID为空，无法加载详情")
            return
        }
        
        Log.d(TAG, "开始请求商品详情: ${item.id}")

        // The `as` cast requires the adapter's context to also be a LifecycleOwner, such as an
        // activity; any other context throws ClassCastException before the request is built.
        EasyHttp.post(context as LifecycleOwner)
            .api(ShowCommodityApi().apply {
                setCommodityId(item.id)
                setPlatform("*1*")
            })
            .request(object : OnHttpListener<HttpData<ShowCommodityApi.Bean>> {
                override fun onSucceed(data: HttpData<ShowCommodityApi.Bean>?) {
                    Log.d(TAG, "商品详情请求成功")
                    // A null HttpData or a null data payload ends the callback silently after the
                    // success log, so no dialog opens.
                    data?.data?.let { productDetail ->
                        showBlindBoxDialog(item, productDetail)
                    }
                }


                // A failure is only logged and no dialog opens.
                override fun onFail(e: Exception?) {
                    Log.e(TAG, "商品详情请求失败: ${e?.message}")
                }
            })
    }

    /**
     * 显示盲盒详情对话框
     */
    private fun showBlindBoxDialog(item: TradeCardGoodsItem, productDetail: ShowCommodityApi.Bean) {
        Log.d("ddddd", "=== 开始显示盲盒对话框 ===")
        Log.d("ddddd", "商品名称: ${productDetail.getProductName()}")
        Log.d("ddddd", "商品ID: ${item.id}")

        // 调试图片数据
        val imgPath = productDetail.img_path ?: emptyList()
        Log.d("ddddd", "从接口获取的原始img_path数量: ${imgPath.size}")
        imgPath.forEachIndexed { index, path ->
            Log.d(
                "ddddd",
                "原始图片[${index}]: '$path' (长度: ${path.length}, 是否为空: ${path.isEmpty()}, 是否为空白: ${path.isBlank()})"
            )
        }

        // 调试过滤后的图片列表
        val filteredImages = productDetail.getDescriptionImageList()
        Log.d("ddddd", "过滤后的图片列表数量: ${filteredImages.size}")
        filteredImages.forEachIndexed { index, path ->
            Log.d("ddddd", "过滤后图片[${index}]: '$path'")
        }

        // 主图片
        val mainImageUrl = if (filteredImages.isNotEmpty()) {
            filteredImages[0]
        } else {
            item.imageUrl
        }
        Log.d("ddddd", "主图片URL: '$mainImageUrl'")

        // SKU图片
        val skuImages = productDetail.getSkuImageList()
        Log.d("ddddd", "SKU图片列表数量: ${skuImages.size}")
        skuImages.forEachIndexed { index, path ->
            Log.d("ddddd", "SKU图片[${index}]: '$path'")
        }

        // 去掉原始图片中的空白地址，全部为空时使用商品图片
        val cleanedImages = imgPath.filter { it.isNotBlank() }
        val finalImages = if (cleanedImages.isEmpty()) {
            listOf(item.imageUrl)
        } else {
            cleanedImages
        }

        Log.d("ddddd", "过滤空字符串后的图片列表数量: ${finalImages.size}")
        finalImages.forEachIndexed { index, path ->
            Log.d("ddddd", "最终图片[${index}]: '$path'")
        }

        // The price, SKU images and gallery images are passed by name; the positional arguments
        // are passed as literals and are not derived from the response.
        val productData = TradeBlindBoxDetailDialog.ProductData(
            1,
            1,
            1,
            1,
            mainImageUrl, // 主图片
            productDetail.getProductName(),
            1,
            1,
            productDetail.getBrandName(), // 品牌名称
            false,
            price = productDetail.getFormattedPrice(), // 展示价格
            skuImgPath = skuImages, // SKU图片列表
            commodityImgPath = finalImages // 过滤后的图片列表
        )

        Log.d("ddddd", "ProductData创建完成，commodityImgPath数量: ${productData.commodityImgPath.size}")
        Log.d("ddddd", "=== 准备显示对话框 ===")

        // 显示对话框
        showBlindBoxDialogInternal(productData)
    }

    /**
     * Every listener callback here only writes a log, so closing the dialog, choosing a box or
     * buying triggers nothing more in this adapter.
     */
    private fun showBlindBoxDialogInternal(productData: TradeBlindBoxDetailDialog.ProductData) {
        TradeBlindBoxDetailDialog.Builder(context)
            .setProductData(productData)
            .setListener(object : TradeBlindBoxDetailDialog.OnListener {
                override fun onDialogClose() {
                    Log.d(TAG, "盲盒详情对话框关闭")
                }

                override fun onSelectBoxClick() {
                    Log.d(TAG, "点击选箱子按钮")
                }

                override fun onBuyNowClick(productData: TradeBlindBoxDetailDialog.ProductData) {
                    Log.d(TAG, "点击购买按钮: ${productData.productName}")
                }
            })
            .show()
    }

    /**
     * Every view type gets the same holder, so the whole list uses the item_trade_card layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return TradeCardViewHolder()
    }
    
    /**
     * Views are looked up lazily on first access and may be null, which is why every access uses
     * `?.`. Each holder owns one goods adapter that is reused across binds.
     */
    inner class TradeCardViewHolder : AppViewHolder(R.layout.item_trade_card) {
        
        private val ivUserAvatar by lazy { findViewById<ShapeImageView>(R.id.iv_user_avatar) }
        private val tvUsername by lazy { findViewById<ShapeTextView>(R.id.tv_username) }
        private val tvPublishTime by lazy { findViewById<ShapeTextView>(R.id.tv_publish_time) }
        private val tvParticipantCount by lazy { findViewById<ShapeTextView>(R.id.tv_participant_count) }
        private val rvGoods by lazy { findViewById<RecyclerView>(R.id.rv_goods) }
        private val tvProductCount by lazy { findViewById<ShapeTextView>(R.id.tv_product_count) }
        
        // 状态按钮
        private val tvStartPrice by lazy { findViewById<ShapeTextView>(R.id.tv_start_price) }
        private val tvFixedPrice by lazy { findViewById<ShapeTextView>(R.id.tv_fixed_price) }
        private val tvParticipate by lazy { findViewById<ShapeTextView>(R.id.tv_participate) }
        private val tvViewPrice by lazy { findViewById<ShapeTextView>(R.id.tv_view_price) }
        private val tvTradeParticipate by lazy { findViewById<ShapeTextView>(R.id.tv_trade_participate) }
        private val tvTradeSuccess by lazy { findViewById<ShapeTextView>(R.id.tv_trade_success) }
        private val tvTradeEnd by lazy { findViewById<ShapeTextView>(R.id.tv_trade_end) }
        
        /**
         * The goods adapter is created once per holder. onBindView only swaps its data, so the
         * click listener and layout setup in init are not repeated for each card.
         */
        private val goodsAdapter = TradeCardGoodsAdapter(context)
        
        /**
         * The setup runs once per holder. Doing it in onBindView would add another
         * HorizontalSpaceItemDecoration on every rebind and stack the spacing.
         */
        init {
            // 设置商品点击回调
            goodsAdapter.setOnItemClickListener { _, goodsItem ->
                Log.d(TAG, "商品被点击: ${goodsItem.name}(${goodsItem.id})")
                // 打开盲盒详情
                openBlindBoxDetail(goodsItem)
            }
            
            // 设置商品横向滚动
            rvGoods?.apply {
                // The goods row scrolls horizontally with the first item at the left edge
                // (reverseLayout is false).
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                adapter = goodsAdapter
                // 添加商品间距
                val spaceSize = context.resources.getDimensionPixelSize(com.hjq.base.R.dimen.dp_6)
                addItemDecoration(HorizontalSpaceItemDecoration(spaceSize))
                // 禁用嵌套滚动
                isNestedScrollingEnabled = false
                // 记录触摸状态
                var touchStartX = 0f
                var touchStartY = 0f
                var isScrolling = false
                // 设置触摸事件拦截，让外层处理点击
                setOnTouchListener { _, event ->
                    when (event.action) {
                        // ACTION_DOWN records where the touch started and clears the swipe flag.
                        // It returns false so the RecyclerView still receives the gesture and can
                        // scroll.
                        MotionEvent.ACTION_DOWN -> {
                            // 记录触摸开始位置
                            touchStartX = event.x
                            touchStartY = event.y
                            isScrolling = false
                            false // 不消费事件
                        }
                        MotionEvent.ACTION_MOVE -> {
                            // 计算移动距离
                            val deltaX = abs(event.x - touchStartX)
                            // Only a mostly horizontal move counts as a swipe. For example, dx=25
                            // and dy=10 sets the flag; dx=15 and dy=5 does not, because 15 is not
                            // above 20; dx=30 and dy=40 does not, because the move is mostly
                            // vertical.
                            val deltaY = abs(event.y - touchStartY)
                            
                            // 如果水平滑动距离大于垂直滑动距离，且超过滑动阈值，标记为滑动
                            if (deltaX > deltaY && deltaX > 20f) {
                                isScrolling = true
                            }
                            false // 不消费事件
                        }
                        // On lift without a swipe, the listener calls performClick on the goods
                        // row's direct parent (`this` is the RecyclerView) and consumes the event.
                        // After a swipe it returns false so the list can finish its scroll.
                        // ACTION_CANCEL falls to the else branch, and the flag keeps its value
                        // until the next ACTION_DOWN.
                        MotionEvent.ACTION_UP -> {
                            // 只有在没有滑动的情况下才处理点击事件
                            if (!isScrolling) {
                                // 找到父级的ItemView并触发点击
                                val parent = this.parent
                                if (parent is View) {
                                    parent.performClick()
                                }
                                true // 消费此事件
                            } else {
                                false // 不消费事件
                            }
                        }
                        else -> false
                    }
                }
            }
        }
        
        /**
         * Views are reset field by field on each bind because holders are recycled. Price
         * visibility is restored here before handleStatusDisplay, which may hide it again for
         * finished trades.
         */
        override fun onBindView(position: Int) {
            val item = getItem(position)

            // When nobody is logged in, the user info is null. The comparison below then tests
            // null against the card's account, so the name is normally masked.
            val userIdBean = Constants.getUserInfo()

            if (userIdBean?.userAccountId==item.account){
                // The full username is shown only to the publisher of the card; every other viewer
                // sees the maskSensitiveInfo form.
                tvUsername?.text= item.username
            }else{
                // 用户名脱敏展示
                tvUsername?.text = item.username.maskSensitiveInfo()
            }

            
            // 发布时间
            tvPublishTime?.text = item.publishTime
            
            // 参与人数
            tvParticipantCount?.text = "参与人数：${item.participantCount}人"
            
            // 商品数量
            tvProductCount?.text = "共${item.productCount}件"
            
            // 设置商品列表
            goodsAdapter.setData(item.goodsList)
            
            // 用户头像
            if (item.userAvatar.isEmpty()) {
                // Clearing the view's Glide request first stops a load started for this recycled
                // holder's previous card from finishing later and replacing the default avatar.
                ivUserAvatar?.let { GlideApp.with(context).clear(it) }
                ivUserAvatar?.setImageResource(R.drawable.trade_card_def_user_ic)
            }else{
                // 使用 transform 参数直接应用多个转换
                ivUserAvatar?.let { shapeImageView ->
                    GlideApp.with(context)
                        .load(item.userAvatar)
                        .transform(
                            // 同时应用圆形裁剪和居中裁剪
                            MultiTransformation(CenterCrop(), CircleCrop())
                        )
                        .into(shapeImageView)
                }
            }
            
            // 价格信息
            if(item.fixedPrice==0){
                // A fixed price of 0 means the card has no fixed-price label. Any other value
                // shows it, for example 50 shows "一口价：50".
                tvFixedPrice?.visibility = View.GONE
            }else{
                tvFixedPrice?.visibility = View.VISIBLE
                tvFixedPrice?.text = "一口价：${item.fixedPrice}"
            }
            // The start price label is always made visible again here, because the "my published"
            // and "my participated" handlers hide it for market_state 2. Without this reset, a
            // recycled holder would keep it hidden for the next card.
            tvStartPrice?.visibility = View.VISIBLE
            tvStartPrice?.text = "${item.startPrice}桃子起"

            // 根据tab和状态索引设置按钮显示
            handleStatusDisplay(item)
        }

        /**
         * All five status buttons are hidden first. The "my published" and "my participated"
         * handlers only set views visible and rely on this reset. A tab index other than 0, 1 or 2
         * leaves every status button hidden.
         */
        private fun handleStatusDisplay(item: TradeCardItem) {
            // 首先隐藏所有状态按钮
            tvParticipate?.visibility = View.GONE
            tvViewPrice?.visibility = View.GONE
            tvTradeParticipate?.visibility = View.GONE
            tvTradeSuccess?.visibility = View.GONE
            tvTradeEnd?.visibility = View.GONE


            // 根据tab状态显示对应的控件
            when (item.selectedTabIndex) {
                0 -> { // 广场Tab
                    handleSquareTabStatus(item)
                }
                1 -> { // 我发布的Tab
                    handleMyPublishedTabStatus(item)
                }
                2 -> { // 我参与的Tab
                    handleMyParticipatedTabStatus(item)
                }
            }
        }

        /**
         * 隐藏所有按钮
         */
        private fun hideAllButtons() {
            // The five status buttons hidden here are the same five hidden at the start of
            // handleStatusDisplay. Each show helper calls this first, so exactly one status button
            // ends up visible.
            tvParticipate?.visibility = View.GONE
            tvViewPrice?.visibility = View.GONE
            tvTradeParticipate?.visibility = View.GONE
            tvTradeSuccess?.visibility = View.GONE
            tvTradeEnd?.visibility = View.GONE
        }

        /**
         * 显示查看出价按钮
         */
        private fun showViewPriceButton() {
            hideAllButtons()
            tvViewPrice?.visibility = View.VISIBLE
            Log.d(TAG, "显示查看出价按钮")
        }

        /**
         * 显示已参与按钮
         */
        private fun showParticipatedButton() {
            hideAllButtons()
            tvParticipate?.visibility = View.VISIBLE
            Log.d(TAG, "显示已参与按钮")
        }

        /**
         * 显示参与交易按钮
         */
        private fun showParticipateButton() {
            hideAllButtons()
            tvTradeParticipate?.visibility = View.VISIBLE
            Log.d(TAG, "显示参与交易按钮")
        }

        /**
         * 显示交易成功按钮
         */
        private fun showTradeSuccessButton() {
            hideAllButtons()
            tvTradeSuccess?.visibility = View.VISIBLE
            Log.d(TAG, "显示交易成功按钮")
        }

        /**
         * 显示交易结束按钮
         */
        private fun showTradeEndButton() {
            hideAllButtons()
            tvTradeEnd?.visibility = View.VISIBLE
            Log.d(TAG, "显示交易结束按钮")
        }

        /**
         * 处理待交易状态的通用逻辑
         */
        private fun handlePendingTradeStatus(item: TradeCardItem,statusName:String) {
            // The current user is the publisher when their account equals the card's account, and
            // then sees "view bids". Otherwise any bid whose buyerAccount matches their account
            // shows "participated", and no match shows "participate". For example, bids from
            // accounts A and B seen by B give "participated".
            Log.d(TAG, "${statusName} 状态 - 集市状态: 待交易")

            val userIdBean = Constants.getUserInfo()
            // 获取当前用户ID
            val currentUserId = userIdBean?.userAccountId
            Log.d(TAG, "${statusName} 状态 - 当前用户ID: $currentUserId, 发布者ID: ${item.account}")

            if (currentUserId == item.account) {
                // 当前用户是发布者，显示查看出价
                Log.d(TAG, "${statusName} 状态 - 当前用户是发布者，显示查看出价按钮")
                showViewPriceButton()
            } else {
                // 检查当前用户是否已经参与交易
                val hasParticipated = item.order_auctions.any { auction ->
                    auction.buyerAccount == currentUserId
                }
                Log.d(TAG, "${statusName} 状态 - 用户参与状态检查，已参与: $hasParticipated, 出价记录数: ${item.order_auctions.size}")

                if (hasParticipated) {
                    // 用户已参与，显示已参与按钮
                    Log.d(TAG, "${statusName} 状态 - 用户已参与，显示已参与按钮")
                    showParticipatedButton()
                } else {
                    // 用户未参与，显示参与交易按钮
                    Log.d(TAG, "${statusName} 状态 - 用户未参与，显示参与交易按钮")
                    showParticipateButton()
                }
            }
        }

        private fun handleMarketStateButtons(item: TradeCardItem, statusName: String) {
            // market_state 1 goes to the pending logic. State 2 shows trade success, states 3 and
            // 4 both show trade ended, and any other value hides all status buttons.
            when (item.market_state) {
                1 -> {
                    // 待交易状态
                    handlePendingTradeStatus(item, statusName)
                }

                2 -> {
                    // 已交易状态
                    Log.d(TAG, "${statusName} 状态 - 集市状态: 已交易，显示交易成功")
                    showTradeSuccessButton()
                }

                3 -> {
                    // 撤销状态
                    Log.d(TAG, "${statusName} 状态 - 集市状态: 撤销(发布作废)，显示交易结束")
                    showTradeEndButton()
                }

                4 -> {
                    // 过期状态
                    Log.d(TAG, "${statusName} 状态 - 集市状态: 已过期，显示交易结束")
                    showTradeEndButton()
                }

                else -> {
                    // 其他状态
                    Log.w(TAG, "${statusName} 状态 - 未知的集市状态: ${item.market_state}")
                    hideAllButtons()
                }
            }
        }
        
        /**
         * 处理广场Tab的状态显示逻辑
         */
        private fun handleSquareTabStatus(item: TradeCardItem) {
            // Status indexes 0 and 1 share handleMarketStateButtons and behave the same. Index 2
            // repeats that state mapping inline but first requires a logged-in user id.
            Log.d(TAG, "处理广场Tab状态显示 - 交易ID: ${item.id}, 状态索引: ${item.selectedStatusIndex}, 集市状态: ${item.market_state}")



            when (item.selectedStatusIndex) {
                0 -> { // 推荐状态
                    Log.d(TAG, "广场Tab - 推荐状态处理")
                    handleMarketStateButtons(item, "推荐")
                }
                1 -> { // 最新状态
                    Log.d(TAG, "广场Tab - 最新状态处理")
                    handleMarketStateButtons(item, "最新")
                }
                2 -> { // 一口价状态
                    Log.d(TAG, "广场Tab - 一口价状态处理")

                    // 获取当前用户ID
                    val userIdBean = Constants.getUserInfo()
                    val currentUserId = userIdBean?.userAccountId
                    // A null or empty user id hides the buttons and returns from the whole method,
                    // so the summary log at the end is skipped.
                    if(currentUserId.isNullOrEmpty()){
                        Log.w(TAG, "一口价状态 - 当前用户ID为空，隐藏所有按钮")
                        hideAllButtons()
                        return
                    }
                    // 判断 当前登陆者是否是 发布者
                    if ((currentUserId == item.account)) {
                        // 当前用户是发布者，根据集市状态显示不同按钮
                        Log.d(TAG, "一口价状态 - 当前用户是发布者，根据集市状态显示按钮")
                        when (item.market_state) {
                            1 -> {
                                // 待交易状态
                                Log.d(TAG, "一口价状态 - 发布者 - 集市状态: 待交易，显示查看出价按钮")
                                showViewPriceButton()
                            }
                            2 -> {
                                // 已交易状态
                                Log.d(TAG, "一口价状态 - 发布者 - 集市状态: 已交易，显示交易成功按钮")
                                showTradeSuccessButton()
                            }
                            3 -> {
                                // 撤销状态
                                Log.d(TAG, "一口价状态 - 发布者 - 集市状态: 撤销(发布作废)，显示交易结束按钮")
                                showTradeEndButton()
                            }
                            4 -> {
                                // 过期状态
                                Log.d(TAG, "一口价状态 - 发布者 - 集市状态: 已过期，显示交易结束按钮")
                                showTradeEndButton()
                            }
                            else -> {
                                Log.w(TAG, "一口价状态 - 发布者 - 未知的集市状态: ${item.market_state}")
                                hideAllButtons()
                            }
                        }
                    } else {
                        // 当前用户不是发布者，根据集市状态显示不同按钮
                        when (item.market_state) {
                            1 -> {
                                // 待交易状态
                                Log.d(TAG, "一口价状态 - 非发布者 - 集市状态: 待交易")


                                // 检查当前用户是否已经参与交易
                                val hasParticipated = item.order_auctions.any { auction ->
                                    auction.buyerAccount == currentUserId
                                }
                                Log.d(TAG, "一口价状态 - 用户参与检查: $hasParticipated, 出价记录数: ${item.order_auctions.size}")

                                if (hasParticipated) {
                                    // 用户已参与，显示已参与按钮
                                    Log.d(TAG, "一口价状态 - 用户已参与，显示已参与按钮")
                                    showParticipatedButton()
                                } else {
                                    // 用户未参与，显示参与交易按钮
                                    Log.d(TAG, "一口价状态 - 用户未参与，显示参与交易按钮")
                                    showParticipateButton()
                                }
                            }
                            2 -> {
                                // 已交易状态
                                Log.d(TAG, "一口价状态 - 非发布者 - 集市状态: 已交易，显示交易成功按钮")
                                showTradeSuccessButton()
                            }
                            3 -> {
                                // 撤销状态
                                Log.d(TAG, "一口价状态 - 非发布者 - 集市状态: 撤销(发布作废)，显示交易结束按钮")
                                showTradeEndButton()
                            }
                            4 -> {
                                // 过期状态
                                Log.d(TAG, "一口价状态 - 非发布者 - 集市状态: 已过期，显示交易结束按钮")
                                showTradeEndButton()
                            }
                            else -> {
                                Log.w(TAG, "一口价状态 - 非发布者 - 未知的集市状态: ${item.market_state}")
                                hideAllButtons()
                            }
                        }
                    }
                }
                else -> {
                    Log.w(TAG, "未知的状态索引: ${item.selectedStatusIndex}")
                    hideAllButtons()
                }
            }
            
            // The summary log lists four of the five status buttons; tvTradeEnd is not included.
            Log.d(TAG, "广场Tab状态处理完成 - 按钮可见性: 参与=${tvParticipate?.visibility}, 查看出价=${tvViewPrice?.visibility}, 参与交易=${tvTradeParticipate?.visibility}, 交易成功=${tvTradeSuccess?.visibility}")
        }
        
        /**
         * 处理我发布的Tab的状态显示逻辑
         */
        private fun handleMyPublishedTabStatus(item: TradeCardItem) {
            // Nothing is hidden here, so only the view set visible below shows. State 3 and any
            // unknown state leave every status button hidden from handleStatusDisplay. Bids are
            // not checked, unlike the square tab.
            Log.d(TAG, "handleMyPublishedTabStatus: market_state=${item.market_state}")
            when (item.market_state) {
                1 -> {
                    // 竞拍中状态 - 显示查看出价按钮
                    Log.d(TAG, "我发布的-竞拍中状态")
                    tvViewPrice?.visibility = View.VISIBLE
                }
                2 -> {
                    // 交易成功状态 - 隐藏一口价和起拍价，显示交易成功
                    Log.d(TAG, "我发布的-交易成功状态，隐藏一口价和起拍价")
                    // For a finished trade, the price labels that onBindView just made visible are
                    // hidden again. The next bind restores them.
                    tvFixedPrice?.visibility = View.GONE
                    tvStartPrice?.visibility = View.GONE
                    tvTradeSuccess?.visibility = View.VISIBLE
                }
                3 -> {
                    // 撤销状态
                    Log.d(TAG, "我发布的-撤销状态")
                    // 不显示任何按钮
                }
                4 -> {
                    // 交易结束状态 - 显示交易结束
                    Log.d(TAG, "我发布的-交易结束状态")
                    tvTradeEnd?.visibility = View.VISIBLE
                }
                else -> {
                    // 其他状态
                    Log.d(TAG, "我发布的-未知状态: ${item.market_state}")
                }
            }
        }
        
        /**
         * 处理我参与的Tab的状态显示逻辑
         */
        private fun handleMyParticipatedTabStatus(item: TradeCardItem) {
            // This handler branches on selectedStatusIndex first. Index 0 changes the buttons only
            // while market_state is 1; any other state leaves every status button hidden. Index 1
            // always shows trade success and also hides both price labels when market_state is 2.
            // Index 2 always shows trade ended, whatever the market_state. Any other index shows
            // nothing.
            when (item.selectedStatusIndex) {
                0 -> {
                    if(item.market_state==1){
                        // 检查当前用户是否已经参与交易
                        val userIdBean = Constants.getUserInfo()
                        val currentUserId = userIdBean?.userAccountId
                        val hasParticipated = item.order_auctions.any { auction ->
                            auction.buyerAccount == currentUserId
                        }
                        if (hasParticipated){
                            // 显示已参与按钮
                            tvParticipate?.visibility = View.VISIBLE
                            // 隐藏参与交易按钮
                            tvTradeParticipate?.visibility = View.GONE
                        }else{
                            // 隐藏已参与按钮
                            tvParticipate?.visibility = View.GONE
                            // 显示参与交易按钮
                            tvTradeParticipate?.visibility = View.VISIBLE
                        }
                    }
                }
                1 -> {

                    // 显示交易成功按钮
                    tvTradeSuccess?.visibility = View.VISIBLE

                    if (item.market_state==2){
                        // 显示交易成功
                        tvTradeSuccess?.visibility = View.VISIBLE
                        // 隐藏起拍价
                        tvStartPrice?.visibility = View.GONE
                        // 隐藏一口价
                        tvFixedPrice?.visibility = View.GONE
                    }
                }
                2 -> {
                    // 显示交易结束按钮
                    tvTradeEnd?.visibility = View.VISIBLE
                }
            }
        }
    }
}
