/*
 * Shows a bottom payment dialog with the amount and a RecyclerView of two pay methods, balance and
 * Alipay, then confirms the payment with the chosen method. init attaches the adapter, builds the
 * method rows and starts an asynchronous user-detail request. When that request returns, its
 * result replaces balance and the rows are rebuilt so the balance row shows the fetched count.
 * Item clicks update selectedPayMethod, which is read both when rows are rebuilt and when pay is
 * tapped. A balance payment first checks that balance is at least amount; only then does the
 * listener receive the method, amount and balance before the dialog is dismissed.
 */
package com.quavobex.taole.ui.dialog.market

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.view.ShapeTextView
import com.hjq.toast.ToastUtils
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.user.UserBaseDetailApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.PaymentMethodAdapter
import com.quavobex.taole.ui.model.PaymentMethodItem

/**
 * 支付弹窗
 */
class PaymentDialog {

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        private val ivClose: ImageView? by lazy { findViewById(R.id.iv_close) }
        private val tvAmount: TextView? by lazy { findViewById(R.id.tv_amount) }
        private val rvPaymentMethods: RecyclerView? by lazy { findViewById(R.id.rv_payment_methods) }
        private val btnPay: ShapeTextView? by lazy { findViewById(R.id.btn_pay) }

        private var listener: OnPaymentListener? = null
        /**
         * A single adapter lives as long as the builder; every initPaymentMethods call replaces
         * its whole data list.
         */
        private val paymentMethodAdapter = PaymentMethodAdapter()
        /**
         * Both are kept as strings. With the "0" defaults, an unset amount displays "¥0" and
         * passes the balance check.
         */
        private var amount: String = "0"
        private var balance: String = "0"
        /**
         * BALANCE matches the first row, which initPaymentMethods marks selected while this stays
         * BALANCE.
         */
        private var selectedPayMethod: PayMethod = PayMethod.BALANCE
        private var selectedPosition: Int = 0

        init {
            setContentView(R.layout.payment_dialog)
            setAnimStyle(AnimAction.ANIM_BOTTOM)
            setGravity(Gravity.BOTTOM)
            setCancelable(true)
            
            setOnClickListener(ivClose, btnPay)
            // Order matters: the adapter is attached before the rows are built, and the balance
            // request goes last because its callbacks rebuild the rows.
            setupRecyclerView()
            initPaymentMethods()
            loadUserPeachBalance()
        }

        private fun setupRecyclerView() {
            rvPaymentMethods?.apply {
                layoutManager = LinearLayoutManager(context)
                adapter = paymentMethodAdapter
            }

            // Updates both the builder state and the adapter highlight. Because selectedPayMethod
            // feeds isSelected on each rebuild, the user's choice survives a later balance
            // refresh.
            paymentMethodAdapter.setOnItemClickListener { item, position ->
                selectedPosition = position
                selectedPayMethod = item.payMethod  // 更新选中的支付方式
                paymentMethodAdapter.updateSelectedPosition(position)
            }
        }

        /**
         * Rebuilds both rows from the current balance and selection. It is called from init, from
         * setBalance, from the failure callback and from updatePeachBalance.
         */
        private fun initPaymentMethods() {
            val paymentMethods = mutableListOf<PaymentMethodItem>()
            
            // 余额支付
            paymentMethods.add(
                PaymentMethodItem(
                    id = 1,
                    name = "余额支付",
                    iconRes = R.drawable.balance_taozi_ic,
                    payMethod = PayMethod.BALANCE,
                    balance = balance,
                    isSelected = selectedPayMethod == PayMethod.BALANCE
                )
            )

            // 支付宝支付
            paymentMethods.add(
                PaymentMethodItem(
                    id = 2,
                    name = "支付宝支付",
                    iconRes = R.drawable.alipay_ic,
                    payMethod = PayMethod.ALIPAY,
                    balance = null,
                    isSelected = selectedPayMethod == PayMethod.ALIPAY
                )
            )

            paymentMethodAdapter.setData(paymentMethods)
        }

        private fun loadUserPeachBalance() {
            val userId = Constants.getCurrentUserId()
            // The cast requires the dialog's context to be a LifecycleOwner; any other context
            // throws ClassCastException here.
            EasyHttp.post(context as LifecycleOwner)
                .api(
                    UserBaseDetailApi().setUserAccountId(userId)
                )
                .request(object : OnHttpListener<HttpData<UserBaseDetailApi.Bean>> {
                    override fun onSucceed(data: HttpData<UserBaseDetailApi.Bean>?) {
                        // A null response or a failed request flag leaves balance and the rows
                        // unchanged; only onFail resets balance to "0".
                        if (data != null && data.isRequestSucceed) {
                            updatePeachBalance(data.data)
                        }
                    }

                    override fun onFail(e: Exception?) {
                        // 失败时显示默认值
                        balance = "0"
                        initPaymentMethods()
                    }
                })
        }

        private fun updatePeachBalance(userInfo: UserBaseDetailApi.Bean?) {
            if (userInfo != null) {
                // 从API数据中获取桃子数量
                val peachCount = userInfo.currency.toInt().toString()
                balance = peachCount
                // 重新初始化支付方式，更新余额显示
                initPaymentMethods()
            }
        }

        /**
         * 检查余额是否足够
         */
        private fun checkBalanceEnough(): Boolean {
            // Both values are parsed as doubles, and unparseable text counts as 0.0. For example,
            // balance "50桃子" gives 50.0 and amount "60" gives 60.0, so the user sees a toast and
            // the method returns false; an amount of "50" would pass.
            return try {
                // 移除"桃子"字符后转换为Double进行比较
                val balanceStr = balance.replace("桃子", "")
                val balanceValue = balanceStr.toDoubleOrNull() ?: 0.0
                val amountValue = amount.toDoubleOrNull() ?: 0.0
                
                if (balanceValue < amountValue) {
                    // 余额不足，显示提示
                    ToastUtils.show("余额不足，当前余额：$balance")
                    false
                } else {
                    true
                }
            } catch (e: Exception) {
                // 转换失败，不允许支付
                ToastUtils.show("余额解析失败，请重试")
                false
            }
        }

        fun setAmount(amount: String): Builder {
            this.amount = amount
            return this
        }

        /**
         * The balance request started in init may finish later and overwrite this value, so
         * whichever arrives last is what the dialog shows.
         */
        fun setBalance(balance: String): Builder {
            this.balance = balance
            // 重新初始化支付方式，更新余额显示
            initPaymentMethods()
            return this
        }

        fun setOnPaymentListener(listener: OnPaymentListener?): Builder {
            this.listener = listener
            return this
        }

        override fun create(): BaseDialog {
            val dialog = super.create()
            
            // 设置金额显示
            val amountInt = try {
                amount.toDouble().toInt()
            } catch (_: NumberFormatException) {
                0
            }
            tvAmount?.text = "¥$amountInt"
            
            return dialog
        }

        @SingleClick
        override fun onClick(view: View) {
            when (view.id) {
                R.id.iv_close -> {
                    dismiss()
                }
                R.id.btn_pay -> {
                    // 检查余额支付时的余额是否足够
                    if (selectedPayMethod == PayMethod.BALANCE) {
                        if (!checkBalanceEnough()) {
                            return // 余额不足，不执行支付
                        }
                    }
                    
                    // The third argument is the balance as currently held; this dialog does not
                    // subtract the amount from it.
                    listener?.onPaymentConfirm(selectedPayMethod, amount, balance)
                    dismiss()
                }
            }
        }
    }

    /**
     * 支付回调
     */
    interface OnPaymentListener {
        fun onPaymentConfirm(payMethod: PayMethod, amount: String, remainingBalance: String)
    }

    enum class PayMethod {
        BALANCE,    // 余额支付
        ALIPAY      // 支付宝支付
    }
}
