/*
 * Builds a dialog anchored to the bottom of the screen that shows the current user's score records
 * as a paged list under two tabs. Picking a tab, pulling to refresh or scrolling to the end each
 * sets currentType, currentPage and hasMoreData, then calls loadScoreRecords, which posts a
 * UserScoresApi request. Each reply is compared with the tab and page captured when the request
 * was sent, and it is dropped if either has changed. Otherwise updateScoreRecords fills the list,
 * or showEmptyData shows the empty layout, and finishRefreshOrLoadMore stops the refresh or
 * load-more animation. All paging state lives in the Builder's own fields.
 */
package com.quavobex.taole.ui.dialog.home

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.quavobex.taole.R
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.user.UserScoresApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.CategoryItem
import com.quavobex.taole.ui.adapter.home.PointsMalRedemptionHistoryAdapter
import com.quavobex.taole.ui.adapter.home.PointsMalRedemptionHistoryListAdapter

class PointsMalRedemptionHistoryDialog {

    class Builder(context: Context) :
        BaseDialog.Builder<Builder>(context) {
        private val pointsMalRedemptionHistoryAdapter: PointsMalRedemptionHistoryAdapter by lazy {
            PointsMalRedemptionHistoryAdapter(
                context
            )
        }
        /**
         * These views are looked up on first access, so they resolve only because init calls
         * setContentView before initRecyclerView touches any of them.
         */
        private val rvProductType: RecyclerView? by lazy { findViewById(R.id.rv_product_type) }
        private val ivClose: ImageView? by lazy { findViewById(R.id.iv_close) }
        private val pointsMalRedemptionHistoryListAdapter: PointsMalRedemptionHistoryListAdapter by lazy { PointsMalRedemptionHistoryListAdapter(getContext()) }
        private val rcvInvitationRecordList: RecyclerView? by lazy { findViewById(R.id.rv_points_mall_redemption_history_history) }
        private val refreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.rl_win_record_refresh) }
        private val noDataLayout: View? by lazy { findViewById(R.id.points_detail_no_data) }

        /**
         * Holds the tapped tab's adapter position, so tab index 0 maps to type 0 and index 1 to
         * type 1, following the order of the addItem calls.
         */
        private var currentType = 0 // 0: 积分兑换, 1: 物换积分
        private var currentPage = 1
        /**
         * Copied from pagination.pages of the last successful reply, or 0 when the reply has no
         * pagination.
         */
        private var totalPages = 0
        private val pageSize = 30
        /**
         * Gates onLoadMoreData: while false, no further page request is sent.
         */
        private var hasMoreData = true // 是否有更多数据

        init {
            setContentView(R.layout.points_mall_redemption_history_dialog)
            setAnimStyle(AnimAction.ANIM_BOTTOM)
            setGravity(Gravity.BOTTOM)
            setCancelable(true)
            val displayMetrics = context.resources.displayMetrics
            setWidth(displayMetrics.widthPixels)
            // The height is 80% of the screen, truncated; for example, a 2340 px screen gives 1872
            // px.
            setHeight((displayMetrics.heightPixels * 0.8).toInt())
            // This runs inside init, so the first page request is sent as soon as the builder is
            // created.
            initRecyclerView()
            ivClose?.setOnClickListener { dismiss() }
        }

        private fun initRecyclerView() {
            // Marks only the tapped item as selected, resets paging to page 1 and reloads. The
            // replies to any older requests still in flight are later discarded by the type and
            // page check in loadScoreRecords.
            pointsMalRedemptionHistoryAdapter.setOnCategoryClickListener { position ->
                val data = pointsMalRedemptionHistoryAdapter.data
                    ?: return@setOnCategoryClickListener
                data.forEachIndexed { index, item ->
                    item.isSelected = index == position
                }
                pointsMalRedemptionHistoryAdapter.notifyDataSetChanged()
                currentType = position
                currentPage = 1
                hasMoreData = true
                refreshLayout?.resetNoMoreData()
                loadScoreRecords()
            }
            rvProductType?.layoutManager = LinearLayoutManager(
                rvProductType?.context,
                LinearLayoutManager.HORIZONTAL,
                false
            )
            rvProductType?.adapter = pointsMalRedemptionHistoryAdapter
            // Insertion order sets tab positions, and those positions become currentType values.
            pointsMalRedemptionHistoryAdapter.addItem(CategoryItem("积分换物", true))
            pointsMalRedemptionHistoryAdapter.addItem(CategoryItem("物换积分", false))
            rcvInvitationRecordList?.layoutManager =
                LinearLayoutManager(rcvInvitationRecordList?.context)
            rcvInvitationRecordList?.adapter = pointsMalRedemptionHistoryListAdapter

            setupRefreshLayout()
            // Initial load: type 0, page 1.
            loadScoreRecords()

        }

        private fun setupRefreshLayout() {
            refreshLayout?.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
                override fun onRefresh(refreshLayout: RefreshLayout) {
                    Log.d("PointsMalRedemption", "下拉刷新")
                    onRefreshData()
                }

                override fun onLoadMore(refreshLayout: RefreshLayout) {
                    Log.d("PointsMalRedemption", "上拉加载更多")
                    onLoadMoreData()
                }
            })
        }

        private fun onRefreshData() {
            currentPage = 1
            hasMoreData = true
            refreshLayout?.resetNoMoreData()
            loadScoreRecords()
        }

        /**
         * The page number is advanced before the request is sent. Both failure paths decrement it
         * again, so the next load-more retries the same page.
         */
        private fun onLoadMoreData() {
            if (!hasMoreData) {
                refreshLayout?.finishLoadMoreWithNoMoreData()
                return
            }
            currentPage++
            loadScoreRecords()
        }

        private fun loadScoreRecords() {
            Log.d(
                "PointsMalRedemption",
                "加载积分记录: 类型=$currentType, 页码=$currentPage"
            )
            // Any type other than 0 or 1 falls back to the type-0 reason.
            val reason = when (currentType) {
                0 -> "积分兑换"
                1 -> "物换积分"
                else -> "积分兑换"
            }
            Log.d(
                "PointsMalRedemption",
                "请求参数: reason=$reason, page=$currentPage, per_page=$pageSize"
            )
            // Captured when the request is sent. For example, if page 3 is requested and the user
            // then switches tab, currentPage becomes 1; when the page-3 reply arrives, 3 != 1, so
            // it is ignored and only the load-more animation is stopped.
            val requestType = currentType
            val requestPage = currentPage
            // The dialog's context must be a LifecycleOwner, otherwise this cast throws
            // ClassCastException.
            EasyHttp.post(getContext() as LifecycleOwner)
                .api(
                    UserScoresApi()
                        .setUserAccountId(Constants.currentUserId)
                        .setReason(reason)
                        .setPage(currentPage)
                        .setPerPage(pageSize)
                )
                .request(object : OnHttpListener<HttpData<UserScoresApi.Bean>> {
                    override fun onSucceed(result: HttpData<UserScoresApi.Bean>?) {
                        Log.d("PointsMalRedemption", "请求成功: $result")
                        if (requestType != currentType || requestPage != currentPage) {
                            refreshLayout?.finishLoadMore()
                            return
                        }
                        if (result != null) {
                            if (result.isRequestSucceed()) {
                                updateScoreRecords(result.data)
                            } else {
                                Log.d(
                                    "PointsMalRedemption",
                                    "请求失败: ${result.message}"
                                )
                                // Page 1 ends the refresh and shows the empty state. A later page
                                // ends load-more using the hasMoreData value from the previous
                                // reply, then steps currentPage back.
                                finishRefreshOrLoadMore(currentPage == 1)
                                // 请求失败时，如果是第一页，显示空数据状态
                                if (currentPage == 1) {
                                    showEmptyData()
                                } else {
                                    currentPage--
                                }
                            }
                        }
                    }

                    override fun onFail(e: java.lang.Exception?) {
                        Log.d("PointsMalRedemption", "网络请求失败: ${e?.message}")
                        // This is the same stale-reply guard as in onSucceed.
                        if (requestType != currentType || requestPage != currentPage) {
                            refreshLayout?.finishLoadMore()
                            return
                        }
                        // This uses the same rule as a non-success reply: empty state on page 1,
                        // otherwise a page rollback.
                        finishRefreshOrLoadMore(currentPage == 1)
                        if (currentPage == 1) {
                            // 网络请求失败时，如果是第一页，显示空数据状态
                            showEmptyData()
                        } else {
                            currentPage--
                        }
                    }
                })
        }

        private fun updateScoreRecords(scoresData: UserScoresApi.Bean?) {
            val scoreNote = scoresData?.scoreNote
            val pagination = scoresData?.pagination
            Log.d(
                "PointsMalRedemption",
                "更新积分记录: 数据大小=${scoreNote?.size ?: 0}"
            )
            val responsePage = pagination?.page
            val totalPages = pagination?.pages
            val totalRecords = pagination?.total
            Log.d(
                "PointsMalRedemption",
                "分页信息: 当前页=$responsePage, 总页数=$totalPages, 总记录数=$totalRecords"
            )
            
            // 更新分页信息
            this.totalPages = pagination?.pages ?: 0
            // For example, page 2 of 3 gives true, while page 3 of 3 gives false. A missing
            // pagination makes totalPages 0, so the value is always false.
            this.hasMoreData = this.currentPage < this.totalPages
            
            // An empty or null page 1 clears the list. A later empty page marks the footer as
            // having no more data, so that page counts as the end even if pages said otherwise.
            if (scoreNote == null || scoreNote.isEmpty()) {
                // 数据为空
                if (currentPage == 1) {
                    // 第一页且数据为空，显示空数据状态
                    showEmptyData()
                } else {
                    // 不是第一页且数据为空，说明已经加载完所有数据
                    refreshLayout?.finishLoadMoreWithNoMoreData()
                }
                // finishRefreshOrLoadMore runs after the empty handling, so for later pages it
                // finishes load-more again using the hasMoreData value just computed.
                finishRefreshOrLoadMore(currentPage == 1)
                return
            }
            
            // 有数据，显示列表
            noDataLayout?.visibility = View.GONE
            rcvInvitationRecordList?.visibility = View.VISIBLE
            
            // 如果是第一页，清空之前的积分记录
            if (currentPage == 1) {
                // Page 1 replaces the list, while later pages append to it, so a refresh or tab
                // switch starts the list from scratch.
                pointsMalRedemptionHistoryListAdapter.clearData()
            }
            
            // 添加数据到列表
            for (record in scoreNote) {
                val id = record.id
                val reason = record.reason
                val operateScore = record.operateScore
                val operateTime = record.operateTime
                val remark = record.remark
                Log.d(
                    "PointsMalRedemption",
                    "积分记录: ID=$id, 原因=$reason, 积分=$operateScore, 时间=$operateTime, 备注=$remark"
                )
                pointsMalRedemptionHistoryListAdapter.addItem(record)
            }
            // The list is refreshed once after all records are added, rather than once per record.
            pointsMalRedemptionHistoryListAdapter.notifyDataSetChanged()
            // hasMoreData is already updated at this point, so the last page leaves the footer in
            // its no-more-data state.
            finishRefreshOrLoadMore(currentPage == 1)
        }

        /**
         * 显示空数据状态
         */
        private fun showEmptyData() {
            Log.d("PointsMalRedemption", "显示空数据状态")
            // The list is emptied and then the empty layout replaces the RecyclerView;
            // updateScoreRecords swaps them back when a page has records.
            pointsMalRedemptionHistoryListAdapter.clearData()
            pointsMalRedemptionHistoryListAdapter.notifyDataSetChanged()
            noDataLayout?.visibility = View.VISIBLE
            rcvInvitationRecordList?.visibility = View.GONE
        }

        private fun finishRefreshOrLoadMore(isRefresh: Boolean) {
            // isRefresh is true whenever the page is 1, which includes the initial load and tab
            // switches, not only pull-to-refresh gestures.
            if (isRefresh) {
                refreshLayout?.finishRefresh()
            } else {
                // Load-more completion reads hasMoreData, so callers must update it before calling
                // this method.
                if (hasMoreData) {
                    refreshLayout?.finishLoadMore()
                } else {
                    refreshLayout?.finishLoadMoreWithNoMoreData()
                }
            }
        }
    }

}
