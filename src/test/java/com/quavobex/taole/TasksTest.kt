package com.quavobex.taole

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quavobex.taole.server.points
import com.quavobex.taole.ui.activity.blindbox.BlindBoxDetailActivity
import com.quavobex.taole.ui.activity.blindbox.BlindBoxResultActivity
import com.quavobex.taole.ui.activity.blindbox.PPTBlindBoxDetailActivity
import com.quavobex.taole.ui.activity.home.DailyTasksActivity
import com.quavobex.taole.ui.activity.home.TaskCenterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Doing the daily tasks and claiming their points in the task center, a box browsed for a task. */
@RunWith(RobolectricTestRunner::class)
class TasksTest : ServerTest() {

    private val state get() = TestServer.server.state

    /** The task center opened from home, kept as a controller so that coming back to it resumes it. */
    private fun taskCenter(): ActivityController<TaskCenterActivity> {
        val home = TestServer.home()
        home.findViewById<View>(R.id.ll_home_tab_task_center).performClick()
        return Robolectric.buildActivity(TaskCenterActivity::class.java, shadowOf(home).nextStartedActivity).setup()
            .also { TestServer.settle() }
    }

    /** Row [index] of the task list: 0 浏览, 1 购买, 2 10连抽. */
    private fun task(center: TaskCenterActivity, index: Int): View {
        val list = center.findViewById<RecyclerView>(R.id.rv_task_content)
        TestServer.runUntil { (list.adapter?.itemCount ?: 0) == 3 && list.findViewHolderForAdapterPosition(index) != null }
        return list.findViewHolderForAdapterPosition(index)!!.itemView
    }

    /** Taps the button of row [index] once the row shows [label]. */
    private fun tapTask(center: TaskCenterActivity, index: Int, label: String) {
        TestServer.runUntil { TestServer.texts(task(center, index)).contains(label) }
        task(center, index).findViewById<View>(R.id.tv_action_button).performClick()
        TestServer.settle()
    }

    private fun notes(user: com.quavobex.taole.server.User) = state.scoreNotes.filter { it.userId == user.id }.map { it.reason }

    /** Taps box [name] on tab [tab] of the daily tasks and stays 15 s on its page, until its browse is recorded. */
    private fun browse(tasks: DailyTasksActivity, tab: Int, name: String, page: Class<out android.app.Activity>, user: com.quavobex.taole.server.User) {
        tasks.findViewById<RecyclerView>(R.id.rv_product_type).findViewHolderForAdapterPosition(tab)!!.itemView.performClick()
        val boxes = tasks.findViewById<RecyclerView>(R.id.rv_products)
        TestServer.runUntil { TestServer.texts(boxes).contains(name) }
        (0 until boxes.childCount).map { boxes.getChildAt(it) }.first { name in TestServer.texts(it) }.performClick()
        TestServer.runUntil { shadowOf(tasks).peekNextStartedActivity() != null }
        TestServer.next(tasks, page)
        val before = state.points.claims.count { it.userId == user.id }
        TestServer.advance(16_000)
        TestServer.runUntil { state.points.claims.count { it.userId == user.id } == before + 1 }
    }

    @Test
    fun boxesBrowsedFromTheDailyTasksForFifteenSecondsCreditTheirPointsOnce() {
        val user = signIn()
        val center = taskCenter()
        // nothing browsed yet: the row's button opens the daily tasks, both of whose tabs hold boxes priced by the draw
        tapTask(center.get(), 0, "去完成")
        val tasks = TestServer.next(center.get(), DailyTasksActivity::class.java)
        val tabs = tasks.findViewById<RecyclerView>(R.id.rv_product_type)
        TestServer.runUntil { TestServer.texts(tabs) == listOf("浏览商品", "浏览盲盒") }
        TestServer.runUntil { TestServer.texts(tasks.findViewById(R.id.rv_products)).containsAll(listOf("泡泡桃乐园", "¥15/抽")) }

        // 15 s on each box page record the task done, its points pending until claimed: three boxes make its count
        browse(tasks, 0, "泡泡桃乐园", PPTBlindBoxDetailActivity::class.java, user)
        browse(tasks, 1, "萌物福福赏", BlindBoxDetailActivity::class.java, user)
        browse(tasks, 1, "星河一番赏", BlindBoxDetailActivity::class.java, user)
        val records = state.points.claims.filter { it.userId == user.id }
        assertEquals(listOf("BB0004", "BB0002", "BB0001"), records.map { it.blindboxId })
        assertTrue(records.all { it.status == 0 && it.score == 10 })

        // back in the task center the row counts the boxes and claims their points
        center.pause().resume()
        TestServer.runUntil { TestServer.texts(task(center.get(), 0)).contains("浏览 3 个赏池（3/3）") }
        tapTask(center.get(), 0, "点击领取")
        TestServer.runUntil { user.scores == 30.0 }
        // once: the task is done for today
        TestServer.runUntil { TestServer.texts(task(center.get(), 0)).contains("已领取") }
        assertTrue(!task(center.get(), 0).findViewById<View>(R.id.tv_action_button).isEnabled)
        assertEquals(listOf("浏览领积分", "浏览领积分", "浏览领积分"), notes(user))
    }

    @Test
    fun aTenDrawFromItsTaskRowCreditsItsPointsOnce() = TestServer.keeping("BB0001") {
        val user = signIn()
        user.currency = 500.0
        val center = taskCenter()
        // the row opens the task's box
        tapTask(center.get(), 2, "去完成")
        TestServer.runUntil { shadowOf(center.get()).peekNextStartedActivity() != null }
        val page = TestServer.next(center.get(), BlindBoxDetailActivity::class.java)
        TestServer.runUntil { page.findViewById<TextView>(R.id.tv_blind_box_name).text.toString() == "星河一番赏" }
        // 抽10发, paid in peaches
        TestServer.orderDialog(page, R.id.ll_five_draw).findViewById<View>(R.id.btn_submit_order).performClick()
        TestServer.runUntil { shadowOf(page).peekNextStartedActivity() != null }
        TestServer.next(page, BlindBoxResultActivity::class.java)
        assertEquals(500.0 - 299, user.currency, 0.001)
        assertEquals(listOf("SA0004" to 0), state.points.claims.filter { it.userId == user.id }.map { it.activityId to it.status })

        // back in the task center: its 50 points to claim, once
        center.pause().resume()
        tapTask(center.get(), 2, "点击领取")
        TestServer.runUntil { user.scores == 50.0 }
        TestServer.runUntil { TestServer.texts(task(center.get(), 2)).contains("已领取") }
        assertTrue(!task(center.get(), 2).findViewById<View>(R.id.tv_action_button).isEnabled)
        assertEquals(listOf("10连抽领积分"), notes(user))
    }
}
