/*
 * UI tests for the mall screens under Robolectric against the test server, seeded through
 * ServerTest's signIn or directly in server state. The mall is opened from the home screen and
 * used once its grid shows five products; names and prices are read off the grid rows and compared
 * in order or as sets. waitFor advances the clock by 20 ms before each check, so RecyclerView
 * layout passes run and fresh answers become rows, while row and tap climb from the view showing a
 * text to its list row or clickable parent. After the taps, server state is checked for claimed
 * coupons and cart lines.
 */
package com.quavobex.taole

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quavobex.taole.server.CartLine
import com.quavobex.taole.server.mall
import com.quavobex.taole.ui.activity.mall.MallActivity
import com.quavobex.taole.ui.activity.mall.ProductDetailActivity
import com.quavobex.taole.ui.activity.mall.SearchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Browsing the mall, product detail, product coupons, search, filter by classification. */
@RunWith(RobolectricTestRunner::class)
class MallTest : ServerTest() {

    private fun mall(): MallActivity {
        val home = TestServer.home()
        home.findViewById<View>(R.id.ll_home_tab_item).performClick()
        // Five rows are the full first list here; the price sort assertions below reorder these
        // same five prices.
        return TestServer.next(home, MallActivity::class.java).also { mall ->
            waitFor { mall.findViewById<RecyclerView>(R.id.rv_products).childCount == 5 }
        }
    }

    /** The names shown in a product grid, in order (a presale name starts with its tag's image). */
    private fun names(list: RecyclerView): List<String> = (0 until list.childCount)
        .map { list.getChildAt(it).findViewById<TextView>(R.id.tv_product_name).text.toString().trimStart('\uFFFC') }

    /**
     * A price text must be '¥' followed by a number; anything else throws NumberFormatException
     * and fails the test.
     */
    private fun prices(list: RecyclerView): List<Double> = (0 until list.childCount)
        .map { list.getChildAt(it).findViewById<TextView>(R.id.tv_product_price).text.toString().trimStart('¥').toDouble() }

    @Test
    fun browseTheMallSortByPriceNewAndPresaleAndCoupons() {
        val user = signIn()
        val mall = mall()
        val products = mall.findViewById<RecyclerView>(R.id.rv_products)
        assertEquals(View.VISIBLE, mall.findViewById<View>(R.id.banner_home).visibility)
        assertEquals(2, mall.rvCategories!!.adapter!!.itemCount)

        // The unsorted order is kept because the price sort cycles: ascending, descending, then
        // back to this.
        val ownOrder = prices(products)
        mall.findViewById<View>(R.id.ll_price_filter).performClick()
        TestServer.settle()
        assertEquals(listOf(15.0, 39.0, 89.0, 129.0, 299.0), prices(products))
        mall.findViewById<View>(R.id.ll_price_filter).performClick()
        TestServer.settle()
        assertEquals(listOf(299.0, 129.0, 89.0, 39.0, 15.0), prices(products))
        // a third tap goes back to the list's own order
        mall.findViewById<View>(R.id.ll_price_filter).performClick()
        TestServer.settle()
        assertEquals(ownOrder, prices(products))

        // Sort options are chosen by their text; advancing 300 ms lets the delayed reload start
        // before waiting for the new row count.
        row(mall.findViewById(R.id.rv_sort_options), "新品").performClick()
        TestServer.advance(300)
        waitFor { products.childCount == 2 }
        assertEquals(setOf("森林小鹿摆件", "机甲少年潮玩"), names(products).toSet())
        row(mall.findViewById(R.id.rv_sort_options), "预售").performClick()
        TestServer.advance(300)
        waitFor { products.childCount == 1 }
        assertEquals(listOf("星空龙"), names(products))

        // the coupons on offer, claimed at once
        mall.findViewById<View>(R.id.iv_open_coupon).performClick()
        // The elvis gives 0 until the dialog and its list exist, so the wait keeps polling instead
        // of throwing; more than one row means the offered coupons have loaded.
        waitFor { TestServer.latestDialog()?.findViewById<RecyclerView>(R.id.rv_newcomer_coupons)?.childCount ?: 0 > 1 }
        TestServer.latestDialog()!!.findViewById<View>(R.id.btn_newcomer_claim_all).performClick()
        // More than one coupon for the user shows that claim-all granted several at once.
        waitFor { TestServer.server.state.userCoupons.count { it.userId == user.id } > 1 }
    }

    @Test
    fun productDetailShowsSkusArticlesAndCartCount() {
        val user = signIn()
        // The cart line is put straight into server state with two units of SK0003, so the
        // detail's cart badge must read 2 without any tap.
        TestServer.server.state.mall.cart += CartLine(900, user.id, "SK0003").apply { num = 2 }
        val mall = mall()
        val products = mall.findViewById<RecyclerView>(R.id.rv_products)
        row(products, "星河猫咪").performClick()
        val detail = TestServer.next(mall, ProductDetailActivity::class.java)
        waitFor { detail.findViewById<TextView>(R.id.tv_cart_count).text.toString() == "2" }
        val texts = TestServer.texts(detail.window.decorView)
        // Passing the texts as the message shows what was on screen if the check fails.
        assertTrue(texts.toString(), texts.containsAll(listOf("星河猫咪手办", "¥89")))
        assertTrue(texts.any { it.contains("APP商品保障权益：") } && texts.any { it.contains("APP售后规则：") })
        // the description images, and the parameters unfolded
        waitFor { detail.findViewById<RecyclerView>(R.id.rv_product_description).childCount == 2 }
        detail.findViewById<View>(R.id.iv_sku_unit).performClick()
        val parameters = detail.findViewById<RecyclerView>(R.id.rv_sku_unit_list)
        // Tapping the unit icon unfolds the parameters; labels and values are matched as separate
        // texts.
        waitFor { TestServer.texts(parameters).containsAll(listOf("品牌:", "桃乐", "材质:", "PVC")) }

        // the coupons the product can use, claimed from the list
        detail.findViewById<View>(R.id.ll_product_coupon).performClick()
        val dialog = TestServer.latestDialog()!!
        val coupons = dialog.findViewById<RecyclerView>(R.id.rv_coupons)
        waitFor { TestServer.viewWithText(coupons, "商品满减券，满80.00可用") != null }
        val claim = row(coupons, "商品满减券，满80.00可用").findViewById<View>(R.id.btn_coupon_use)
        claim.performClick()
        waitFor { TestServer.server.state.userCoupons.any { it.userId == user.id && it.couponId == "CP0003" } }
        // The claim must reach the server first; then the row's button text must move away from
        // 立即领取.
        waitFor { TestServer.texts(row(coupons, "商品满减券，满80.00可用").findViewById(R.id.btn_coupon_use)) != listOf("立即领取") }
    }

    @Test
    fun searchHotWordsRankingKeywordAndAddToCart() {
        val user = signIn()
        val home = TestServer.home()
        home.findViewById<View>(R.id.search_bar_sticky).performClick()
        val search = TestServer.next(home, SearchActivity::class.java)
        // The search screen loads three hot products and its tags before any keyword is typed.
        waitFor { search.findViewById<RecyclerView>(R.id.rv_hot_products).childCount == 3 }
        val tags = TestServer.texts(search.findViewById(R.id.rv_search_tags))
        assertTrue(tags.toString(), tags.containsAll(listOf("猫咪", "一番赏")))

        // an empty keyword is refused
        search.findViewById<View>(R.id.tv_search_go).performClick()
        // The toast is checked at once, without waiting, so an empty keyword is refused before any
        // request.
        assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast())

        search.findViewById<EditText>(R.id.et_search_input).setText("猫咪")
        search.findViewById<View>(R.id.tv_search_go).performClick()
        val results = search.findViewById<RecyclerView>(R.id.rv_search_results)
        waitFor { results.childCount == 1 }
        // The keyword 猫咪 matches exactly one product.
        assertEquals(listOf("星河猫咪"), names(results))

        row(results, "星河猫咪").findViewById<View>(R.id.iv_add_cart).performClick()
        waitFor { TestServer.latestDialog() != null }
        val dialog = TestServer.latestDialog()!!
        // "粉" picks one SKU in the dialog, via tap's climb to a clickable parent; the cart then
        // gets a line for SK0002.
        tap(dialog.window!!.decorView, "粉")
        dialog.findViewById<View>(R.id.btn_add_to_cart).performClick()
        waitFor { TestServer.server.state.mall.cart.any { it.userId == user.id && it.skuId == "SK0002" } }

        // Tapping the row itself, not its cart icon, opens the product detail.
        row(results, "星河猫咪").performClick()
        val detail = TestServer.next(search, ProductDetailActivity::class.java)
        waitFor { TestServer.texts(detail.window.decorView).contains("星河猫咪手办") }
    }

    @Test
    fun filterByClassification() {
        val mall = mall()
        mall.findViewById<View>(R.id.tv_filter).performClick()
        val dialog = TestServer.latestDialog()!!
        val categories = dialog.findViewById<RecyclerView>(R.id.rv_category)
        waitFor { categories.childCount == 4 }
        row(categories, "潮玩").performClick()
        // Confirming waits until the confirm label reflects the 潮玩 choice by containing "1".
        waitFor { TestServer.texts(dialog.findViewById(R.id.btn_confirm)).firstOrNull()?.contains("1") == true }
        dialog.findViewById<View>(R.id.btn_confirm).performClick()
        val products = mall.findViewById<RecyclerView>(R.id.rv_products)
        waitFor { products.childCount == 1 }
        // After the filter, 机甲少年潮玩 is the single product left in the grid.
        assertEquals(listOf("机甲少年潮玩"), names(products))
    }

    /** Runs the app's frames too (layout passes), until [done] holds. */
    private fun waitFor(done: () -> Boolean) = TestServer.runUntil { TestServer.advance(20); done() }

    /** Taps the view showing [text] under [root], or the nearest of its parents that takes taps. */
    private fun tap(root: View, text: String) =
        generateSequence(TestServer.viewWithText(root, text)!!) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()

    /** The row of [list] that shows [text]. */
    private fun row(list: RecyclerView, text: String): View =
        generateSequence(TestServer.viewWithText(list, text)!!) { it.parent as? View }.first { it.parent == list }
}
