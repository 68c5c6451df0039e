package com.quavobex.taole

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quavobex.taole.server.points
import com.quavobex.taole.ui.activity.blindbox.BlindBoxDetailActivity
import com.quavobex.taole.ui.activity.home.DailyTasksActivity
import com.quavobex.taole.ui.activity.home.TaskCenterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J62 doing the daily tasks and claiming their points in the task center, J39 a box browsed for a task. */
@RunWith(RobolectricTestRunner::class)
class TasksTest : ServerTest() {

    private val state get() = TestServer.server.state

    private fun taskCenter(): TaskCenterActivity {
        val home = TestServer.home()
        home.findViewById<View>(R.id.ll_home_tab_task_center).performClick()
        return TestServer.next(home, TaskCenterActivity::class.java)
    }

    private fun browseTask(center: TaskCenterActivity): View {
        val list = center.findViewById<RecyclerView>(R.id.rv_task_content)
        TestServer.runUntil { (list.adapter?.itemCount ?: 0) == 3 }
        return list.findViewHolderForAdapterPosition(0)!!.itemView
    }

    @Test
    fun browsedItemsCreditTheirPointsOnceInTheTaskCenter() {
        val user = signIn()
        val browse = state.scoreActivities.first { it["activity_name"].asString == "浏览领积分" }
        // two boxes browsed today (the box page's outcome, J39): pending until claimed here
        listOf("BB0001", "BB0002").forEach { state.points.addClaim(user.id, browse, 10, blindboxId = it) }
        val center = taskCenter()
        val row = browseTask(center)
        TestServer.runUntil { TestServer.texts(row).contains("浏览 3 个赏池（2/3）") }
        row.findViewById<View>(R.id.tv_action_button).performClick()
        TestServer.runUntil { user.scores == 20.0 }
        assertEquals(listOf("浏览领积分", "浏览领积分"), state.scoreNotes.filter { it.userId == user.id }.map { it.reason })

        // nothing left to claim: the same button opens the daily tasks, goods and boxes to browse
        TestServer.advance(1500)
        browseTask(center).findViewById<View>(R.id.tv_action_button).performClick()
        val tasks = TestServer.next(center, DailyTasksActivity::class.java)
        val tabs = tasks.findViewById<RecyclerView>(R.id.rv_product_type)
        TestServer.runUntil { TestServer.texts(tabs).containsAll(listOf("浏览商品", "浏览盲盒")) }
        val products = tasks.findViewById<RecyclerView>(R.id.rv_products)
        TestServer.runUntil { (products.adapter?.itemCount ?: 0) > 1 }
        assertEquals(20.0, user.scores, 0.0)
    }

    @Test
    fun aBoxBrowsedForTheTaskClaimsItsPointsAfterFifteenSeconds() {
        val user = signIn()
        val home = TestServer.home()
        // as BlindBoxNavigationUtils opens a box from the daily tasks' list
        BlindBoxDetailActivity.start(home, "BB0002", "萌物福福赏", true, true, "SA0002")
        Robolectric.buildActivity(BlindBoxDetailActivity::class.java, org.robolectric.Shadows.shadowOf(home).nextStartedActivity).setup()
        TestServer.advance(16_000)
        TestServer.runUntil { state.points.claims.any { it.userId == user.id && it.blindboxId == "BB0002" } }
        val record = state.points.claims.single { it.userId == user.id }
        assertEquals(0, record.status)
        assertEquals(10, record.score)
    }
}
