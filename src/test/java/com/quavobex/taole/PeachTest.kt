/*
 * Tests the peach wallet dialog, opened from the market tab under Robolectric against the shared
 * TestServer: balance, transaction list, recharge and withdrawal forms, and the peach-blossom
 * ledger screen. Tests seed ledger entries with addPeach or set PayTask's test result, then act on
 * the dialogs. wallet waits until the balance text matches the user's currency, so every later
 * step starts from a loaded wallet. until makes a timeout report what the screen held and the
 * latest toast. rows binds each adapter position into a new holder, so rows that are not laid out
 * are read too.
 */
package com.quavobex.taole

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.alipay.sdk.app.PayTask
import com.quavobex.taole.server.User
import com.quavobex.taole.ui.activity.HomeActivity
import com.quavobex.taole.ui.activity.user.PeachBlossomDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The peach wallet, recharge, withdrawal (with their daily limits), the peach-blossom ledger. */
@RunWith(RobolectricTestRunner::class)
class PeachTest : ServerTest() {

    private val state get() = TestServer.server.state

    /** Opens 我的桃子 from the market tab; returns the market's home. */
    private fun wallet(user: User): HomeActivity = TestServer.home().also { home ->
        TestServer.clickTab(home, "集市")
        home.findViewById<View>(R.id.ll_my_peach).performClick()
        // The balance is shown as the whole part of currency plus 个; for example, 170.0 becomes
        // "170个".
        TestServer.runUntil { balance() == "${user.currency.toInt()}个" }
    }

    /**
     * Looks in whichever dialog is latest, so after a form dialog opens it targets that form, not
     * the wallet.
     */
    private fun view(id: Int): View = TestServer.latestDialog()!!.findViewById(id)

    private fun balance(): String? = TestServer.latestDialog()?.findViewById<TextView>(R.id.tv_current_balance)?.text?.toString()

    /** runUntil, telling on timeout what [what] shows and the latest toast. */
    private fun until(what: () -> Any?, done: () -> Boolean) = try { TestServer.runUntil(done = done) } catch (e: AssertionError) {
        // Only an AssertionError from runUntil is replaced, by one whose message holds what() and
        // the last toast text.
        throw AssertionError("timed out: ${what()}; toast ${ShadowToast.getTextOfLatestToast()}")
    }

    /** The texts of every row [list] holds, each row bound as the list binds it. */
    private fun rows(list: View): List<String> {
        // The cast to Adapter<ViewHolder> lets createViewHolder and bindViewHolder be called
        // whatever holder type the adapter uses.
        @Suppress("UNCHECKED_CAST")
        val adapter = (list as androidx.recyclerview.widget.RecyclerView).adapter as androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).flatMap { position ->
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
            adapter.bindViewHolder(holder, position)
            TestServer.texts(holder.itemView)
        }
    }

    /**
     * Reads the wallet dialog passed in rather than the latest one, so it works while a form
     * dialog is on top.
     */
    private fun transactions(wallet: android.app.Dialog): List<String> = rows(wallet.findViewById(R.id.rv_transaction_list))

    @Test
    fun walletShowsBalanceLedgerAndRules() {
        val me = signIn(scores = 100.0)
        state.addPeach(me, "a", 200.0, 1, "支付宝", "充值")
        state.addPeach(me, "a", -30.0, 7, "盲盒消耗", "星河盲盒")
        wallet(me)
        // 200 recharged minus 30 spent gives 170.
        assertEquals("170个", balance())
        val wallet = TestServer.latestDialog()!!
        // The recharge entry is expected to be shown as 集市充值, with its amount signed.
        until({ transactions(wallet) }) { transactions(wallet).containsAll(listOf("集市充值", "+200", "星河盲盒", "-30")) }
        view(R.id.tv_peach_rule).performClick()
        TestServer.runUntil { TestServer.latestDialog()?.findViewById<TextView>(R.id.tv_agreement_content)?.text?.contains("桃子按当日比例提现到支付宝") == true }
    }

    @Test
    fun rechargeArrivesOnlyWhenPaidWithinTheDailyLimit() {
        val me = signIn(scores = 100.0)
        wallet(me)
        val wallet = TestServer.latestDialog()!!

        fun recharge(amount: String) {
            wallet.findViewById<View>(R.id.btn_peach_recharge).performClick()
            TestServer.runUntil { TestServer.latestDialog()?.findViewById<View>(R.id.et_money) != null }
            (view(R.id.et_money) as EditText).setText(amount)
            view(R.id.btn_confirm).performClick()
            // An empty amount is refused at confirm, so the continue step is only tapped when an
            // amount was typed.
            if (amount.isNotEmpty()) view(R.id.btn_continue).performClick()
            TestServer.settle()
        }
        recharge("")
        assertEquals("请输入需要充值的金额", ShadowToast.getTextOfLatestToast())
        TestServer.latestDialog()!!.dismiss()

        // not paid: no peaches
        recharge("100")
        // An unpaid attempt still records a payment for the user. The clock then advances by 500
        // and the currency stays at 0.0.
        TestServer.runUntil { state.payments.values.any { it.userId == me.id } }
        TestServer.advance(500)
        assertEquals(0.0, me.currency, 0.0)

        // From here on, the test payment reports success, so the next recharge is paid.
        PayTask.setTestResultPaid(true)
        recharge("100")
        // Two coupons for the user mark the recharge as complete. On timeout, the message lists
        // currency, coupon ids and payment states.
        until({ listOf(me.currency, state.userCoupons.filter { it.userId == me.id }.map { it.couponId }, state.payments.values.filter { it.userId == me.id }.map { it.state }) }) {
            state.userCoupons.count { it.userId == me.id } == 2 }
        assertEquals(100.0, me.currency, 0.0)
        // the coupons given are announced in a coupon message (kind 4: the message center opens the coupon center)
        assertEquals(listOf("充值赠送的商品满减券、指定商品券已放入卡包"),
            state.messages.filter { it.userId == me.id && it.kind == 4 }.map { it.copywriting })
        until({ transactions(wallet) }) { transactions(wallet).containsAll(listOf("集市充值", "+100", "已成功")) }

        // the daily limit is 5000: 100 done today, 4901 more is refused
        recharge("4901")
        // 5000 minus the 100 already recharged leaves 4900 in the refusal toast, and the currency
        // is unchanged.
        until({ me.currency }) { ShadowToast.getTextOfLatestToast() == "超出今日充值上限，今日还可充值4900" }
        assertEquals(100.0, me.currency, 0.0)
    }

    @Test
    fun withdrawalTakesPeachesWithinTheDailyLimit() {
        val me = signIn(scores = 100.0)
        state.addPeach(me, "a", 3000.0, 1, "支付宝", "充值")
        wallet(me)
        val wallet = TestServer.latestDialog()!!

        fun withdraw(amount: String, phone: String = "13800000000", name: String = "张三") {
            wallet.findViewById<View>(R.id.btn_withdraw).performClick()
            // The continue step comes before the form fields, and the phone number goes into
            // et_amount.
            view(R.id.btn_continue).performClick()
            (view(R.id.et_money) as EditText).setText(amount)
            (view(R.id.et_amount) as EditText).setText(phone)
            (view(R.id.et_name) as EditText).setText(name)
            view(R.id.btn_confirm).performClick()
            TestServer.settle()
        }
        // A missing name is refused before the amount is checked against the balance.
        withdraw("100", name = "")
        assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast())
        TestServer.latestDialog()?.dismiss()
        // 3001 exceeds the 3000 balance.
        withdraw("3001")
        assertEquals("提现金额不能超过账户余额", ShadowToast.getTextOfLatestToast())
        TestServer.latestDialog()?.dismiss()

        withdraw("1500")
        until({ me.currency }) { ShadowToast.getTextOfLatestToast() == "提现成功" }
        // 3000 minus 1500 leaves 1500.
        assertEquals(1500.0, me.currency, 0.0)
        until({ transactions(wallet) }) { transactions(wallet).containsAll(listOf("提现", "-1500")) }
        // the recharge and the withdrawal each done, as their records hold
        assertEquals(2, transactions(wallet).count { it == "已成功" })

        // the daily limit is 2000: 1500 done today, 501 more is refused
        withdraw("501")
        // 2000 minus the 1500 withdrawn leaves 500 in the refusal toast, and the currency is
        // unchanged.
        until({ me.currency }) { ShadowToast.getTextOfLatestToast() == "超出今日提现上限，今日还可提现500" }
        assertEquals(1500.0, me.currency, 0.0)
    }

    @Test
    fun peachBlossomLedger() {
        val me = signIn(scores = 100.0)
        state.addPeach(me, "b", 20.0, 8, "盲盒退还", "")
        state.addPeach(me, "b", -5.0, 7, "盲盒消耗", "泡泡桃抵扣")
        val home = wallet(me)
        view(R.id.tv_peach_blossom_details).performClick()
        val ledger = TestServer.next(home, PeachBlossomDetailsActivity::class.java)
        // 20 added minus 5 spent gives 15 in the header.
        TestServer.runUntil { ledger.findViewById<TextView>(R.id.tv_current_points).text.toString() == "当前桃花：15" }
        // Reads only the rows the list has laid out, unlike rows().
        val rows = TestServer.texts(ledger.findViewById(R.id.rcv_peach_blossom_details))
        assertTrue(rows.toString(), rows.containsAll(listOf("盲盒退还", "泡泡桃抵扣")))
        ledger.findViewById<View>(R.id.iv_rules).performClick()
        TestServer.runUntil { TestServer.latestDialog()?.findViewById<TextView>(R.id.tv_agreement_content)?.text?.contains("本页为淘乐的桃花规则全文") == true }
    }
}
