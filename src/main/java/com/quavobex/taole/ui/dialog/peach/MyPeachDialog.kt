/*
 * Drives a bottom-sheet dialog that shows the user's peach balance, a peach transaction list and a
 * second balance, and runs the recharge and withdrawal chains. The Builder's init block fires
 * several independent requests, and their callbacks fill the views and three cached fields:
 * balance, withdrawal rate and withdrawal restriction. Every later step is started from the
 * previous step's success callback, so each chain goes dialog, limit check, fund order, payment or
 * transfer, then peach exchange or peach withdrawal, then a reload of the records. Every request
 * except the rule-text load casts the dialog context to LifecycleOwner, so the dialog must be
 * built from a context that implements it.
 */
package com.quavobex.taole.ui.dialog.peach

import android.content.Context
import android.os.Build
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.view.ShapeButton
import com.hjq.shape.view.ShapeTextView
import com.hjq.toast.ToastUtils
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.quavobex.taole.R
import com.quavobex.taole.alipay.AlipayPaymentManager
import com.quavobex.taole.alipay.PayResult
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.content.ShowArticleStrApi
import com.quavobex.taole.http.api.coupon.GiveUserCouponsApi
import com.quavobex.taole.http.api.market.CreateFundOrderApi
import com.quavobex.taole.http.api.market.PeachExchangeApi
import com.quavobex.taole.http.api.market.PeachWithdrawalApi
import com.quavobex.taole.http.api.market.QueryPeachHistoricalRecordsApi
import com.quavobex.taole.http.api.market.QueryRechargeOrWithdrawalLimitApi
import com.quavobex.taole.http.api.market.VerifyRechargeOrWithdrawalLimitApi
import com.quavobex.taole.http.api.payment.QueryAlipayOrderStrApi
import com.quavobex.taole.http.api.payment.UserWithdrawalApi
import com.quavobex.taole.http.api.system.GetPayConfigApi
import com.quavobex.taole.http.api.user.UserBaseDetailApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.activity.user.PeachBlossomDetailsActivity
import com.quavobex.taole.ui.adapter.PeachTransactionAdapter
import com.quavobex.taole.ui.dialog.CommonInputDialog
import com.quavobex.taole.ui.dialog.WithdrawMethodDialog
import com.quavobex.taole.utils.TextFormatUtils
import com.quavobex.taole.widget.MarqueeTextView
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date

/**
 * 我的桃子弹窗
 *
 * 功能：
 * - 展示用户当前的桃子余额
 * - 桃子交易记录列表（支持无数据状态显示）
 * - 提供桃子充值和提现功能
 * - 支持下拉刷新，每次刷新都重新获取最新余额和交易记录
 *
 * 提现功能流程：
 * 1. 点击提现按钮后，使用已缓存的提现汇率，未加载时重新查询提现限制
 * 2. 弹出提现方式选择弹窗 (WithdrawMethodDialog)
 * 3. 用户选择提现方式后，显示金额输入弹窗 (CommonInputDialog)
 * 4. 验证提现额度是否达到上限
 * 5. 如果未达上限，创建提现订单 (CreateFundOrderApi)
 * 6. 发起支付宝提现 (UserWithdrawalApi)，成功后调用桃子提现API (PeachWithdrawalApi)
 * 7. 刷新交易记录和余额信息
 *
 * 充值功能流程：
 * 1. 点击充值按钮后，调用充值限制查询接口，获取充值汇率
 * 2. 弹出充值金额输入弹窗 (MyPeachRechargeInputDialog)
 * 3. 弹出充值提交弹窗 (MyPeachRechargeSubmitDialog)
 * 4. 验证充值额度后创建充值订单 (CreateFundOrderApi)
 * 5. 调用支付宝支付
 * 6. 支付成功后调用桃子兑换API (PeachExchangeApi)
 * 7. 充值送券 (GiveUserCouponsApi)
 * 8. 刷新交易记录和余额信息
 *
 * 无数据状态：
 * - 当交易记录为空时，隐藏RecyclerView，显示无数据布局
 * - 有数据时切换为RecyclerView显示
 */
class MyPeachDialog {
    /**
     * Callbacks the host passes through setListener; each method has an empty default body, so an
     * implementer overrides only the events it needs.
     */
    interface OnListener {
        /**
         * Called only after PeachWithdrawalApi reports success, with the amount string sent to
         * UserWithdrawalApi, which is the rate-converted whole number and not the peach count the
         * user typed.
         */
        fun onWithdrawSuccess(amount: String) {}
        fun onRechargeSuccess(amount: String) {}
        /**
         * Called only from the close-icon branch of onClick, after dismiss() has been called.
         */
        fun onClose() {}
    }

    /**
     * The builder doubles as the dialog's controller: it is the refresh listener for the
     * pull-to-refresh layout and owns the cached balance, rate and restriction that both money
     * chains read.
     */
    class Builder(context: Context) 
        : BaseDialog.Builder<Builder>(context), OnRefreshListener {

        companion object {
            /**
             * Tag for most log lines; some payment and coupon callbacks log under their own
             * literal tags instead.
             */
            private const val TAG = "MyPeachDialog"
            private const val KEY_WITHDRAW_PHONE = "key_withdraw_phone"
            private const val KEY_WITHDRAW_NAME = "key_withdraw_name"
        }

        /**
         * The views are resolved lazily on first access with nullable types, so every use goes
         * through a safe call and a missing id leaves that step silently skipped.
         */
        private val tvCurrentBalance: TextView? by lazy { findViewById<TextView?>(R.id.tv_current_balance) }
        private val tvPeachRate: TextView? by lazy { findViewById<TextView?>(R.id.tv_peach_rate) }
        private val btnWithdraw: ShapeButton? by lazy { findViewById<ShapeButton?>(R.id.btn_withdraw) }
        private val rvTransactionList: RecyclerView? by lazy { findViewById<RecyclerView?>(R.id.rv_transaction_list) }
        private val srlTransactionRefresh: SmartRefreshLayout? by lazy { findViewById<SmartRefreshLayout?>(R.id.srl_transaction_refresh) }
        /**
         * Marquee text replaced by the cleaned rule article in loadBlindBoxAnnouncement; when that
         * load fails, the layout's own text stays.
         */
        private val tvDrawProgress: MarqueeTextView? by lazy { findViewById<MarqueeTextView?>(R.id.tv_draw_progress) }
        private val llNoData: LinearLayout? by lazy { findViewById<LinearLayout?>(R.id.my_peach_no_data) }
        private val btnPeachRecharge: ShapeButton? by lazy { findViewById<ShapeButton?>(R.id.btn_peach_recharge) }
        private val ivClose: View? by lazy { findViewById<View?>(R.id.iv_close) }
        private val tvPeachBlossomDetails: ShapeTextView? by lazy { findViewById<ShapeTextView?>(R.id.tv_peach_blossom_details) }
        /**
         * Shows the balance read from UserBaseDetailApi, which is loaded separately from
         * tvCurrentBalance and is not refreshed by pull-to-refresh.
         */
        private val tvPeachBlossomNum: ShapeTextView? by lazy { findViewById<ShapeTextView?>(R.id.stv_peach_blossom_num) }

        /**
         * Assigned in setupTransactionList, which init calls before issuing any request, so the
         * record callbacks find it initialised.
         */
        private lateinit var transactionAdapter: com.quavobex.taole.ui.adapter.PeachTransactionAdapter
        private var listener: OnListener? = null
        /**
         * Peach balance from the last successful records response; it starts at 0, so until that
         * response arrives the withdrawal check treats the balance as zero and the recharge dialog
         * shows "0个".
         */
        private var currentPeachBalance: Int = 0
        /**
         * Withdrawal rate cached by loadWithdrawExchangeRate or handleWithdraw; a value of 0.0 or
         * less counts as not loaded, and handleWithdraw then queries the limit again.
         */
        private var currentExchangeRate = 0.0
        /**
         * Withdrawal restriction passed to CommonInputDialog; 500 is both the starting value and
         * the value restored when the limit query fails.
         */
        private var currentRestriction = 500

        /**
         * The dialog is a bottom sheet with an upward animation, as wide as the screen and 90% as
         * tall; the adapter is set up before the loads start because the loads' callbacks write
         * into it.
         */
        init {
            setContentView(R.layout.dialog_my_peach)
            setGravity(Gravity.BOTTOM)
            setAnimStyle(AnimAction.ANIM_BOTTOM)
            setCancelable(true)
            
            val displayMetrics = context.resources.displayMetrics
            setWidth(displayMetrics.widthPixels)
            // The height is truncated, not rounded: a 2401 px screen gives 2160.9, which becomes
            // 2160 px.
            setHeight((displayMetrics.heightPixels * 0.9).toInt())
            
            // These five ids are the ones that onClick handles by name.
            setOnClickListener(R.id.tv_peach_blossom_details, R.id.btn_withdraw, R.id.iv_close, R.id.tv_peach_rule, R.id.btn_peach_recharge)
            
            setupTransactionList()
            srlTransactionRefresh?.setOnRefreshListener(this)
            // The five loads below are independent requests whose callbacks can finish in any
            // order; none of them waits for another.
            loadWithdrawExchangeRate()
            loadTransactionRecords()
            loadPayConfig()
            loadBlindBoxAnnouncement()
            loadUserPeachBalance()
        }

        /**
         * Returns the builder for chaining; callbacks read the field at the moment they fire, so a
         * listener set after show() is still the one used.
         */
        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            return this
        }

        /**
         * Attaches the adapter with a LinearLayoutManager; the records response later fills it
         * through updateTransactionList.
         */
        private fun setupTransactionList() {
            transactionAdapter = com.quavobex.taole.ui.adapter.PeachTransactionAdapter()
            rvTransactionList?.apply {
                layoutManager = LinearLayoutManager(context)
                adapter = transactionAdapter
            }
        }



        /**
         * Delegates to loadTransactionRecords because the balance comes back in the same response
         * as the records.
         */
        private fun loadPeachBalance() {
            loadTransactionRecords()
        }

        /**
         * 加载交易记录
         * 每次刷新都重新获取最新数据
         */
        private fun loadTransactionRecords() {
            Log.d(TAG, "开始加载交易记录")
            // A context that is not a LifecycleOwner makes this cast throw ClassCastException
            // before the request is sent.
            EasyHttp.post(context as LifecycleOwner)
                .api(QueryPeachHistoricalRecordsApi().setCurrencyType("a"))
                .request(object : OnHttpListener<HttpData<QueryPeachHistoricalRecordsApi.Bean>> {
                    // finishRefresh is called in both callbacks, so a pull-to-refresh stops
                    // spinning whether the request succeeds or fails.
                    override fun onSucceed(result: HttpData<QueryPeachHistoricalRecordsApi.Bean>?) {
                        Log.d(TAG, "交易记录加载成功: ${result?.data}")
                        
                        // 停止刷新动画
                        srlTransactionRefresh?.finishRefresh()
                        
                        // 更新余额显示
                        result?.data?.let { data ->
                            currentPeachBalance = data.current_currency
                            // For example, current_currency 35 shows "35个"; the balance is updated
                            // even when the list turns out to be empty.
                            tvCurrentBalance?.text="${currentPeachBalance}个"
                            
                            // 更新交易记录列表
                            val transactionList = data.peach_refill_order_list
                            // A null or empty list only switches visibility, so rows from an
                            // earlier response stay in the adapter behind the hidden RecyclerView.
                            if (!transactionList.isNullOrEmpty()) {
                                Log.d(TAG, "交易记录数量: ${transactionList.size}")
                                updateTransactionList(transactionList)
                                showDataState()
                            } else {
                                Log.d(TAG, "交易记录为空，显示无数据状态")
                                showNoDataState()
                            }
                        } ?: run {
                            Log.w(TAG, "接口返回数据为空，显示无数据状态")
                            showNoDataState()
                        }
                    }

                    // A network failure keeps the old balance text but hides the list.
                    override fun onFail(e: Exception?) {
                        Log.e(TAG, "交易记录加载失败", e)
                        
                        // 停止刷新动画
                        srlTransactionRefresh?.finishRefresh()
                        // 加载失败，显示空状态
                        showNoDataState()
                    }
                })
        }

        /**
         * 更新交易记录列表
         */
        private fun updateTransactionList(transactionList: List<QueryPeachHistoricalRecordsApi.PeachRefillOrder>) {
            // Each record is converted on its own, so an exception in one record drops only that
            // row; the outer try catches anything else and falls back to the empty state.
            try {
                // The only caller in this class already passes a non-empty list, so this branch
                // matters only for other callers.
                if (transactionList.isEmpty()) {
                    Log.d(TAG, "交易记录列表为空")
                    showNoDataState()
                    return
                }
                
                // For example, five records where one conversion throws give four rows; if all
                // five throw, the converted list is empty and the no-data layout is shown.
                val convertedList = transactionList.mapNotNull { order ->
                    try {
                        order.toCreateFundOrderBean()
                    } catch (e: Exception) {
                        Log.w(TAG, "单条记录转换失败，跳过: ${e.message}")
                        null // 跳过转换失败的记录
                    }
                }
                
                if (convertedList.isEmpty()) {
                    Log.d(TAG, "转换后的记录列表为空")
                    showNoDataState()
                    return
                }
                
                // 直接设置数据到适配器
                transactionAdapter.setData(convertedList)
                Log.d(TAG, "交易记录更新成功，共${convertedList.size}条记录")
                showDataState()
                
            } catch (e: Exception) {
                Log.e(TAG, "交易记录转换失败", e)
                showNoDataState()
            }
        }
        
        /**
         * 显示无数据状态
         */
        private fun showNoDataState() {
            // Only visibility changes; the adapter's data is not touched.
            Log.d(TAG, "显示无数据状态")
            rvTransactionList?.visibility = android.view.View.GONE
            llNoData?.visibility = android.view.View.VISIBLE
        }
        
        /**
         * 显示有数据状态
         */
        private fun showDataState() {
            // Exact opposite of showNoDataState: RecyclerView visible, no-data layout gone.
            Log.d(TAG, "显示有数据状态")
            rvTransactionList?.visibility = android.view.View.VISIBLE
            llNoData?.visibility = android.view.View.GONE
        }

        /**
         * 处理充值流程
         */
        private fun handleRecharge() {
            // Recharge queries the limit fresh on every tap, unlike withdrawal, and nothing from
            // this result is stored in the cached fields.
            Log.d(TAG, "点击充值")
            
            // 1. 查询当日充值提现上限
            queryRechargeOrWithdrawalLimit(1, 1) { bean ->
                if (bean != null) {
                    Log.d(TAG, "当日充值上限：${bean.restriction}")
                    
                    // 2. 弹出充值金额输入对话框
                    MyPeachRechargeInputDialog.Builder(context)
                        .setCurrentBalance("${currentPeachBalance}个")
                        .setRestriction(bean.exchange_rate, bean.restriction)
                        .setPeachExchangeRate(bean.exchange_rate)
                        .setListener(object : MyPeachRechargeInputDialog.OnListener {
                            override fun onConfirm(dialog: BaseDialog?, inputData: MyPeachRechargeInputDialog.InputData) {
                                if (inputData.amount.isEmpty()) {
                                    ToastUtils.show("请输入提现金额")
                                    return
                                }
                                
                                // 3. 请求充值，弹出充值提交对话框
                                MyPeachRechargeSubmitDialog.Builder(context)
                                    .setPrice(inputData.amount.toDouble())
                                    .setListener(object : MyPeachRechargeSubmitDialog.OnListener {
                                        // The chosen method string is not used, so every method
                                        // leads to the same Alipay path.
                                        override fun onMethodSelected(method: String) {
                                            // 4. 调用充值提现上限接口验证是否已达到上限
                                            verifyRechargeOrWithdrawalLimit(inputData.amount.toDouble().toInt(),1,1) { canProceed ->
                                                if (canProceed) {
                                                    // 5. 未达到上限时，创建充值订单
                                                    createRechargeOrder(inputData.amount,bean.exchange_rate)
                                                } else {
                                                    Log.d(TAG, "已达到当日充值或提现上限")
                                                }
                                            }
                                        }
                                    })
                                    .show()
                            }
                            
                            override fun onCancel(dialog: BaseDialog?) {
                                // 取消操作
                            }
                        })
                        .show()
                } else {
                    ToastUtils.show("获取充值限制信息失败")
                }
            }
        }
        
        /**
         * 处理提现流程
         */
        private fun handleWithdraw() {
            // A cached rate skips the network and goes straight to the method dialog; a rate of
            // zero or less, whether from a failed load or returned by the server, triggers a fresh
            // query on every tap.
            Log.d(TAG, "点击提现")
            
            // 1. 使用构造函数初始化时已缓存的提现汇率，如果没有则重新查询
            if (currentExchangeRate > 0) {
                Log.d(TAG, "使用已加载的提现汇率：$currentExchangeRate，限额：$currentRestriction")
                showWithdrawMethodDialog(currentExchangeRate)
            } else {
                Log.d(TAG, "提现汇率未加载，重新查询")
                queryRechargeOrWithdrawalLimit(2, 2) { bean ->
                    if (bean != null) {
                        // Both values are cached here, so later taps skip the query while the rate
                        // stays positive.
                        currentExchangeRate = bean.exchange_rate
                        currentRestriction = bean.restriction
                        Log.d(TAG, "重新获取到提现汇率：$currentExchangeRate，限额：$currentRestriction")
                        showWithdrawMethodDialog(currentExchangeRate)
                    } else {
                        ToastUtils.show("获取提现限制信息失败")
                    }
                }
            }
        }
        
        /**
         * 显示提现方式选择对话框
         */
        private fun showWithdrawMethodDialog(exchangeRate: Double) {
            // The picked method is not passed on; only the rate reaches the amount dialog.
            WithdrawMethodDialog.Builder(context)
                .setListener(object : WithdrawMethodDialog.OnListener {
                    override fun onMethodSelected(method: String) {
                        // 选择提现方式后，显示金额输入对话框
                        showAmountInputDialog(exchangeRate)
                    }
                })
                .show()
        }
        
        /**
         * 显示金额输入对话框
         */
        private fun showAmountInputDialog(exchangeRate: Double) {
            // The balance passed on is the displayed text with its unit, for example "35个", or "0"
            // when the view or its text is missing.
            val currentBalance = tvCurrentBalance?.text?.toString() ?: "0"
            Log.d(TAG, "显示金额输入对话框，使用缓存的提现限额：$currentRestriction")
            
            CommonInputDialog.Builder(context)
                .setCurrentBalance(currentBalance)
                .setPeachExchangeRate(exchangeRate)
                .setRestriction(currentRestriction) // 使用当前加载的限额值
                .setListener(object : CommonInputDialog.OnListener {

                // Checks run in order: amount, phone, name, balance; each failure shows a toast
                // and returns before any request is sent.
                override fun onConfirm(dialog: BaseDialog, inputData: CommonInputDialog.InputData) {
                    if (inputData.amount.isEmpty()) {
                        ToastUtils.show("请输入提现金额")
                        return
                    }
                    if (inputData.phone.isEmpty()) {
                        ToastUtils.show("请输入手机号码")
                        return
                    }
                    if (inputData.name.isEmpty()) {
                        ToastUtils.show("请输入真实姓名")
                        return
                    }

                    // 检查提现金额是否超过当前余额
                    val withdrawAmount = inputData.amount.toDoubleOrNull() ?: 0.0
                    // The comparison is in peaches before conversion: with a balance of 35, an
                    // input of 40 is blocked and an input of 35 passes.
                    if (withdrawAmount > currentPeachBalance) {
                        ToastUtils.show("提现金额不能超过账户余额")
                        Log.d(TAG, "提现金额超限：输入金额=$withdrawAmount，当前余额=$currentPeachBalance")
                        return
                    }

                    // 保存用户输入的手机号码和姓名到本地
                    saveWithdrawInfoToLocal(inputData.phone, inputData.name)

                    // 使用已缓存的提现汇率和用户输入的手机号码创建提现订单
                    createRechargeOrder(inputData.amount, inputData.phone, inputData.name, exchangeRate)
                }

                override fun onCancel(dialog: BaseDialog) {
                    // 取消操作
                }
            })
                .show()
        }
        
        /**
         * 保存提现信息到本地
         * @param phone 手机号码
         * @param name 真实姓名
         */
        private fun saveWithdrawInfoToLocal(phone: String, name: String) {
            Constants.saveWithdrawInfo(phone, name)
            Log.d(TAG, "保存提现信息到本地 - 手机号：$phone，姓名：$name")
        }
        
        /**
         * 创建提现订单：按提现系数换算实际金额，校验当日上限后下单
         */
        private fun createRechargeOrder(amount: String, phone: String, name: String, exchangeRate: Double) {
            // Withdrawal overload. The rate goes through toString so BigDecimal uses the double's
            // short decimal form rather than its exact binary value; amount "3" with rate 0.45
            // gives exactly 1.35.
            val actualAmountDecimal = BigDecimal(amount).multiply(BigDecimal(exchangeRate.toString()))
            // RoundingMode.DOWN drops the fraction, so 1.35 becomes 1 and 7.0 becomes 7; this
            // whole number is used for the limit check, the fund order and the transfer amount.
            val actualAmountInCents = actualAmountDecimal.setScale(0, RoundingMode.DOWN).toInt()
            Log.d(TAG, "创建提现订单，用户输入金额：$amount，提现系数：$exchangeRate，实际提现金额：${actualAmountDecimal}元，整数金额：$actualAmountInCents")
            // The limit is checked on the converted amount with exchangeType 2 and orderType 2,
            // the same pair used when loading the withdrawal limit.
            verifyRechargeOrWithdrawalLimit(actualAmountInCents, 2, 2) { canProceed ->
                if (canProceed) {
                    EasyHttp.post(context as LifecycleOwner)
                        .api(CreateFundOrderApi().apply {
                            setAmount(actualAmountInCents)
                            setPayWay("支付宝")
                            // Order type 2 matches the withdrawal type used by both limit calls.
                            setOrderType(2)
                        })
                        .request(object : OnHttpListener<HttpData<CreateFundOrderApi.Bean>> {
                            override fun onSucceed(result: HttpData<CreateFundOrderApi.Bean>?) {
                                // A null result does nothing, with no toast and no log.
                                result?.let { response ->
                                    if (response.isRequestSucceed()) {
                                        val orderData = response.data
                                        // 订单创建成功后发起支付宝提现
                                        createWithdrawOrder(orderData?.Id.toString(), actualAmountInCents.toString(), phone, name)
                                    } else {
                                        ToastUtils.show(response.message)
                                    }
                                }
                            }

                            override fun onFail(e: Exception?) {
                                Log.e(TAG, "创建充值订单失败", e)
                                ToastUtils.show("创建充值订单失败，请重试")
                            }
                        })
                } else {
                    Log.d(TAG, "已达到当日充值或提现上限")
                }
            }
        }
        
        
        /**
         * 创建提现订单
         * @param userName 用户姓名
         */
        internal fun createWithdrawOrder(outBizNo: String, amount: String, alipayAccount: String, userName: String) {
            // Only a status of "SUCCESS" continues to PeachWithdrawalApi. "PROCESSING" only shows
            // a toast, and any other status, including null data, shows the status text.
            Log.d(TAG, "发起支付宝提现，金额：${amount}，账号：${alipayAccount}，姓名：${userName}")
            
            EasyHttp.post(context as LifecycleOwner)
                .api(
                    UserWithdrawalApi().apply {
                        setOutBizNo(outBizNo)
                        setTransAmount(amount)
                        // The order title carries the current user id from Constants.
                        setOrderTitle(Constants.getCurrentUserId())
                        // The payee is identified by login-id type, with the account and the real
                        // name; the account is the phone number entered in CommonInputDialog.
                        setPayeeInfo("ALIPAY_LOGON_ID", alipayAccount, userName)
                        setRemark("用户提现")
                    }
                )
                .request(object : OnHttpListener<HttpData<UserWithdrawalApi.Bean>> {
                    override fun onSucceed(result: HttpData<UserWithdrawalApi.Bean>?) {
                        result?.let { response ->
                            if (response.isRequestSucceed()) {
                                val bean = response.data
                                Log.d(TAG, "支付宝提现成功：订单号=${bean?.order_id}, 状态=${bean?.status}")
                                
                                when (bean?.status) {
                                    "SUCCESS" -> {
                                        // The fund order Id is reused as the peach withdrawal
                                        // order id, and the converted whole amount is forwarded as
                                        // a string.
                                        callPeachWithdrawalApi(outBizNo, amount)
                                    }
                                    "PROCESSING" -> {
                                        ToastUtils.show("提现处理中，请稍后查看")
                                    }
                                    else -> {
                                        ToastUtils.show("提现失败：${bean?.status}")
                                    }
                                }
                            } else {
                                ToastUtils.show(response.message)
                            }
                        }
                    }

                    override fun onFail(e: Exception?) {
                        Log.e(TAG, "支付宝提现失败", e)
                        ToastUtils.show("提现失败，请重试")
                    }
                })
        }
        
        /**
         * 调用桃子提现API
         * @param withdrawalOrderId 提现订单ID
         * @param amount 提现金额
         */
        private fun callPeachWithdrawalApi(withdrawalOrderId: String, amount: String) {
            // Last step of a withdrawal. On success it reloads the records, which updates
            // currentPeachBalance and the list, and then notifies the listener; on a business
            // failure it only shows the server message.
            Log.d(TAG, "调用桃子提现API，订单ID：$withdrawalOrderId，金额：$amount")
            
            EasyHttp.post(context as LifecycleOwner)
                .api(
                    PeachWithdrawalApi().apply {
                        setWithdrawalOrderId(withdrawalOrderId)
                        // Both product code and biz scene are fixed strings sent with every peach
                        // withdrawal.
                        setProductCode("TRANS_ACCOUNT_NO_PWD")
                        setBizScene("DIRECT_TRANSFER")
                    }
                )
                .request(object : OnHttpListener<HttpData<PeachWithdrawalApi.Bean>> {
                    override fun onSucceed(result: HttpData<PeachWithdrawalApi.Bean>?) {
                        result?.let { response ->
                            if (response.isRequestSucceed()) {
                                Log.d(TAG, "桃子提现API调用成功")
                                ToastUtils.show("提现成功")
                                // 刷新交易记录
                                loadTransactionRecords()
                                // 通知监听器
                                listener?.onWithdrawSuccess(amount)
                            } else {
                                Log.e(TAG, "桃子提现API调用失败：${response.message}")
                                ToastUtils.show("提现处理失败：${response.message}")
                            }
                        }
                    }

                    override fun onFail(e: Exception?) {
                        Log.e(TAG, "桃子提现API调用异常", e)
                        ToastUtils.show("提现处理异常，请重试")
                    }
                })
        }


        @SingleClick
        override fun onClick(view: View) {
            // Routes on view id; the else branch only logs.
            when (view.id) {

                R.id.btn_withdraw -> {
                    Log.d(TAG, "点击提现按钮")
                    handleWithdraw()
                }
                R.id.iv_close -> {
                    Log.d(TAG, "点击关闭按钮")
                    // dismiss() runs first, so onClose fires with the dialog already dismissing.
                    dismiss()
                    listener?.onClose()
                }
                R.id.tv_peach_rule -> {
                    // 显示桃子规则对话框
                    PeachRulesDialog.Builder(context)
                        .show()
                }
                R.id.btn_peach_recharge -> {
                    // 处理充值
                    handleRecharge()
                }
                R.id.tv_peach_blossom_details->{
                    // 打开桃花明细页面
                    PeachBlossomDetailsActivity.startForPeachBlossom(context)
                }
                else -> {
                    Log.d(TAG, "未知的点击事件，view.id=${view.id}")
                }
            }
        }

        /**
         * Pull-to-refresh reloads only the records and the peach balance; the rate label, pay
         * config, rule text and second balance keep the values from init.
         */
        override fun onRefresh(refreshLayout: RefreshLayout) {
            Log.d(TAG, "下拉刷新交易记录")
            loadTransactionRecords()
        }
        
        /**
         * 创建充值订单
         */
        internal fun createRechargeOrder(amount: String,exchangeRate: Double) {
            // Recharge overload: exchangeRate is only logged, and the order amount is the typed
            // amount truncated, so "50.8" orders 50. Any non-null result, without a success-code
            // check, passes the returned Id on to payment.
            Log.d("ddddd", "充值系数为" + exchangeRate)
            EasyHttp.post(context as LifecycleOwner)
                .api(CreateFundOrderApi().apply {
                    setAmount(amount.toDouble().toInt())
                    setPayWay("支付宝")
                    // Order type 1 matches the recharge type used by the limit calls.
                    setOrderType(1)
                })
                .request(object : OnHttpListener<HttpData<CreateFundOrderApi.Bean>> {
                    override fun onSucceed(result: HttpData<CreateFundOrderApi.Bean>?) {
                        result?.let { response ->
                            val orderData = response.data
                            // 创建成功后调用支付宝支付
                            queryAlipayOrderStr(orderData?.Id.toString(),amount)
                        }
                    }

                    override fun onFail(e: Exception?) {
                        ToastUtils.show("创建充值订单失败，请重试")
                    }
                })
        }

        /**
         * 生成支付宝订单字符串并调用支付
         * @param orderNo 订单号
         * @param amount 支付金额
         */
        private fun queryAlipayOrderStr(orderNo: String,amount: String) {
            // The fund order Id is sent as the out-trade number, the body and the subject alike.
            Log.d("TradeDetail", "生成支付宝订单 - 订单号: $orderNo, 金额: $amount")

            EasyHttp.post(context as LifecycleOwner)
                .api(
                    QueryAlipayOrderStrApi()
                        .setOutTradeNo(orderNo)
                        .setBody(orderNo)
                        .setSubject(orderNo)
                        .setTotalAmount(if(Constants.isTestPayEnabled()){amount.toDouble()}else{0.01})
                )
                .request(object : OnHttpListener<HttpData<QueryAlipayOrderStrApi.Bean>> {
                    override fun onSucceed(result: HttpData<QueryAlipayOrderStrApi.Bean>?) {
                        val alipayData = result?.data
                        // Payment starts only when data is present and orderStr is non-empty;
                        // otherwise a toast is shown and the chain ends.
                        if (alipayData != null && alipayData.orderStr?.isNotEmpty() == true) {
                            // 调用支付管理器中的pay方法
                            AlipayPaymentManager(context).pay(alipayData.orderStr!!, object : AlipayPaymentManager.PaymentCallback {
                                override fun onPaySuccess(payResult: PayResult?) {
                                    Log.d("TradeDetail", "支付成功: ${payResult.toString()}")
                                    Log.d("TradeDetail", "商户订单号: ${payResult?.outTradeNo}")
                                    Log.d("TradeDetail", "支付宝交易号: ${payResult?.tradeNo}")
                                    Log.d("TradeDetail", "订单金额: ${payResult?.totalAmount}")
                                    Log.d("TradeDetail", "应用ID: ${payResult?.appId}")
                                    Log.d("TradeDetail", "卖家ID: ${payResult?.sellerId}")
                                    Log.d("TradeDetail", "原始result字段: ${payResult?.result}")
                                    
                                    // 调用桃子兑换API
                                    payResult?.outTradeNo?.let { outTradeNo ->
                                        callPeachExchangeApi(outTradeNo,amount)
                                    }
                                }

                                // Failure only logs; cancel and processing do nothing, so the user
                                // sees no toast in these three cases.
                                override fun onPayFailed(payResult: PayResult?, errorMsg: String?) {
                                    // 支付失败，payResult包含失败信息
                                    Log.d("TradeDetail", "支付失败" + payResult.toString())
                                }

                                override fun onPayCancel(payResult: PayResult?) {
                                    // 支付取消，无需处理
                                }

                                override fun onPayProcessing(payResult: PayResult?) {
                                    // 支付处理中，无需处理
                                }
                            })
                        } else {
                            ToastUtils.show("获取支付宝订单字符串失败")
                        }
                    }

                    override fun onFail(e: Exception?) {
                        Log.e("TradeDetail", "获取支付宝订单字符串失败", e)
                    }
                })
        }

        /**
         * 调用桃子兑换API
         * @param outTradeNo 商户订单号
         * @param amount 订单金额
         */
        internal fun callPeachExchangeApi(outTradeNo: String,amount: String) {
            // onSucceed does not check the response code, so any non-exception reply reloads the
            // records and requests coupons; onFail only logs.
            EasyHttp.post(context as LifecycleOwner)
                .api(PeachExchangeApi()
                    .setRechargeOrderId(outTradeNo))
                .request(object : OnHttpListener<HttpData<PeachExchangeApi.Bean>> {
                    override fun onSucceed(result: HttpData<PeachExchangeApi.Bean>?) {
                        Log.d("TradeDetail", "桃子兑换API调用成功: ${result?.data}")
                        
                        // 刷新交易记录列表，获取最新数据
                        loadTransactionRecords()
                        
                        // 调用充值送券接口
                        giveCouponsAfterRecharge(amount)
                    }

                    override fun onFail(e: Exception?) {
                        Log.e("TradeDetail", "桃子兑换API调用失败", e)
                    }
                })
        }
        
        /**
         * 充值成功后自动发券
         * @param amount 充值金额（字符串）
         */
        private fun giveCouponsAfterRecharge(amount: String) {
            try {
                val actualFee = amount.toDouble().toInt()
                val collectTime = SimpleDateFormat("yyyy-MM-dd").format(Date())
                Log.d("ddddd", "充值送券：金额=${actualFee}，日期=${collectTime}")
                EasyHttp.post(context as LifecycleOwner)
                    .api(GiveUserCouponsApi()
                        .setActualFee(actualFee)
                        .setCollectTime(collectTime))
                    .request(object : OnHttpListener<HttpData<GiveUserCouponsApi.Bean>> {
                        override fun onSucceed(result: HttpData<GiveUserCouponsApi.Bean>?) {
                            Log.d("ddddd", "自动发券成功：${result?.message}")
                        }
                        override fun onFail(e: Exception?) {
                            Log.d("ddddd", "自动发券失败：${e?.message}")
                        }
                    })
            } catch (e: Exception) {
                Log.d("ddddd", "自动发券参数处理异常：${e.message}")
            }
        }
        
        /**
         * 加载支付配置
         */
        private fun loadPayConfig() {
            // Writes the server's test-pay flag into Constants for queryAlipayOrderStr to read;
            // null data leaves the previous flag, and failure only logs.
            EasyHttp.post(context as LifecycleOwner)
                .api(GetPayConfigApi())
                .request(object : OnHttpListener<HttpData<Boolean>> {
                    override fun onSucceed(result: HttpData<Boolean>?) {
                        result?.data?.let { isTestPayEnabled ->
                            Constants.updateTestPayConfig(isTestPayEnabled)
                            Log.d("OrderCheckoutActivity", "支付配置加载成功，测试支付: $isTestPayEnabled")
                        }
                    }
                    
                    override fun onFail(e: Exception?) {
                        Log.e("OrderCheckoutActivity", "加载支付配置失败: ${e?.message}")
                    }
                })
        }
        
        /**
         * 查询当日充值提现上限
         * @param orderType 订单类型：1充值 2提现
         * @param exchangeType 交易类型
         * @param callback 查询结果回调
         */
        private fun queryRechargeOrWithdrawalLimit(orderType: Int, exchangeType: Int, callback: (QueryRechargeOrWithdrawalLimitApi.Bean?) -> Unit) {
            // The callback runs exactly once on each path. Code 200 passes the bean, which may
            // itself be null; any other code toasts the server message and passes null; a null
            // response passes null without a toast; a network failure toasts and passes null.
            Log.d(TAG, "查询当日充值提现上限，订单类型：${orderType}，交易类型：${exchangeType}")
            
            EasyHttp.post(context as LifecycleOwner)
                .api(QueryRechargeOrWithdrawalLimitApi().apply {
                    setOrderType(orderType)
                    setExchangeType(exchangeType)
                })
                .request(object : OnHttpListener<HttpData<QueryRechargeOrWithdrawalLimitApi.Bean>> {
                    override fun onSucceed(result: HttpData<QueryRechargeOrWithdrawalLimitApi.Bean>?) {
                        if (result != null) {
                            // Success here means the raw code equals 200, not isRequestSucceed()
                            // as used by other calls.
                            if (result.code == 200) {
                                val bean = result.data
                                Log.d(TAG, "查询成功，限制数量：${bean?.restriction}")
                                callback(bean)
                            } else {
                                Log.d(TAG, "查询失败：${result.message}")
                                ToastUtils.show(result.message)
                                callback(null)
                            }
                        } else {
                            Log.e(TAG, "查询接口返回数据为空")
                            callback(null)
                        }
                    }

                    override fun onFail(e: Exception?) {
                        Log.e(TAG, "查询当日充值提现上限失败", e)
                        ToastUtils.show("查询失败，请重试")
                        callback(null)
                    }
                })
        }
        
        /**
         * 加载桃花规则
         * 通过文章接口获取桃花规则内容
         */
        private fun loadBlindBoxAnnouncement() {
            // Unlike the other requests, the context uses the safe cast as?, so a context that is
            // not a LifecycleOwner does not throw at this line.
            EasyHttp.post(context as? androidx.lifecycle.LifecycleOwner)
                .api(ShowArticleStrApi()
                    .setName("桃花规则")
                )
                .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                    override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                        result?.data?.let { bean ->
                            // 解析返回的 Map 数据
                            val beanMap = bean as? java.util.HashMap<String, String>
                            val announcement = beanMap?.get("桃花规则")
                            // 更新 UI 显示桃花规则
                            if (!announcement.isNullOrEmpty()) {
                                // 处理标签字符：移除HTML标签和换行符，合并连续空格
                                val cleanedAnnouncement = cleanHtmlContent(announcement)
                                tvDrawProgress?.text = cleanedAnnouncement
                            }
                        }
                    }
                    
                    override fun onFail(throwable: Exception?) {
                        // 接口调用失败时保持原有文本
                    }
                })
        }
        
        /**
         * 清理HTML内容，移除标签和换行符，合并连续空格
         * @param htmlContent 原始HTML内容
         * @return 清理后的纯文本内容
         */
        private fun cleanHtmlContent(htmlContent: String): String {
            // Flattens HTML to one line: "<b>A</b><br><br>B" becomes "A\n\nB" after fromHtml, then
            // "A B". The entity replacements after that catch double-escaped text: "&amp;lt;"
            // turns into "&lt;" in fromHtml and then into "<" here.
            Log.d(TAG, "开始清理HTML内容")
            
            // 使用 Html.fromHtml 将HTML转换为纯文本
            val plainText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // API 24 and above use FROM_HTML_MODE_LEGACY; older devices use the deprecated
                // one-argument overload. Both return a Spanned, and toString drops the markup.
                Html.fromHtml(htmlContent, Html.FROM_HTML_MODE_LEGACY).toString()
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(htmlContent).toString()
            }
            
            // 移除换行符，替换为单个空格
            val withoutNewlines = plainText.replace(Regex("\n+"), " ")
            
            // 合并连续的空格为单个空格
            val withoutConsecutiveSpaces = withoutNewlines.replace(Regex("\\s+"), " ")
            
            // 额外清理：移除一些特殊字符和多余的空格
            val finalText = withoutConsecutiveSpaces
                .replace(Regex("[\u00A0\u2000-\u200F\u2028-\u202F\u205F-\u206F\uFEFF]"), " ") // 替换特殊空格字符
                .replace("&nbsp;", " ") // 替换HTML实体
                .replace("&amp;", "&") // 替换HTML实体
                .replace("&lt;", "<") // 替换HTML实体
                .replace("&gt;", ">") // 替换HTML实体
                .replace("&quot;", "\"") // 替换HTML实体
                .replace("&#39;", "'") // 替换HTML实体
                .trim() // 移除首尾空格
                .replace(Regex("\\s+"), " ") // 再次合并可能产生的连续空格
            
            Log.d(TAG, "HTML内容清理完成，原长度: ${htmlContent.length}, 清理后长度: ${finalText.length}")
            return finalText
        }

        /**
         * 加载用户桃花余额
         * 调用 UserBaseDetailApi 获取用户基础详情，从返回数据中读取 freeCurrency 字段
         */
        private fun loadUserPeachBalance() {
            // Business failure leaves the text unchanged, while a network failure shows 0. On
            // success with null data, the template prints "null" as the count.
            val userAccountId = Constants.getCurrentUserId()

            EasyHttp.post(context as LifecycleOwner)
                .api(UserBaseDetailApi().setUserAccountId(userAccountId))
                .request(object : OnHttpListener<HttpData<UserBaseDetailApi.Bean>> {
                    override fun onSucceed(result: HttpData<UserBaseDetailApi.Bean>?) {
                        result?.let { response ->
                            if (response.isRequestSucceed()) {
                                val userBaseDetail = response.data
                                // 从 freeCurrency 字段读取桃花余额
                                tvPeachBlossomNum?.text = "桃花余额：${userBaseDetail?.freeCurrency}个"
                            }
                        }
                    }

                    override fun onFail(e: Exception?) {
                        // 使用默认值 0
                        tvPeachBlossomNum?.text = "桃花余额：0个"
                    }
                })
        }

        /**
         * 验证当日充值或提现上限
         * @param fund 金额
         * @param exchangeType 交易类型
         * @param orderType 订单类型：1充值 2提现
         * @param onResult 验证结果回调
         */
        internal fun verifyRechargeOrWithdrawalLimit(fund: Int, exchangeType: Int, orderType: Int, onResult: (Boolean) -> Unit) {
            // Returns true only on code 200; each other path shows a toast and returns false.
            // Recharge passes the truncated typed amount with types 1 and 1; withdrawal passes the
            // converted amount with types 2 and 2.
            Log.d(TAG, "验证当日充值或提现上限，金额：${fund}，交易类型：${exchangeType}，订单类型：${orderType}")
            
                EasyHttp.post(context as LifecycleOwner)
                    .api(VerifyRechargeOrWithdrawalLimitApi().apply {
                        setFund(fund)
                        setExchangeType(exchangeType)
                        setOrderType(orderType)
                    })
                    .request(object : OnHttpListener<HttpData<VerifyRechargeOrWithdrawalLimitApi.Bean>> {
                        override fun onSucceed(result: HttpData<VerifyRechargeOrWithdrawalLimitApi.Bean>?) {
                            if (result != null) {
                                    if (result.code == 200) {
                                        Log.d(TAG, "验证通过，允许进行充值或提现操作")
                                        onResult(true)
                                    } else {
                                        Log.d(TAG, "验证失败：${result.message}")
                                        ToastUtils.show(result.message)
                                        onResult(false)
                                    }
                            } else {
                                Log.e(TAG, "验证接口返回数据为空")
                                ToastUtils.show("验证失败，请重试")
                                onResult(false)
                            }
                        }

                        override fun onFail(e: Exception?) {
                            Log.e(TAG, "验证当日充值或提现上限失败", e)
                            ToastUtils.show("验证失败，请重试")
                            onResult(false)
                        }
                    })
        }
        
        /**
         * 更新桃子兑换比例显示
         * @param exchangeRate 兑换比例
         */
        private fun updatePeachRateDisplay(exchangeRate: Double) {
            // The label shows the withdrawal rate; after a failed load it is drawn with 1.0 while
            // currentExchangeRate stays 0.0, so the label and the cached rate can differ.
            val rateText = "1个桃子=${TextFormatUtils.formatSmartNumber(exchangeRate)}元RMB"
            tvPeachRate?.text = rateText
            Log.d(TAG, "更新桃子兑换比例显示：$rateText")
        }
        
        /**
         * 加载提现汇率和限额信息
         * 调用 queryRechargeOrWithdrawalLimit(2, 2) 一次性获取汇率和限额并缓存
         */
        private fun loadWithdrawExchangeRate() {
            // A failure resets the rate to 0.0 and the restriction to 500, which makes the next
            // withdrawal tap query the limit again.
            Log.d(TAG, "开始加载提现汇率和限额信息")
            queryRechargeOrWithdrawalLimit(2, 2) { bean ->
                if (bean != null) {
                    currentExchangeRate = bean.exchange_rate
                    currentRestriction = bean.restriction
                    Log.d(TAG, "加载成功 - 提现汇率：$currentExchangeRate，提现限额：$currentRestriction")
                    // 更新 UI 显示汇率
                    updatePeachRateDisplay(currentExchangeRate)
                } else {
                    Log.e(TAG, "加载提现汇率和限额信息失败")
                    // 使用默认值
                    currentExchangeRate = 0.0
                    currentRestriction = 500
                    // 更新 UI 显示默认汇率
                    updatePeachRateDisplay(1.0)
                }
            }
        }
    }
}
