/*
 * Shows one market listing loaded by its trade ID and runs the buyer and seller actions on it:
 * bidding, fixed-price purchase, refusing, accepting or revoking bids, and withdrawing the
 * listing. initView reads the ID and tab state from the intent and binds the views. initData
 * requests the listing and the pay config, and pull-to-refresh reloads the listing. A result is
 * applied through updateUIWithMarketData, which keeps the Bean in marketData for the later payment
 * and transfer requests. Payment forks in handlePaymentConfirm, and the isFixedPrice flag and
 * currentOfferAmount carry the chosen flow across these asynchronous steps. Several members are
 * internal so listener and callback classes outside this class can reach them.
 */
package com.quavobex.taole.ui.activity.market

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.hjq.base.BaseAdapter
import com.hjq.base.BaseDialog
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.view.ShapeImageView
import com.hjq.shape.view.ShapeTextView
import com.hjq.toast.ToastUtils
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.common.Constants
import com.quavobex.taole.ext.maskSensitiveInfo
import com.quavobex.taole.http.api.ShowCommodityApi
import com.quavobex.taole.http.api.market.CancelBiddingApi
import com.quavobex.taole.http.api.market.CreateFundOrderApi
import com.quavobex.taole.http.api.market.ParticipateBiddingApi
import com.quavobex.taole.http.api.market.PeachExchangeApi
import com.quavobex.taole.http.api.market.QuerySingleGoodsMarketApi
import com.quavobex.taole.http.api.market.RefuseBiddingApi
import com.quavobex.taole.http.api.market.RevokeGoodsMarketApi
import com.quavobex.taole.http.api.market.TransferAccountsApi
import com.quavobex.taole.http.api.market.TransferOfBackpackGoodsApi
import com.quavobex.taole.http.api.market.ValidateBalanceApi
import com.quavobex.taole.http.api.payment.PaymentStatusUpdateApi
import com.quavobex.taole.http.api.payment.QueryAlipayOrderStrApi
import com.quavobex.taole.http.api.system.GetPayConfigApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.TradeCardGoodsItem
import com.quavobex.taole.ui.adapter.TradeDetailParticipantAdapter
import com.quavobex.taole.ui.adapter.TradeDetailProductAdapter
import com.quavobex.taole.ui.decoration.HorizontalSpaceItemDecoration
import com.quavobex.taole.ui.decoration.VerticalSpaceItemDecoration
import com.quavobex.taole.ui.dialog.CommonConfirmDialog
import com.quavobex.taole.ui.dialog.CustomerServiceDialog
import com.quavobex.taole.ui.dialog.backpack.BackpackTradingRulesDialog
import com.quavobex.taole.ui.dialog.blindbox.TradeBlindBoxDetailDialog
import com.quavobex.taole.ui.dialog.market.MakeOfferDialog
import com.quavobex.taole.ui.dialog.market.MarketOfferConfirmDialog
import com.quavobex.taole.ui.dialog.market.PaymentDialog
import com.quavobex.taole.ui.dialog.market.TradePromptDialog

/**
 *    desc   : 交易详情页面
 */
class TradeDetailActivity : AppActivity(), OnRefreshListener {

    /**
     * Holds the intent keys shared by both start helpers and initView, so a key renamed here
     * changes both sides together, plus the product ID prefixes.
     */
    companion object {
        // 商品ID前缀常量
        private const val ID_PREFIX_BLIND_BOX = "BB"  // 盲盒商品ID前缀
        private const val ID_PREFIX_COMMODITY = "CD"  // 商品ID前缀

        // Intent参数键常量
        private const val INTENT_KEY_TRADE_ID = "tradeId"
        /**
         * When these two extras are absent, initView falls back to 0 for both, and that pair
         * selects the default participant filter (bid states 1 and 3 only).
         */
        private const val INTENT_KEY_CURRENT_TAB = "currentTab"
        private const val INTENT_KEY_CURRENT_STATUS = "currentStatus"

        /**
         * 启动Activity的便捷方法
         * @param context 上下文
         * @param tradeId 交易ID
         */
        fun start(context: Context, tradeId: String) {
            // Only the trade ID is passed here, so the opened screen always uses the default
            // participant filter rather than the tab 2, status 2 one.
            val intent = Intent(context, TradeDetailActivity::class.java).apply {
                putExtra(INTENT_KEY_TRADE_ID, tradeId)
            }
            context.startActivity(intent)
        }

        /**
         * 启动Activity的便捷方法（带当前Tab信息）
         * @param context 上下文
         * @param tradeId 交易ID
         * @param currentTab 当前Tab索引
         * @param currentStatus 当前状态索引
         */
        fun start(context: Context, tradeId: String, currentTab: Int, currentStatus: Int) {
            // Passing currentTab 2 with currentStatus 2 switches both
            // convertAuctionsToParticipantData and handleMakeOffer to the filter that keeps every
            // bid except state 2.
            val intent = Intent(context, TradeDetailActivity::class.java).apply {
                putExtra(INTENT_KEY_TRADE_ID, tradeId)
                putExtra(INTENT_KEY_CURRENT_TAB, currentTab)
                putExtra(INTENT_KEY_CURRENT_STATUS, currentStatus)
            }
            context.startActivity(intent)
        }
    }

    // 类型安全的View声明，使用lateinit和by lazy
    private lateinit var rvProductList: RecyclerView
    private lateinit var rvParticipantList: RecyclerView
    /**
     * Declared internal rather than private, so code outside this class can reach the refresh
     * layout.
     */
    internal lateinit var smartRefreshLayout: SmartRefreshLayout
    private lateinit var participantNoDataLayout: View
    
    private lateinit var ivUserAvatar: ShapeImageView
    private lateinit var tvUserNickname: TextView
    private lateinit var tvPublishTime: TextView
    private lateinit var tvCountdown: TextView
    private lateinit var tvTotalCount: TextView
    private lateinit var tvStartPrice: ShapeTextView
    private lateinit var tvFixedPrice: ShapeTextView
    private lateinit var tvAlreadyTransacted: ShapeTextView

    private lateinit var btnMakeOffer: ShapeTextView
    private lateinit var tvRevokeProduct: ShapeTextView

    // 延迟加载的View
    private val ivTradingRules: ImageView by lazy { findViewById(R.id.iv_trading_rules) }
    /**
     * These two views are looked up on first access, which happens in the setOnClickListener call
     * in initView.
     */
    private val ivKeFu: ImageView by lazy { findViewById(R.id.iv_kefu) }

    private lateinit var btnBuyNow: ShapeTextView

    /**
     * Nullable, so if the layout has no view with this ID the visibility changes in
     * updateTradeStatus are skipped through the safe call.
     */
    private val llTradeDetailBottom: LinearLayout? by lazy { findViewById(R.id.ll_tradedetail_bottom) }

    private var productAdapter: TradeDetailProductAdapter? = null
    private var participantAdapter: TradeDetailParticipantAdapter? = null
    /**
     * Built on the first "make offer" tap and reused after that, so its minimum price is the
     * free_bidding value at the time of that first tap.
     */
    private var makeOfferDialog: BaseDialog? = null
    /**
     * This handler and runnable are replaced by updateCountdown and cleared by stopCountdown; a
     * non-null runnable means a minute tick may still be pending.
     */
    private var countdownHandler: Handler? = null
    private var countdownRunnable: Runnable? = null

    // 交易ID
    private var tradeId: String = ""
    
    // 当前Tab信息
    private var currentTab: Int = 0  // 当前Tab索引
    /**
     * Both values are read by the bid filters in convertAuctionsToParticipantData and
     * handleMakeOffer, and those filters must agree so the duplicate-bid check looks at the same
     * bids the list shows.
     */
    private var currentStatus: Int = 0  // 当前状态索引
    
    // 市场数据
    private var marketData: QuerySingleGoodsMarketApi.Bean? = null
    
    // 当前出价金额
    private var currentOfferAmount: Int = 0

    // 是否一口价购买
    private var isFixedPrice:Boolean = false

    override fun getLayoutId(): Int {
        return R.layout.activity_trade_detail
    }

    override fun initView() {
        // 获取Intent参数
        tradeId = getString(INTENT_KEY_TRADE_ID) ?: ""
        // A missing trade ID becomes an empty string above. loadTradeDetailData,
        // revokeGoodsMarket, participateInBidding and cancelBidding then show a toast and send
        // nothing.
        currentTab = getInt(INTENT_KEY_CURRENT_TAB, 0)
        currentStatus = getInt(INTENT_KEY_CURRENT_STATUS, 0)
        Log.d("ddddd", "TradeDetailActivity initView - tradeId: $tradeId, currentTab: $currentTab, currentStatus: $currentStatus")

        // Every lateinit view must be bound here before the setup calls below. Those calls attach
        // adapters and listeners to these views, and any lateinit read before assignment throws.
        rvProductList = findViewById<RecyclerView>(R.id.rv_product_list)
        rvParticipantList = findViewById<RecyclerView>(R.id.rv_participant_list)
        smartRefreshLayout = findViewById<SmartRefreshLayout>(R.id.smart_refresh_layout)
        participantNoDataLayout = findViewById<View>(R.id.trade_detail_participant_no_data)
        
        ivUserAvatar = findViewById<ShapeImageView>(R.id.iv_user_avatar)
        tvUserNickname = findViewById<TextView>(R.id.tv_user_nickname)
        tvPublishTime = findViewById<TextView>(R.id.tv_publish_time)
        tvCountdown = findViewById<TextView>(R.id.tv_countdown)
        tvTotalCount = findViewById<TextView>(R.id.tv_total_count)
        tvStartPrice = findViewById<ShapeTextView>(R.id.tv_start_price)
        tvFixedPrice = findViewById<ShapeTextView>(R.id.tv_fixed_price)
        tvAlreadyTransacted = findViewById<ShapeTextView>(R.id.tv_already_transacted)

        btnBuyNow = findViewById<ShapeTextView>(R.id.btn_buy_now)
        btnMakeOffer = findViewById<ShapeTextView>(R.id.btn_make_offer)
        tvRevokeProduct = findViewById<ShapeTextView>(R.id.tv_revoke_product)

        // 初始化RecyclerView
        setupProductRecyclerView()
        setupParticipantRecyclerView()
        
        // 初始化SmartRefreshLayout
        setupSmartRefresh()
        
        // 设置事件点击监听（添加防重复点击）
        setOnClickListener(btnBuyNow, btnMakeOffer, tvRevokeProduct, ivKeFu, ivTradingRules)
        
        // 返回按钮点击事件
        findViewById<View>(R.id.iv_back)?.setOnClickListener {
            finish()
        }

    }

    /**
     * The listing and the pay config are requested independently, and the order in which their
     * results arrive is not fixed.
     */
    override fun initData() {
        // 加载交易详情数据
        Log.d("TradeDetailActivity", "加载交易详情数据，交易ID: $tradeId")
        loadTradeDetailData()
        
        // 加载支付配置
        loadPayConfig()
    }
    
    /**
     * Removing the pending runnable stops the once-a-minute tick from re-posting itself and
     * writing to tvCountdown after the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Activity销毁时停止倒计时，防止内存泄漏
        stopCountdown()
        Log.d("TradeDetailActivity", "Activity销毁，停止倒计时")
    }
    
    /**
     * Each branch matches the clicked view by reference against the bound fields, so a view not
     * registered in initView never reaches this method.
     */
    @SingleClick
    override fun onClick(view: View) {
        when (view) {
            btnBuyNow -> {
                // This flag sends the balance and peach-exchange paths to the fixed-price transfer
                // instead of a bid. Cancelling here or making a plain offer (submitOffer) clears
                // it, and fixedPriceCallTransferAccountsApi clears it once a transfer starts.
                isFixedPrice = true
                Log.d("TradeDetailActivity", "点击一口价购买")
                CommonConfirmDialog.Builder(this)
                    .setMarketFixedPriceStyle()
                    .setListener(object : CommonConfirmDialog.OnListener {
                        override fun onCancel(dialog: BaseDialog?) {
                            Log.d("PublishTradeActivity", "用户取消设置一口价")
                            isFixedPrice = false
                        }

                        // The amount shown is the listing's fixed_price. The method the user picks
                        // goes to TradeDetailPaymentListener, unlike a plain bid, which uses an
                        // inline listener calling handlePaymentConfirm.
                        override fun onConfirm(dialog: BaseDialog?) {
                            PaymentDialog.Builder(this@TradeDetailActivity)
                                .setAmount("${marketData?.fixed_price}")
                                .setOnPaymentListener(TradeDetailPaymentListener(this@TradeDetailActivity))
                                .show()
                        }
                    })
                    .show()
            }
            btnMakeOffer -> {
                Log.d("TradeDetailActivity", "点击我要出价")
                handleMakeOffer()
            }
            tvRevokeProduct -> {
                Log.d("TradeDetailActivity", "点击撤回货品")
                handleRevokeProduct()
            }
            ivTradingRules -> {
                Log.d("TradeDetailActivity", "点击优惠券")
                handleTradingRulesClick()
            }
            ivKeFu -> {
                Log.d("TradeDetailActivity", "点击分享")
                handleCustomerServiceClick()
            }
        }
    }
    
    /**
     * 设置商品RecyclerView
     */
    private fun setupProductRecyclerView() {
        // The product strip scrolls horizontally with a dp_6 gap between cards. Its data is
        // replaced on every updateUIWithMarketData call.
        productAdapter =
            TradeDetailProductAdapter(this)

        // 使用水平LinearLayoutManager
        rvProductList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        // 添加水平间距分割线
        val spacing = context.resources.getDimensionPixelSize(com.hjq.base.R.dimen.dp_6)
        rvProductList.addItemDecoration(HorizontalSpaceItemDecoration(spacing))

        rvProductList.adapter = productAdapter

        // Every clicked card goes through openBlindBoxDetail whatever its ID prefix, so the detail
        // dialog is shown the same way for all products.
        productAdapter?.setOnItemClickListener { _, item ->
            Log.d("TradeDetailActivity", "商品被点击: ${item.name}(${item.id})")
            
            // 统一使用盲盒处理逻辑，loadProductDetailAndShowDialog内部会处理所有类型的商品
            openBlindBoxDetail(item)
        }
    }
    
    /**
     * 设置参与者RecyclerView
     */
    private fun setupParticipantRecyclerView() {
        // Each of the three child listeners looks up the row by adapter position and does nothing
        // when getItem yields null, for example if the list changed under the tap.
        participantAdapter = TradeDetailParticipantAdapter(this)

        // 设置子View点击事件
        participantAdapter?.setOnChildClickListener(R.id.tv_refuse_price, object : BaseAdapter.OnChildClickListener {
            // Refusing a bid has no ownership check here, unlike the revoke button below.
            override fun onChildClick(recyclerView: RecyclerView?, childView: View?, position: Int) {
                participantAdapter?.getItem(position)?.let { item ->
                    handleRefusePrice(position, item)
                }
            }
        })

        // The offer button opens a confirmation prompt for that participant's bid, and the action
        // is taken by the prompt's listener.
        participantAdapter?.setOnChildClickListener(R.id.tv_offer_price, object : BaseAdapter.OnChildClickListener {
            override fun onChildClick(recyclerView: RecyclerView?, childView: View?, position: Int) {
                participantAdapter?.getItem(position)?.let { item ->
                    handleOfferPriceClick(position, item)
                }
            }
        })

        participantAdapter?.setOnChildClickListener(R.id.tv_revoke_price, object : BaseAdapter.OnChildClickListener {
            override fun onChildClick(recyclerView: RecyclerView?, childView: View?, position: Int) {
                // Revoking is allowed only on the current user's own bid: the row's account must
                // equal the logged-in userAccountId, otherwise the tap is ignored.
                participantAdapter?.getItem(position)?.let { item ->
                    if (item.account == Constants.userInfo?.userAccountId) {
                        handleRevokePrice(position, item)
                    }
                }
            }
        })

        // The participant list is vertical with a dp_10 gap. updateParticipantListVisibility swaps
        // it with the empty-state view.
        rvParticipantList.layoutManager = LinearLayoutManager(this)

        // 添加竖直间距分割线
        val spacing = context.resources.getDimensionPixelSize(com.hjq.base.R.dimen.dp_10)
        rvParticipantList.addItemDecoration(VerticalSpaceItemDecoration(spacing))

        rvParticipantList.adapter = participantAdapter
    }
    
    /**
     * 设置下拉刷新
     */
    private fun setupSmartRefresh() {
        smartRefreshLayout.setOnRefreshListener(this)
    }
    
    /**
     * A pull reloads the listing through the same path as initData. The pay config is not
     * requested again.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        // 下拉刷新时重新加载交易详情数据
        Log.d("TradeDetailActivity", "下拉刷新交易详情")
        loadTradeDetailData()
    }

    /**
     * 加载交易详情数据
     */
    internal fun loadTradeDetailData() {

        // 验证交易ID
        if (tradeId.isEmpty()) {
            Log.e("TradeDetailActivity", "交易ID为空，无法加载数据")
            ToastUtils.show("交易ID无效")
            return
        }

        // The response is handled by TradeDetailLoadDataCallback, which is given this activity.
        // Nothing on screen changes here until a result is applied through updateUIWithMarketData.
        Log.d("TradeDetailActivity", "开始加载交易详情，交易ID: $tradeId")

        // 调用查询单个集市数据接口
        EasyHttp.post(this)
            .api(QuerySingleGoodsMarketApi().setMarketId(tradeId))
            .request(TradeDetailLoadDataCallback(this))
    }



    
    /**
     * 使用从API获取的数据更新UI
     */
    internal fun updateUIWithMarketData(marketData: QuerySingleGoodsMarketApi.Bean) {
        // 保存市场数据
        this.marketData = marketData
        
        // 1. 更新用户信息和发布时间
        updateUserInfo(marketData)
        
        // 2. 更新价格信息
        updatePriceInfo(marketData)
        
        // 3. 更新总数量
        updateTotalCount(marketData)
        
        // 4. 更新交易状态
        updateTradeStatus(marketData)
        
        // 5. 更新倒计时
        updateCountdown(marketData)
        
        // 6. 更新商品列表
        val productData = convertSkuToProductData(marketData.sku)
        // updatePriceInfo runs before updateTradeStatus, so the visibility that updateTradeStatus
        // gives tvStartPrice, tvFixedPrice and btnBuyNow overrides it. For example, a state 2
        // listing hides the fixed price even when it is above 0.
        productAdapter?.setData(productData.toMutableList())
        
        // 7. 更新参与者列表
        val participantData = convertAuctionsToParticipantData(marketData.order_auctions)
        // The conversion above reads sellerAccount from the marketData field rather than the
        // parameter, so the field assignment at the top of this method must come first or rows get
        // the previous listing's seller.
        Log.d("TradeDetailActivity", "准备设置参与者数据到适配器，数量: ${participantData.size}")
        participantAdapter?.setData(participantData.toMutableList())
        Log.d("TradeDetailActivity", "已调用 participantAdapter.setData()")
        
        // 8. 根据参与者数据更新列表显示状态
        updateParticipantListVisibility(participantData)
        
        Log.d("TradeDetailActivity", "UI更新完成 - 商品数量: ${productData.size}, 参与用户数量: ${participantData.size}")
    }
    
    /**
     * 根据参与者数据更新列表显示状态
     */
    private fun updateParticipantListVisibility(participantData: List<TradeDetailParticipantAdapter.ParticipantItem>) {
        // Exactly one of the list and the empty-state layout is visible after this call: an empty
        // filtered list shows the empty state, and any rows show the list.
        if (participantData.isEmpty()) {
            // 隐藏RecyclerView，显示缺省页
            rvParticipantList.visibility = View.GONE
            participantNoDataLayout.visibility = View.VISIBLE
            Log.d("TradeDetailActivity", "显示参与者空数据缺省页")
        } else {
            // 显示RecyclerView，隐藏缺省页
            rvParticipantList.visibility = View.VISIBLE
            participantNoDataLayout.visibility = View.GONE
            Log.d("TradeDetailActivity", "显示参与者列表，参与者数量: ${participantData.size}")
        }
    }
    
    /**
     * 转换SKU数据为商品数据
     */
    private fun convertSkuToProductData(skuList: List<QuerySingleGoodsMarketApi.SkuItem>): List<TradeCardGoodsItem> {
        // Names are positional rather than from the server: three SKUs become "商品1", "商品2", "商品3".
        // A SKU with no images gets an empty image URL.
        return skuList.mapIndexed { index, sku ->
            TradeCardGoodsItem(
                id = sku.commodity_Id,
                name = "商品${index + 1}", // 使用默认名称
                imageUrl = sku.img_path.firstOrNull() ?: "", // 使用第一张图片作为主图
                count = sku.num ,// 使用数量字段
                statusCode = 0
            )
        }
    }
    
    /**
     * 转换竞拍数据为参与者数据
     */
    private fun convertAuctionsToParticipantData(auctionList: List<QuerySingleGoodsMarketApi.OrderAuction>): List<TradeDetailParticipantAdapter.ParticipantItem> {
        // Only the filtered bids become rows. With bid states [1, 2, 3, 4], tab 2 with status 2
        // keeps [1, 3, 4], and any other tab and status pair keeps [1, 3].
        Log.d("ddddd", "convertAuctionsToParticipantData: 开始转换参拍记录，总数量=${auctionList.size}")
        Log.d("ddddd", "convertAuctionsToParticipantData: 当前Tab=$currentTab, 当前Status=$currentStatus")
        
        // 打印所有原始参拍记录
        auctionList.forEachIndexed { index, auction ->
            Log.d("ddddd", "参拍记录[$index]: ID=${auction.Id}, 用户=${auction.buyer_user.nick}, 状态=${auction.auction_state}, 价格=${auction.auction_price}")
        }
        
        // 根据Tab和状态来决定过滤逻辑
        val filteredList = if (currentTab == 2 && currentStatus == 2) {
            // 我参与的Tab + 交易结束：显示除状态2以外的参拍记录
            Log.d("ddddd", "convertAuctionsToParticipantData: 应用'我参与的+交易结束'过滤逻辑")
            // Applies only when both indices equal 2. Tab 2 with status 1, for instance, falls to
            // the default branch.
            auctionList.filter { it.auction_state != 2 }
        } else {
            // 默认逻辑：只显示状态1、3的记录
            Log.d("ddddd", "convertAuctionsToParticipantData: 应用默认过滤逻辑")
            // Bids in any state other than 1 or 3 are dropped in this branch, including state 4.
            auctionList.filter { it.auction_state == 1 || it.auction_state == 3 }
        }
        
        Log.d("ddddd", "convertAuctionsToParticipantData: 过滤后数量=${filteredList.size}")
        Log.d("ddddd", "convertAuctionsToParticipantData: 当前用户ID=${Constants.userInfo?.userAccountId}")
        
        // Null ID, account, nickname, avatar and time fields become empty strings. Every row gets
        // the same sellerAccount from the stored listing. offerPrice is auction_price as text,
        // which callTransferAccountsApi later parses back to a whole number.
        val participantList = filteredList.map { auction ->
            TradeDetailParticipantAdapter.ParticipantItem(
                id = auction.Id ?: "",
                account = auction.buyer_user.account ?: "",
                nickname = auction.buyer_user.nick ?: "",
                avatar = auction.buyer_user.head_portrait ?: "",
                offerTime = auction.auction_time ?: "",
                offerPrice = auction.auction_price.toString(),
                status = auction.auction_state ,
                sellerAccount = marketData?.seller_account?.account ?: ""
            )
        }
        
        Log.d("ddddd", "convertAuctionsToParticipantData: 转换后参与者数据数量=${participantList.size}")
        return participantList
    }

    /**
     * 处理撤回货品
     */
    private fun handleRevokeProduct() {
        // The listing is withdrawn only after the user confirms. Cancelling just logs.
        CommonConfirmDialog.Builder(this)
            .setRevokeProductStyle()
            .setListener(object : CommonConfirmDialog.OnListener {
                override fun onCancel(dialog: BaseDialog?) {
                    Log.d("TradeDetailActivity", "用户取消撤回货品")
                }

                override fun onConfirm(dialog: BaseDialog?) {
                    // 用户点击确定，执行撤销集市记录接口
                    Log.d("TradeDetailActivity", "用户确认撤回货品")
                    revokeGoodsMarket()
                }
            })
            .show()
    }
    
    /**
     * 撤销集市记录
     */
    private fun revokeGoodsMarket() {
        if (tradeId.isEmpty()) {
            Log.e("TradeDetailActivity", "交易ID为空，无法撤销")
            ToastUtils.show("交易ID无效")
            return
        }
        
        // Sends the trade ID as the market ID. The outcome is handled by
        // RevokeGoodsMarketCallback, which is given this activity.
        Log.d("TradeDetailActivity", "开始撤销集市记录，交易ID: $tradeId")
        
        // 调用撤销集市记录接口
        EasyHttp.post(this)
            .api(RevokeGoodsMarketApi().setMarketId(tradeId))
            .request(RevokeGoodsMarketCallback(this))
    }

    /**
     * 处理拒绝出价
     */
    private fun handleRefusePrice(position: Int, item: TradeDetailParticipantAdapter.ParticipantItem) {
        // The listener receives the row and this activity. refuseBidding, which is internal, takes
        // the buyer account and nickname that a row carries.
        CommonConfirmDialog.Builder(this)
            .setRejectPriceStyle()
            .setListener(TradeDetailRefusePriceListener(item, this))
            .show()
    }

    /**
     * 处理接受出价
     */
    private fun handleAcceptPrice(position: Int, item: TradeDetailParticipantAdapter.ParticipantItem) {
        // The message is built from the row's nickname and offerPrice text, and the confirm action
        // belongs to TradeDetailAcceptPriceListener.
        CommonConfirmDialog.Builder(this)
            .setTitle("接受出价")
            .setMessage("确定要接受用户 ${item.nickname} 的出价 ${item.offerPrice} 吗？")
            .setCancelText("取消")
            .setConfirmText("接受")
            .setListener(TradeDetailAcceptPriceListener(item, this))
            .show()
    }

    /**
     * 处理撤回出价
     */
    private fun handleRevokePrice(position: Int, item: TradeDetailParticipantAdapter.ParticipantItem) {
        // The listener is given the row and this activity. cancelBidding needs only the trade ID,
        // since CancelBiddingApi here takes just the market ID.
        CommonConfirmDialog.Builder(this)
            .setTitle("撤回出价")
            .setMessage("确定要撤回出价吗？")
            .setCancelText("取消")
            .setConfirmText("撤回")
            .setListener(TradeDetailRevokePriceListener(item, this))
            .show()
    }

    /**
     * 处理出价按钮点击
     */
    private fun handleOfferPriceClick(position: Int, item: TradeDetailParticipantAdapter.ParticipantItem) {
        // The prompt shows the bidder's nickname and offer text with a warning, and
        // TradeDetailOfferPriceListener performs the action with the same row.
        Log.d("TradeDetailActivity", "点击出价，用户: ${item.nickname}")

        // 显示交易确认弹窗
        TradePromptDialog.Builder(this)
            .setTraderName(item.nickname)
            .setTradeContent(item.offerPrice)
            .setWarningMessage("此操作不可撤销，请仔细确认")
            .setOnTradePromptListener(TradeDetailOfferPriceListener(item, this))
            .show()
    }

    /**
     * 处理我要出价
     */
    private fun handleMakeOffer() {
        // 检查用户是否已经参与了该交易的竞拍
        val currentUserId = Constants.currentUserId
        
        // 根据Tab和状态来决定过滤逻辑
        val filteredList = if (currentTab == 2 && currentStatus == 2) {
            // 我参与的Tab + 交易结束：保留除状态2以外的参拍记录
            Log.d("ddddd", "convertAuctionsToParticipantData: 应用'我参与的+交易结束'过滤逻辑")
            // Mirrors the filter in convertAuctionsToParticipantData, so the duplicate-bid check
            // looks only at bids the list would show. In the default case, a bid of the user's in
            // state 2 or 4 does not block a new one.
            marketData?.order_auctions?.filter { it.auction_state != 2 }
        } else {
            // 默认逻辑：只保留状态1、3的记录
            Log.d("ddddd", "convertAuctionsToParticipantData: 应用默认过滤逻辑")
            marketData?.order_auctions?.filter { it.auction_state == 1 || it.auction_state == 3 }
        }

        // When marketData is still null, the filtered list is null and no duplicate check is made.
        // The minimum price below then falls back to 0.0.
        filteredList?.let { auctionList ->
            val hasParticipated = auctionList.any { auction ->
                auction.buyer_user.account == currentUserId
            }

            // The check compares buyer accounts with Constants.currentUserId, whereas the revoke
            // button compares against Constants.userInfo's userAccountId.
            if (hasParticipated) {
                ToastUtils.show("您已参与出价")
                return
            }
        }

        // 获取最低开始价格
        val minStartPrice = marketData?.free_bidding ?: 0.0

        // Created only once, so later refreshes do not change the minimum price the dialog was
        // built with.
        if (makeOfferDialog == null) {
            makeOfferDialog = MakeOfferDialog.Builder(this)
                .setMinStartPrice(minStartPrice)
                .setOnOfferListener(object : MakeOfferDialog.OnOfferListener {
                    override fun onOfferConfirm(amount: Int) {
                        // 显示出价确认弹窗
                        showOfferConfirmDialog(amount.toString())
                    }
                })
                .create()
        }
        // Showing only when not already visible avoids a second show call on a dialog that is
        // open.
        if (makeOfferDialog != null && makeOfferDialog?.isShowing == false) {
            makeOfferDialog!!.show()
        }
    }

    /**
     * 显示出价确认弹窗
     */
    private fun showOfferConfirmDialog(offerAmount: String) {
        // The confirmation shows the logged-in user's nickname and avatar. Its "back" action
        // leaves the offer dialog open so the amount can be edited.
        MarketOfferConfirmDialog.Builder(this)
            .setUserNickname(Constants.userInfo?.nick.toString())
            .setOfferAmount(offerAmount)
            .setUserAvatarUrl(Constants.userInfo?.getHeadPortrait().toString())
            .setOnOfferConfirmListener(object : MarketOfferConfirmDialog.OnOfferConfirmListener {
                override fun onBackModify() {
                    // 点击返回修改，不执行任何操作
                    Log.d("TradeDetail", "用户选择返回修改")
                }
                
                // The offer dialog is dismissed before payment starts. The amount arrives as text
                // from an Int, so parsing succeeds; any unparseable value would become 0.0, and
                // the later balance and bid guards reject 0.
                override fun onConfirmOffer(amount: String) {
                    makeOfferDialog?.let { dialog ->
                        if (dialog.isShowing) {
                            dialog.dismiss()
                        }
                    }
                    // 出价确认后，显示支付弹窗
                    Log.d("TradeDetail", "用户确认出价: $amount")
                    submitOffer(amount.toDoubleOrNull() ?: 0.0)
                }
            })
            .show()
    }

    /**
     * 提交竞拍
     */
    private fun submitOffer(offerAmount: Double) {
        // 保存当前出价金额
        currentOfferAmount = offerAmount.toInt()
        // 普通出价不走一口价流程
        isFixedPrice = false
        
        // 显示支付弹窗
        PaymentDialog.Builder(this)
            .setAmount("$offerAmount")
            .setOnPaymentListener(object : PaymentDialog.OnPaymentListener {
                // currentOfferAmount and isFixedPrice are set above before this dialog opens, so
                // the balance and Alipay paths read them after the user picks a method.
                // currentOfferAmount is the bid truncated to a whole number, such as 120.0 giving
                // 120.
                override fun onPaymentConfirm(payMethod: PaymentDialog.PayMethod, amount: String, remainingBalance: String) {
                    handlePaymentConfirm(payMethod, amount, remainingBalance)
                }
            })
            .show()
    }

    
    /**
     * 处理支付方式确认
     */
    internal fun handlePaymentConfirm(payMethod: PaymentDialog.PayMethod, amount: String, remainingBalance: String) {
        // Both payment flows end here: the fixed-price flow through TradeDetailPaymentListener and
        // the plain bid through the inline listener in submitOffer.
        Log.d("TradeDetail", "支付确认 - 支付方式: ${payMethod.name}, 金额: $amount, 剩余余额: $remainingBalance")

        // Only balance and Alipay are handled. Any other PayMethod value does nothing, and no
        // request is sent.
        when (payMethod) {
            PaymentDialog.PayMethod.BALANCE -> {
                processBalancePayment(amount, remainingBalance)
            }
            PaymentDialog.PayMethod.ALIPAY -> {
                processAlipayPayment(amount, remainingBalance)
            }
            else -> { }
        }
    }
    
    /**
     * 处理余额支付
     */
    private fun processBalancePayment(amount: String, remainingBalance: String) {
        // The balance check uses the dialog's amount text, so "120.0" becomes 120. On success the
        // fixed-price flag picks the request: a fixed-price transfer of that amount with auction
        // type 1, or a bid of currentOfferAmount.
        Log.d("TradeDetail", "处理余额支付: $amount, 剩余余额: $remainingBalance")

        // 先验证余额是否足够
        validateBalance(amount.toDoubleOrNull()?.toInt() ?: 0) { isSuccess, message ->
            if (isSuccess) {
                // 验证通过，继续处理
                if (isFixedPrice) {
                    fixedPriceCallTransferAccountsApi(amount, 1)
                } else {
                    participateInBidding(currentOfferAmount)
                }
            } else {
                // 验证失败，显示错误提示
                ToastUtils.show(message)
            }
        }
    }
    
    /**
     * 处理支付宝支付 - 重定向到充值订单流程
     */
    private fun processAlipayPayment(amount: String, remainingBalance: String) {
        // Alipay here does not pay the seller directly. It starts a recharge order, and
        // createRechargeOrder continues to queryAlipayOrderStr.
        Log.d("TradeDetail", "处理支付宝支付: $amount, 剩余余额: $remainingBalance")
        createRechargeOrder(amount)
    }
    
    /**
     * 支付成功后的处理
     */
    private fun onPaymentSuccess(paymentMethod: String, amount: String, remainingBalance: String) {
        // Sends the bid using currentOfferAmount, the amount saved in submitOffer, and ignores the
        // amount argument except in the log.
        Log.d("TradeDetail", "支付成功 - 方式: $paymentMethod, 金额: $amount, 剩余余额: $remainingBalance")

        // 参与竞拍
        participateInBidding(currentOfferAmount)
    }
    
    /**
     * 参与竞拍
     */
    private fun participateInBidding(peach: Int) {
        // 验证交易ID
        if (tradeId.isEmpty()) {
            // The same empty-ID guard as loadTradeDetailData, so no bid request goes out for an
            // unknown listing.
            Log.e("TradeDetailActivity", "交易ID为空，无法参与竞拍")
            ToastUtils.show("交易ID无效")
            return
        }
        
        // 验证竞拍价格
        if (peach <= 0) {
            // Catches a truncated or unparsed amount. For example, a text amount that failed to
            // parse gives 0 and stops here with a toast.
            Log.e("TradeDetailActivity", "竞拍价格无效: $peach")
            ToastUtils.show("竞拍价格无效")
            return
        }


        
        // The bid carries the trade ID and the whole-number peach amount. The result goes to
        // TradeDetailParticipateInBiddingCallback with this activity.
        Log.d("TradeDetailActivity", "开始参与竞拍，交易ID: $tradeId, 价格: $peach 桃子")
        
        // 调用参与集市记录接口
        EasyHttp.post(this)
            .api(ParticipateBiddingApi()
                .setMarketId(tradeId)
                .setPeach(peach))
            .request(TradeDetailParticipateInBiddingCallback(this))
    }

    
    /**
     * 更新用户信息
     */
    private fun updateUserInfo(marketData: QuerySingleGoodsMarketApi.Bean) {
        // 更新用户头像
        marketData.seller_account?.let { userInfo ->
            Glide.with(this)
                .load(userInfo.head_portrait)
                .placeholder(R.drawable.trade_card_def_user_ic)
                .error(R.drawable.trade_card_def_user_ic)
                .transform(MultiTransformation(CenterCrop(), CircleCrop()))
                .into(ivUserAvatar)

            // The seller's avatar is center-cropped, then circle-cropped, and falls back to the
            // default user icon. The nickname is shown in full only when the viewer is the seller
            // and is passed through maskSensitiveInfo for everyone else.
            if (Constants.userInfo?.userAccountId == marketData.seller_account?.account) {
                // 更新用户昵称
                tvUserNickname.text = userInfo.nick
            } else {
                tvUserNickname.text = userInfo.nick.maskSensitiveInfo()
            }

        }
        
        // 更新发布时间
        tvPublishTime.text = formatTime(marketData.create_time)
    }
    
    /**
     * 更新价格信息
     */
    private fun updatePriceInfo(marketData: QuerySingleGoodsMarketApi.Bean) {
        // 更新起拍价
        val startPrice = marketData.free_bidding.toInt()
        // The starting price is truncated to a whole number, so 99.9 shows as "99桃子起".
        tvStartPrice.text = "${startPrice}桃子起"
        
        // 更新一口价 - 如果金额为0则隐藏tv_fixed_price
        val fixedPrice = marketData.fixed_price.toInt()
        // The comparison uses the truncated value, so a fixed price of 0.5 becomes 0 and hides
        // this label. btnBuyNow's text is still set below in either case.
        if (fixedPrice <= 0) {
            tvFixedPrice.visibility = View.GONE
            Log.d("TradeDetailActivity", "一口价为0，隐藏tv_fixed_price显示")
        } else {
            tvFixedPrice.visibility = View.VISIBLE
            tvFixedPrice.text = "一口价：${fixedPrice}"
            Log.d("TradeDetailActivity", "一口价为${fixedPrice}，显示tv_fixed_price")
        }
        
        // 更新btn_buy_now：动态显示一口价
        btnBuyNow.text = "一口价购买：¥${fixedPrice}"
    }
    
    /**
     * 更新总数量
     */
    private fun updateTotalCount(marketData: QuerySingleGoodsMarketApi.Bean) {
        // The total is the sum of every SKU's num: quantities 2 and 3 show "共5件", and an empty SKU
        // list shows "共0件".
        val totalCount = marketData.sku.sumOf { it.num }
        tvTotalCount.text = "共${totalCount}件"
    }
    
    /**
     * 更新交易状态
     */
    private fun updateTradeStatus(marketData: QuerySingleGoodsMarketApi.Bean) {
        // State 1 is an open listing. States 2, 3 and 4 hide the action buttons, and any other
        // state leaves every view as it was.
        when(marketData.market_state){
            // The fixed-price check after the role branch runs for sellers too. A seller's
            // btnBuyNow may become VISIBLE, but it sits inside the bottom bar, which the seller
            // branch hides.
            1->{
                // 判断是否是当前用户（卖家）
                if (Constants.userInfo?.userAccountId == marketData.seller_account?.account) {
                    // 当前用户是卖家，显示撤销货品
                    tvRevokeProduct.visibility = View.VISIBLE
                    tvAlreadyTransacted.visibility = View.GONE
                    // A seller sees only the revoke action. The bottom bar with the buy and offer
                    // buttons is hidden.
                    llTradeDetailBottom?.visibility = View.GONE
                } else {
                    // 当前用户是买家，隐藏撤销货品
                    tvRevokeProduct.visibility = View.GONE
                    tvAlreadyTransacted.visibility = View.GONE

                    // A non-seller gets both purchase buttons. btnBuyNow may be hidden again by
                    // the fixed-price check right after.
                    btnBuyNow.visibility = View.VISIBLE
                    btnMakeOffer.visibility = View.VISIBLE
                    llTradeDetailBottom?.visibility = View.VISIBLE
                }

                // 检查一口价，为0则隐藏btn_buy_now
                if (marketData.fixed_price <= 0.0) {
                    btnBuyNow.visibility = View.GONE
                    Log.d("TradeDetailActivity", "一口价为0，隐藏一口价按钮")
                } else {
                    btnBuyNow.visibility = View.VISIBLE
                    Log.d("TradeDetailActivity", "一口价为${marketData.fixed_price}，显示一口价按钮")
                }
            }
            // Only state 2 shows the "already transacted" label, and it also hides both price
            // labels that updatePriceInfo may have made visible.
            2->{
                tvAlreadyTransacted.visibility = View.VISIBLE
                tvRevokeProduct.visibility = View.GONE
                btnBuyNow.visibility = View.GONE
                btnMakeOffer.visibility = View.GONE
                tvStartPrice.visibility = View.GONE
                tvFixedPrice.visibility = View.GONE
            }
            // States 3 and 4 hide the same four views and leave the price labels as
            // updatePriceInfo set them.
            3->{
                tvAlreadyTransacted.visibility = View.GONE
                tvRevokeProduct.visibility = View.GONE
                btnBuyNow.visibility = View.GONE
                btnMakeOffer.visibility = View.GONE
            }
            4->{
                tvAlreadyTransacted.visibility = View.GONE
                tvRevokeProduct.visibility = View.GONE
                btnBuyNow.visibility = View.GONE
                btnMakeOffer.visibility = View.GONE
            }

        }
    }
    
    /**
     * 更新倒计时
     */
    private fun updateCountdown(marketData: QuerySingleGoodsMarketApi.Bean) {
        // 停止之前的倒计时
        stopCountdown()
        
        // A fresh handler on the main looper, so the runnable can touch tvCountdown directly.
        countdownHandler = Handler(Looper.getMainLooper())
        
        // The runnable captures this call's marketData and re-parses expire_time on every tick, so
        // a refresh must replace it, which stopCountdown above does.
        countdownRunnable = object : Runnable {
            override fun run() {
                // 解析过期时间
                val expireTime = parseTime(marketData.expire_time)
                val currentTime = System.currentTimeMillis()
                // Example: 3,723,000 ms left gives 1 hour and 62 minutes, so minutes become 62 %
                // 60 = 2 and the text is "01:02".
                val remainingTime = expireTime - currentTime
                
                if (remainingTime > 0) {
                    // Hours are not wrapped at 24, so 30 hours left shows "30:00". Seconds are
                    // dropped, so under a minute shows "00:00" while the tick goes on.
                    val hours = (remainingTime / (1000 * 60 * 60))
                    val minutes = (remainingTime / (1000 * 60)) % 60
                    val countdownText = String.format("%02d:%02d", hours, minutes)
                    tvCountdown.text = countdownText
                    Log.d("TradeDetailActivity", "倒计时更新: ${hours}小时${minutes}分钟")
                    // 每分钟更新一次
                    countdownHandler?.postDelayed(this, 60 * 1000)
                } else {
                    // Once expired no new tick is posted, so the countdown stops by itself at
                    // "00:00".
                    tvCountdown.text = "00:00"
                    Log.d("TradeDetailActivity", "集市已过期")
                }
            }
        }
        
        // The first run is immediate, so the text is correct at once and then refreshes every 60
        // seconds.
        countdownRunnable?.run()
    }
    
    /**
     * 停止倒计时
     */
    private fun stopCountdown() {
        // Removes any pending tick before dropping the references. A second call does nothing
        // because both fields are then null.
        countdownRunnable?.let {
            countdownHandler?.removeCallbacks(it)
        }
        countdownHandler = null
        countdownRunnable = null
    }
    
    /**
     * 处理集市规则点击
     */
    private fun handleTradingRulesClick() {
        // Shows the rules text dialog under the title "集市规则". Nothing else on the screen changes.
        BackpackTradingRulesDialog.Builder(this)
            .setAgreementName("集市规则")
            .show()
    }
    
    /**
     * 处理客服入口点击
     */
    private fun handleCustomerServiceClick() {
        val context: Context = this
        // A new WeChat API object is created on each tap with the app ID set here.
        val iwxapi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID")
        // 微信版本支持企业微信客服接口
        if (iwxapi.wxAppSupportAPI >= 671090490) {
            // The customer-service chat request is sent only when the installed WeChat reports a
            // supported API level at or above the number checked above. Otherwise the fallback
            // dialog is shown.
            val req = WXOpenCustomerServiceChat.Req()
            /** 企业ID */
            req.corpId = "YOUR_CORP_ID"
            /** 客服链接 */
            req.url = "https://work.weixin.qq.com/kfid/YOUR_KF_ID";
            iwxapi.sendReq(req)
        } else {
            // 微信版本过低，显示自定义提示弹窗
            CustomerServiceDialog.Builder(context).show()
        }
    }
    
    /**
     * 格式化时间字符串
     */
    private fun formatTime(timeString: String): String {
        // Input and output use the same pattern, so a parsable time is re-printed in that pattern.
        // A null parse result or a thrown exception returns the input text unchanged.
        return try {
            val inputFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
            val outputFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
            val date = inputFormat.parse(timeString)
            date?.let { outputFormat.format(it) } ?: timeString
        } catch (e: Exception) {
            Log.e("TradeDetailActivity", "时间格式化失败: ${e.message}")
            timeString
        }
    }
    
    /**
     * 解析时间字符串为时间戳
     */
    private fun parseTime(timeString: String): Long {
        // On failure this returns the current time, so updateCountdown computes zero remaining and
        // shows "00:00" at once.
        return try {
            val inputFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
            val date = inputFormat.parse(timeString)
            date?.time ?: System.currentTimeMillis()
        } catch (e: Exception) {
            Log.e("TradeDetailActivity", "时间解析失败: ${e.message}")
            System.currentTimeMillis()
        }
    }

    /**
     * 拒绝竞拍API（使用实体类RefuseBiddingApi）
     */
    internal fun refuseBidding(buyerUserAccount: String, nickname: String ) {

        // The loading dialog is shown before sending. The nickname goes only to
        // RefuseBiddingCallback, while the request carries the buyer account and trade ID.
        showDialog()
        EasyHttp.post(this)
            .api(
                RefuseBiddingApi()
                    .setBuyerUserAccount(buyerUserAccount)
                    .setMarketId(tradeId)
            )
            .request(RefuseBiddingCallback( this,nickname))
    }

    /**
     * 撤回竞拍API
     * 使用tradeId作为marketId
     */
    internal fun cancelBidding(nickname: String) {
        // 验证交易ID
        if (tradeId.isEmpty()) {
            // Without a trade ID the request is skipped and no loading dialog is shown, since
            // showDialog comes after this guard.
            Log.e("TradeDetailActivity", "交易ID为空，无法撤回出价")
            ToastUtils.show("交易ID无效")
            return
        }

        // The nickname is used only in this log. The request identifies the bid by market ID
        // alone.
        Log.d("TradeDetailActivity", "开始撤回出价，交易ID: $tradeId, 用户: $nickname")

        showDialog()

        EasyHttp.post(this)
            .api(CancelBiddingApi().setMarketId(tradeId))
            .request(TradeDetailCancelBiddingCallback(this))
    }

    /**
     * 查询支付宝订单字符串
     */
    private fun queryAlipayOrderStr(order_no: String, amount: String) {
        // The recharge order ID is sent as the out-trade number, body and subject. The total is
        // the real amount only when Constants.isTestPayEnabled is true, and 1.0 otherwise.
        showDialog()

        Log.d("TradeDetail", "生成支付宝订单 - 订单号: $order_no, 金额: $amount")

        // The callback gets the amount and order number, both needed later by
        // callPeachExchangeApi.
        EasyHttp.post(this@TradeDetailActivity)
            .api(QueryAlipayOrderStrApi()
                .setOutTradeNo(order_no)
                .setBody(order_no)
                .setSubject(order_no)
                .setTotalAmount(
                    if (Constants.isTestPayEnabled) amount.toDouble() else 1.0
                )
            )
            .request(QueryAlipayOrderStrCallback(this, amount, order_no))
    }


    /**
     * 调用桃子兑换API
     */
    internal fun callPeachExchangeApi(outTradeNo: String, amount: String) {
        // Internal, so code outside this class can call it with a recharge order ID once the
        // Alipay step is done.
        Log.d("TradeDetail", "开始调用桃子兑换API，订单号: $outTradeNo")

        EasyHttp.post(this@TradeDetailActivity)
            .api(
                PeachExchangeApi()
                    .setRechargeOrderId(outTradeNo)
            )
            .request(object : OnHttpListener<HttpData<PeachExchangeApi.Bean?>?> {
                // The branch reads isFixedPrice at response time, so the flag set when the flow
                // started decides whether a fixed-price transfer or a bid is sent.
                override fun onSucceed(result: HttpData<PeachExchangeApi.Bean?>?) {
                    Log.d("TradeDetail", "桃子兑换API调用成功: ${result?.data}")
                    // 桃子兑换成功后，参与竞拍

                    if (isFixedPrice) {
                        fixedPriceCallTransferAccountsApi(amount, 1)
                    } else {
                        // The bid amount comes from the text passed in, not from
                        // currentOfferAmount: "120.0" becomes 120, and unparseable text becomes 0,
                        // which participateInBidding rejects.
                        Log.d("ddddd", "22222" + amount.toDoubleOrNull()?.toInt())

                        participateInBidding(amount.toDoubleOrNull()?.toInt() ?: 0)
                    }
                }
                
                // On failure only a toast is shown, so no bid or transfer is sent for the
                // recharge.
                override fun onFail(e: Exception?) {
                    Log.e("TradeDetail", "桃子兑换API调用失败", e)
                    toast("桃子兑换失败: ${e?.message}")
                }
            })
    }

    /**
     * 调用集市确认交易API（UI入口）
     * @param item 参与者项目数据
     */
    internal fun callTransferAccountsApi(item: TradeDetailParticipantAdapter.ParticipantItem, auctionType: Int) {
        // Seller, buyer and price all come from the participant row, and the market ID is the
        // trade ID.
        Log.d("TradeDetailActivity", "调用集市确认交易API，买家: ${item.nickname}")

        showDialog()
        // The row's offerPrice text is parsed to a Double and truncated, so "150.0" becomes 150
        // peach.
        EasyHttp.post(this)
            .api(
                TransferAccountsApi()
                    .setSellerUserAccount(item.sellerAccount)
                    .setBuyerUserAccount(item.account)
                    .setMarketId(tradeId)
                    .setAuctionType(auctionType)
                    .setTransactionPeach(item.offerPrice.toDouble().toInt())
            )
            .request(TradeDetailCallTransferAccountsCallback(this, item, auctionType))
    }


    /**
     * 一口价调用TransferAccountsApi
     */
    private fun fixedPriceCallTransferAccountsApi(account: String, auctionType: Int) {
        // The first argument carries the payment amount text from the payment step, truncated like
        // "150.0" to 150. The buyer is the logged-in user and the seller comes from the stored
        // listing.
        showDialog()
        // The flag is cleared before the request so that a later plain bid is not routed here,
        // whatever the response.
        isFixedPrice = false
        EasyHttp.post(this)
            .api(
                TransferAccountsApi()
                    .setSellerUserAccount(marketData?.seller_account?.account.toString())
                    .setBuyerUserAccount(Constants.currentUserId)
                    .setMarketId(tradeId)
                    .setAuctionType(auctionType)
                    .setTransactionPeach(account.toDouble().toInt())
            )
            .request(TradeDetailFixedPriceCallTransferAccountsCallback( this, auctionType))
    }

    /**
     * 调用背包物品交易API（UI入口）
     * @param item 参与者项目数据
     */
    internal fun callTransferOfBackpackGoodsApi(item: TradeDetailParticipantAdapter.ParticipantItem, auctionType: Int) {
        Log.d("TradeDetailActivity", "调用背包物品交易API，买家: ${item.nickname}")

        // Unlike callTransferAccountsApi, no loading dialog is shown and no peach amount is sent,
        // only the two accounts, the market ID and the auction type.
        EasyHttp.post(this)
            .api(
                TransferOfBackpackGoodsApi()
                    .setSellerUserAccount(item.sellerAccount)
                    .setBuyerUserAccount(item.account)
                    .setMarketId(tradeId)
                    .setAuctionType(auctionType)
            )
            .request(TradeDetailCallTransferOfBackpackGoodsCallback( this))
    }

    /**
     * 一口价背包物品交易API
     */
    internal fun fixedPriceCallTransferOfBackpackGoodsApi(auctionType: Int) {

        // The fixed-price form uses the stored listing's seller and the logged-in user as buyer,
        // rather than a participant row.
        EasyHttp.post(this)
            .api(
                TransferOfBackpackGoodsApi()
                    .setSellerUserAccount(marketData?.seller_account?.account.toString())
                    .setBuyerUserAccount(Constants.currentUserId)
                    .setMarketId(tradeId)
                    .setAuctionType(auctionType)
            )
            .request(TradeDetailFixedPriceCallTransferOfBackpackGoodsCallback( this))
    }

    /**
     * 创建充值订单
     */
    private fun createRechargeOrder(amount: String) {
        // The recharge is for the real whole-number amount only when Constants.isTestPayEnabled is
        // true, and 1 otherwise, the same switch used in queryAlipayOrderStr.
        EasyHttp.post(this@TradeDetailActivity)
            .api(
                CreateFundOrderApi().apply {
                    setAmount(
                        if (Constants.isTestPayEnabled) amount.toDouble()
                            .toInt() else 1
                    )
                    // Pay way and order type 1 are fixed for this recharge.
                    setPayWay("支付宝")
                    setOrderType(1)
                }
            )
            .request(object : OnHttpListener<HttpData<CreateFundOrderApi.Bean>?> {
                // A null result does nothing. Otherwise the created order's Id, as text, becomes
                // the Alipay order number, and the original amount text is passed along.
                override fun onSucceed(result: HttpData<CreateFundOrderApi.Bean>?) {
                    result?.let { result ->
                        queryAlipayOrderStr(result.data?.Id.toString(), amount)
                    }
                }
                // Creation failure ends the Alipay flow with a toast, and no order string is
                // requested.
                override fun onFail(e: Exception?) {
                    ToastUtils.show("创建充值订单失败，请重试")
                }
            })
    }



    /**
     * 更新支付状态
     */
    internal fun updatePaymentStatus( paymentOrderId: String) {

        // Internal, so code outside this class can report a payment order ID. The result goes to
        // UpdatePaymentStatusCallback.
        EasyHttp.post(this)
            .api(PaymentStatusUpdateApi()
                .setPaymentOrderId(paymentOrderId))
            .request(UpdatePaymentStatusCallback(this))
    }

    /**
     * 验证桃子余额是否足够
     * @param transactionPeach 实时交易桃子数量
     * @param onValidationResult 验证结果回调
     */
    private fun validateBalance(transactionPeach: Int, onValidationResult: (Boolean, String?) -> Unit) {
        // 验证输入参数
        if (transactionPeach <= 0) {
            // Zero or negative amounts fail locally without a request. For example, "abc" from the
            // payment dialog becomes 0 and yields "交易金额无效".
            Log.e("TradeDetailActivity", "交易桃子数量无效: $transactionPeach")
            onValidationResult(false, "交易金额无效")
            return
        }

        Log.d("TradeDetailActivity", "开始验证桃子余额，所需桃子数: $transactionPeach")

        // The server check result reaches the caller only through ValidateBalanceCallback, which
        // is given the lambda.
        EasyHttp.post(this)
            .api(ValidateBalanceApi().setTransactionPeach(transactionPeach))
            .request(ValidateBalanceCallback(this, onValidationResult))
    }
    
    /**
     * 加载支付配置
     */
    private fun loadPayConfig() {
        // The result is handled by TradeDetailLoadPayConfigCallback with this activity,
        // independently of the listing request.
        EasyHttp.post(this)
            .api(GetPayConfigApi())
            .request(TradeDetailLoadPayConfigCallback(this))
    }

    /**
     * 判断是否为盲盒类型商品
     * 通过检查商品ID是否以"BB"开头来判断
     */
    private fun isBlindBoxProduct(item: TradeCardGoodsItem): Boolean {
        // The match ignores case, so "bb123" and "BB123" both count, while "CD123" does not.
        return item.id.startsWith(ID_PREFIX_BLIND_BOX, ignoreCase = true)
    }

    /**
     * 打开盲盒详情页面
     * @param item 商品数据
     */
    private fun openBlindBoxDetail(item: TradeCardGoodsItem) {
        // Every product card ends here. The dialog is opened only after the detail request
        // succeeds.
        Log.d("TradeDetailActivity", "打开盲盒详情页: ${item.name}(${item.id})")

        // 直接调用接口获取商品详情，然后显示盲盒弹出框
        loadProductDetailAndShowDialog(item)
    }
    
    /**
     * 加载商品详情并显示盲盒弹出框
     */
    private fun loadProductDetailAndShowDialog(item: TradeCardGoodsItem) {
        // An empty ID would make the detail request pointless, so it is skipped, logged and shows
        // no message.
        if (item.id.isEmpty()) {
            Log.e("TradeDetailActivity", "商品ID为空，无法加载详情")
            return
        }
        
        Log.d("TradeDetailActivity", "开始请求商品详情: ${item.id}")
        
        EasyHttp.post(this)
            .api(ShowCommodityApi().apply {
                setCommodityId(item.id)
                // The commodity ID and this fixed platform value are the only parameters of the
                // detail request.
                setPlatform("*1*")
            })
            .request(object : OnHttpListener<HttpData<ShowCommodityApi.Bean>> {
                override fun onSucceed(data: HttpData<ShowCommodityApi.Bean>?) {
                    Log.d("TradeDetailActivity", "商品详情请求成功")
                    // A success without a body shows nothing, and a failure below only logs, so
                    // the tap can end with no visible result.
                    data?.data?.let { productDetail ->
                        // 使用获取到的商品详情数据显示盲盒弹出框
                        showBlindBoxDialog(item, productDetail)
                    }
                }
                
                override fun onFail(e: Exception?) {
                    Log.e("TradeDetailActivity", "商品详情请求失败: ${e?.message}")
                }
            })
    }
    
    /**
     * 显示盲盒弹出框（使用商品详情数据）
     *
     * @param item 商品数据
     * @param productDetail 商品详情数据（来自API）
     */
    private fun showBlindBoxDialog(item: TradeCardGoodsItem, productDetail: ShowCommodityApi.Bean) {
        // Builds the dialog data from the detail response, falling back to the card's own image
        // when the response has none.
        Log.d("TradeDetailActivity", "=== 开始显示盲盒对话框 ===")
        Log.d("TradeDetailActivity", "商品名称: ${productDetail.getProductName()}")
        Log.d("TradeDetailActivity", "商品ID: ${item.id}")
        
        // 1. 从API获取原始图片数据
        val originalImgPath = productDetail.img_path ?: emptyList()
        Log.d("TradeDetailActivity", "从接口获取的原始img_path数量: ${originalImgPath.size}")
        originalImgPath.forEachIndexed { index, path ->
            Log.d("TradeDetailActivity", "原始图片[${index}]: '$path' (长度: ${path.length}, 是否为空: ${path.isEmpty()}, 是否为空白: ${path.isBlank()})")
        }
        
        // 2. 获取描述图片列表
        val descriptionImageList = productDetail.getDescriptionImageList()
        Log.d("TradeDetailActivity", "过滤后的图片列表数量: ${descriptionImageList.size}")
        descriptionImageList.forEachIndexed { index, path ->
            Log.d("TradeDetailActivity", "过滤后图片[${index}]: '$path'")
        }
        
        // 3. 获取主图片URL：描述图片列表的第一张，没有则使用商品图片
        val imgPath = if (descriptionImageList.isNotEmpty()) descriptionImageList[0] else item.imageUrl
        // The main image is the first description image from getDescriptionImageList, or the
        // card's image when that list is empty.
        Log.d("TradeDetailActivity", "主图片URL: '$imgPath'")
        
        // 4. 获取SKU图片列表
        val skuImageList = productDetail.getSkuImageList()
        Log.d("TradeDetailActivity", "SKU图片列表数量: ${skuImageList.size}")
        skuImageList.forEachIndexed { index, url ->
            Log.d("TradeDetailActivity", "SKU图片[${index}]: '$url'")
        }
        
        // 5. 过滤原始图片列表中的空字符串
        val filteredDescriptionImageList = originalImgPath.filter { it.isNotBlank() }
        // Blank paths are removed. If none are left, the item image is used alone, which can be an
        // empty string when its SKU had no images. This list goes to commodityImgPath, while
        // skuImgPath gets the SKU images. The main image is the first description image, or
        // the item image when that list is empty.
        val finalCommodityImgPath = if (filteredDescriptionImageList.isEmpty()) {
            listOf(item.imageUrl) // 添加默认图片
        } else {
            filteredDescriptionImageList
        }
        Log.d("TradeDetailActivity", "过滤空字符串后的图片列表数量: ${finalCommodityImgPath.size}")
        finalCommodityImgPath.forEachIndexed { index, path ->
            Log.d("TradeDetailActivity", "最终图片[${index}]: '$path'")
        }
        
        // 6. 创建ProductData实例，使用从API获取的真实数据
        val productData = TradeBlindBoxDetailDialog.ProductData(
            currentBox = 1,
            totalBox = 1,
            remainingDraw = 1,
            totalDraw = 1,
            imageUrl = imgPath, // 使用主图
            productName = productDetail.getProductName(), // 使用真实商品名称
            drawCount = 1,
            itemCount = 1,
            description = productDetail.getBrandName(), // 使用真实品牌名称
            isLast = false,
            price = productDetail.getFormattedPrice(), // 使用处理后的显示价格
            skuImgPath = skuImageList,
            commodityImgPath = finalCommodityImgPath // 使用过滤空字符串后的图片列表
        )
        
        // The box and draw counters are fixed at 1 and isLast at false. Only the images, name,
        // brand and price vary with the product.
        Log.d("TradeDetailActivity", "ProductData创建完成，commodityImgPath数量: ${productData.commodityImgPath.size}")

        Log.d("TradeDetailActivity", "=== 准备显示对话框 ===")

        // 7. 调用内部显示方法
        showBlindBoxDialogInternal(productData)
    }
    
    /**
     * 显示盲盒详情弹窗（内部方法）
     * @param productData 商品数据
     */
    private fun showBlindBoxDialogInternal(productData: TradeBlindBoxDetailDialog.ProductData) {
        // The dialog's listener is a fresh TradeBlindBoxListener, so actions inside the dialog are
        // not routed back into this activity here.
        TradeBlindBoxDetailDialog.Builder(this)
            .setProductData(productData)
            .setListener(TradeBlindBoxListener())
            .show()
    }




}
