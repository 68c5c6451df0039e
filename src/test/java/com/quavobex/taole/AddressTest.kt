/*
 * Drives the address screens under Robolectric against the test server and checks the outcome in
 * the server's state as well as on screen. The first test fills an address by picking a region and
 * then by pasting, saves it as the default, hands the result back to the list and edits it. The
 * second seeds two addresses, moves the default and deletes one after the dialog confirms.
 * seedAddress and clickText are also used by other test classes.
 */
package com.quavobex.taole

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import com.quavobex.taole.server.Address
import com.quavobex.taole.server.User
import com.quavobex.taole.ui.activity.user.AddAddressActivity
import com.quavobex.taole.ui.activity.user.AddressListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The address list (set default, delete after confirming); adding and editing an address. */
@RunWith(RobolectricTestRunner::class)
class AddressTest : ServerTest() {

    /**
     * Reaches the list the way a user would: the profile tab, then its address row. It settles
     * before returning so the list's first load has had its chance to run.
     */
    private fun addressList(): AddressListActivity {
        val home = TestServer.home()
        TestServer.clickTab(home, "我的")
        home.findViewById<View>(R.id.ll_profile_address).performClick()
        return TestServer.next(home, AddressListActivity::class.java).also { TestServer.settle() }
    }

    /**
     * Only rows in state 1 count, so the single() and listOf(second) checks below see just these.
     */
    private fun addresses(user: User) = TestServer.server.state.addresses.filter { it.userId == user.id && it.state == 1 }

    @Test
    fun addAnAddressByPastingThenPickTheRegionAndEditIt() {
        val user = signIn()
        val list = addressList()
        list.findViewById<View>(R.id.btn_add_address).performClick()
        val add = TestServer.next(list, AddAddressActivity::class.java)

        // Saving an untouched form shows the first validation message and does not leave the
        // screen.
        add.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("请输入收货人姓名", ShadowToast.getTextOfLatestToast())

        // the region picker loads the server's tree; picking three levels fills the region
        add.findViewById<View>(R.id.ll_region_selector).performClick()
        // The clock is advanced 400 ms after opening and after each pick, so the next level's list
        // is in the dialog before the next name is clicked.
        TestServer.advance(400)
        for (name in listOf("浙江省", "杭州市", "西湖区")) {
            clickText(TestServer.latestDialog()!!.window!!.decorView, name)
            TestServer.advance(400)
        }
        assertEquals("浙江省 杭州市 西湖区", add.findViewById<TextView>(R.id.tv_region).text.toString())
        // reopened, the picker shows the region picked down to its city and waits for the area
        add.findViewById<View>(R.id.ll_region_selector).performClick()
        // Waits until the loading bar hides, then gives the picker two more seconds to restore the
        // region that was picked.
        TestServer.runUntil { TestServer.latestDialog()?.findViewById<View>(R.id.pb_address_loading)?.visibility == View.GONE }
        TestServer.advance(2000)
        val picker = TestServer.latestDialog()!!
        assertTrue(picker.isShowing)
        // The province and city tabs come back, and the third tab still waits for an area choice.
        assertEquals(listOf("浙江省", "杭州市", "请选择"), TestServer.texts(picker.findViewById(R.id.rv_address_tab)))
        picker.dismiss()
        // smart paste: the server parses name, phone, region and the rest, replacing the region picked
        (add.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("ads", "收货人：李小桃 13912345678 广东省广州市天河区体育西路100号"))
        // The parse button reads the clipboard set just above, so that text must be in place
        // before the click.
        add.findViewById<View>(R.id.tv_parse_ads).performClick()
        TestServer.runUntil { ShadowToast.getTextOfLatestToast() == "地址识别成功" }
        assertEquals("李小桃", add.findViewById<EditText>(R.id.et_name).text.toString())
        assertEquals("13912345678", add.findViewById<EditText>(R.id.et_phone).text.toString())
        // The pasted region replaces the one picked in the dialog.
        assertEquals("广东省 广州市 天河区", add.findViewById<TextView>(R.id.tv_region).text.toString())
        assertEquals("体育西路100号", add.findViewById<EditText>(R.id.et_detail_address).text.toString())

        // Turns the default switch on before saving, which is why saved.isDefault holds.
        add.findViewById<View>(R.id.iv_default_switch).performClick()
        add.findViewById<View>(R.id.btn_save).performClick()
        TestServer.runUntil { add.isFinishing }
        // single() also proves that exactly one address was stored.
        val saved = addresses(user).single()
        assertEquals("广东省", saved.fields["province"].asString)
        assertTrue(saved.isDefault)

        // back on the list, it shows; editing replaces it with the changed one
        shadowOf(list).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(add).resultIntent)
        TestServer.runUntil { TestServer.texts(list.window.decorView).contains("李小桃") }
        list.findViewById<View>(R.id.tv_edit).performClick()
        val edit = TestServer.next(list, AddAddressActivity::class.java)
        assertEquals("体育西路100号", edit.findViewById<EditText>(R.id.et_detail_address).text.toString())
        edit.findViewById<EditText>(R.id.et_detail_address).setText("文三路8号")
        edit.findViewById<View>(R.id.btn_save).performClick()
        TestServer.runUntil { edit.isFinishing }
        // single() again shows the edit replaced the address rather than adding a second one.
        assertEquals("文三路8号", addresses(user).single().fields["detail_address"].asString)
        assertEquals("地址更新成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun setTheDefaultAndDeleteAfterConfirming() {
        val user = signIn()
        val first = seedAddress(user, "王一", true)
        val second = seedAddress(user, "王二", false)
        val list = addressList()
        val rows = list.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_address_list)
        assertEquals(2, rows.adapter!!.itemCount)

        // Row 1 is expected to be the second seeded address, so clicking its radio moves the
        // default away from the first.
        rows.getChildAt(1).findViewById<View>(R.id.iv_default_radio).performClick()
        TestServer.runUntil { second.isDefault }
        assertEquals(false, first.isDefault)

        // Deletes row 0, the first address, so only the second should remain.
        rows.getChildAt(0).findViewById<View>(R.id.tv_delete).performClick()
        val dialog = TestServer.latestDialog()!!
        assertEquals("确认删除地址吗？", dialog.findViewById<TextView>(R.id.tv_delete_message).text.toString())
        dialog.findViewById<View>(R.id.tv_delete_confirm).performClick()
        // the delete's answer reloads the list under the wait dialog: done when it closes (else it lands in the next test)
        TestServer.runUntil { rows.adapter!!.itemCount == 1 && !list.isShowDialog }
        assertEquals(listOf(second), addresses(user))
    }
}

/** Puts an address of [user] into the server, as adding one would. */
fun seedAddress(user: User, name: String, isDefault: Boolean): Address {
    val state = TestServer.server.state
    val fields = JsonObject().apply {
        addProperty("recipient", name); addProperty("recipient_tel", "13800001111"); addProperty("province", "浙江省")
        addProperty("city", "杭州市"); addProperty("area", "西湖区"); addProperty("detail_address", "文三路1号")
        addProperty("address_user_account", user.id); addProperty("operate_time", "2026-12-01 10:00:00")
    }
    // The new address goes straight into the server's list with an id from newId("AD"); nothing on
    // the client is told.
    return Address(state.newId("AD"), user.id, fields, isDefault).also { state.addresses += it }
}

/** Clicks the view showing [text], or the nearest clickable view holding it. */
fun clickText(root: View, text: String) {
    var view: View? = TestServer.viewWithText(root, text) ?: error("no \"$text\" in ${TestServer.texts(root)}")
    // Climbs from the matched view to the nearest ancestor with a click listener. If none has one,
    // view ends null and the !! below throws.
    while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
    view!!.performClick()
    TestServer.settle()
}
