/*
 * Shows the current user's message notifications in a pull-to-refresh list, opens a target screen
 * for each message type and keeps read state in step with the server. loadMessageData posts
 * UserMsgListApi, converts each returned message into a MessageNotificationBean and replaces the
 * adapter's whole list, switching to the empty view on any failure. A tap routes by type and then
 * calls markMessageAsRead for that row, and the title bar's right button calls markAllAsRead. Both
 * read paths post ModifyIsReadApi and change local rows only after the server reports success. The
 * adapter's list is the shared state that every path reads or replaces.
 */
package com.quavobex.taole.ui.activity.user

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.bar.OnTitleBarListener
import com.hjq.base.BaseAdapter
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.user.ModifyIsReadApi
import com.quavobex.taole.http.api.user.UserMsgListApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.http.model.MessageNotificationBean
import com.quavobex.taole.ui.activity.blindbox.BindBoxMsgPrizeAnnouncementActivity
import com.quavobex.taole.ui.adapter.MessageNotificationAdapter
import com.quavobex.taole.ui.dialog.RankingListMsgDialog

/**
 * 消息通知页面
 */
class MessageNotificationActivity : AppActivity(), OnRefreshListener {
    
    companion object {
        /**
         * No extras are passed, because the screen loads everything itself from the current user
         * id.
         */
        fun start(context: Context) {
            val intent = Intent(context, MessageNotificationActivity::class.java)
            context.startActivity(intent)
        }
    }
    
    /**
     * Each view is looked up once, on first access, and is null if the layout lacks that id, so
     * every use goes through a safe call.
     */
    private val refreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.rl_message_refresh) }
    private val recyclerView: RecyclerView? by lazy { findViewById(R.id.rv_message_notification) }
    private val noDataLayout: View? by lazy { findViewById(R.id.points_detail_no_data) }
    /**
     * Assigned only inside initRecyclerView's let block, while the request callbacks and click
     * handlers all read it, so they rely on that block having run with a non-null list view.
     */
    private lateinit var messageAdapter: MessageNotificationAdapter
    
    override fun getLayoutId(): Int {
        return R.layout.message_notification_activity
    }
    
    override fun initView() {
        // 设置标题栏点击事件
        titleBar?.setOnTitleBarListener(object : OnTitleBarListener {
            override fun onLeftClick(view: View) {
                finish()
            }
            
            // The right title button batch-marks every unread message that has a numeric id.
            override fun onRightClick(view: View) {
                // 一键已读功能
                markAllAsRead()
            }
            
            override fun onTitleClick(view: View) {
            }
        })
        
        // The adapter is built before the refresh listener is attached, because a refresh triggers
        // loadMessageData, whose callbacks write to messageAdapter.
        initRecyclerView()
        refreshLayout?.setOnRefreshListener(this)
    }
    
    override fun initData() {
        loadMessageData()
    }
    
    private fun initRecyclerView() {
        recyclerView?.let { listView ->
            listView.layoutManager = LinearLayoutManager(this)
            messageAdapter = MessageNotificationAdapter(this@MessageNotificationActivity)
            
            // 设置适配器点击事件
            messageAdapter.setOnItemClickListener(object : BaseAdapter.OnItemClickListener {
                override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
                    // position is the adapter index, and it is passed on so that a later read
                    // update replaces the same row through setItem.
                    val messageBean = messageAdapter.getItem(position)
                    onMessageItemClick(messageBean, position)
                }
            })
            
            listView.adapter = messageAdapter
        }
    }
    
    /**
     * Fetches the full list in one request with no paging. Both the initial load and every
     * pull-to-refresh call this, and every branch replaces the adapter data rather than appending
     * to it.
     */
    private fun loadMessageData() {
        val currentUserId = Constants.getCurrentUserId()
        
        // The blocking dialog and the refresh header are both closed at the start of each
        // callback, so every request that is started ends both indicators.
        showDialog()
        EasyHttp.post(this)
            .api(UserMsgListApi().apply {
                this.userId = currentUserId
            })
            .request(object : OnHttpListener<HttpData<UserMsgListApi.Bean>> {
                override fun onSucceed(result: HttpData<UserMsgListApi.Bean>?) {
                    hideDialog()
                    refreshLayout?.finishRefresh()
                    
                    if (result != null) {
                        if (result.isRequestSucceed) {
                            // A successful response with null data becomes an empty list, which
                            // then shows the empty view.
                            val messageList = result.data ?: emptyList()
                            Log.d("MessageNotificationActivity", "加载消息数据成功，共${messageList.size}条消息")
                            
                            // 转换为MessageNotificationBean类型
                            val adapterData = messageList.map { apiMessage ->
                                MessageNotificationBean.fromApiMessage(apiMessage)
                            }.toMutableList()
                            
                            // 更新适配器数据
                            messageAdapter.setData(adapterData)
                            
                            // 检查是否有数据，更新空状态显示
                            updateNoDataLayoutVisibility(adapterData.isEmpty())
                            
                            // 统计未读消息
                            val unreadCount = adapterData.count { !it.isRead }
                            // The unread count is only logged and drives no UI.
                            if (unreadCount > 0) {
                                Log.d("MessageNotificationActivity", "共有${unreadCount}条未读消息")
                            }
                        } else {
                            // A rejected response also wipes any rows shown before, rather than
                            // keeping stale ones.
                            Log.e("MessageNotificationActivity", "加载消息数据失败: ${result.message}")
                            toast(result.message ?: "加载消息失败")
                            
                            // 显示空状态
                            messageAdapter.setData(mutableListOf())
                            updateNoDataLayoutVisibility(true)
                        }
                    } else {
                        Log.e("MessageNotificationActivity", "加载消息数据返回空数据")
                        toast("加载消息失败")
                        
                        // 显示空状态
                        messageAdapter.setData(mutableListOf())
                        updateNoDataLayoutVisibility(true)
                    }
                }
                
                // Network errors take the same empty-state path as a rejected response, so a
                // failed pull-to-refresh clears the list.
                override fun onFail(e: Exception?) {
                    hideDialog()
                    refreshLayout?.finishRefresh()
                    Log.e("MessageNotificationActivity", "网络请求失败: ${e?.message}")
                    toast("网络请求失败：${e?.message}")
                    
                    // 显示空状态
                    messageAdapter.setData(mutableListOf())
                    updateNoDataLayoutVisibility(true)
                }
            })
    }
    
    /**
     * 消息项点击事件
     */
    private fun onMessageItemClick(messageBean: MessageNotificationBean, position: Int) {
        // Navigation is chosen by the type string first, and markMessageAsRead then runs for every
        // type, including unknown ones that fall to else, without waiting on the opened screen.
        Log.d("MessageNotificationActivity", "点击消息: ${messageBean.title}, 类型: ${messageBean.type}")
        
        // 根据消息类型跳转到不同页面
        when (messageBean.type) {
            "logistics" -> {
                // 物流消息 - 跳转到订单详情页
                OrderDetailActivity.start(this, messageBean.orderId)
            }
            "coupon_new" -> {
                // 优惠券消息 - 跳转到优惠券页面
                CouponCenterActivity.start(this)
            }
            "draw_reward_win" -> {
                // 奖励中奖消息 - 跳转到开奖公示页面
                BindBoxMsgPrizeAnnouncementActivity.startWithMsgId(this, messageBean.id)
            }
            "rankinglist" -> {
                // rankinglist message - 显示排行榜消息弹窗
                RankingListMsgDialog.Builder(this)
                    .setRankingListMsgInfo(messageBean.template)
                    .show()
            }
            else -> {
                // 其他类型消息 - 暂时不跳转，只标记为已读
                Log.d("MessageNotificationActivity", "其他类型消息，type: ${messageBean.type}")
            }
        }
        
        // 标记为已读
        markMessageAsRead(messageBean, position)
    }
    
    /**
     * 标记消息为已读
     */
    private fun markMessageAsRead(messageBean: MessageNotificationBean, position: Int) {
        // Already-read rows send no request, so tapping them only navigates or shows the dialog.
        if (messageBean.isRead) return // 如果已经是已读状态，直接返回
        
        Log.d("MessageNotificationActivity", "开始标记消息为已读: ${messageBean.title}")
        
        // The dialog is shown before the id check, which is why the parse-failure branch must hide
        // it again. For example, an id of "12" becomes 12, while "abc" stops here with a toast and
        // no request.
        showDialog()
        val messageId = messageBean.id.toIntOrNull()
        if (messageId == null) {
            Log.e("MessageNotificationActivity", "消息ID格式错误: ${messageBean.id}")
            hideDialog()
            toast("消息ID格式错误")
            return
        }
        EasyHttp.post(this)
            .api(ModifyIsReadApi().apply {
                this.messageIds = listOf(messageId)
                this.isRead = true
            })
            .request(object : OnHttpListener<HttpData<ModifyIsReadApi.Bean>> {
                override fun onSucceed(result: HttpData<ModifyIsReadApi.Bean>?) {
                    hideDialog()
                    // A null result, a rejected response or onFail all leave the row unread
                    // locally, so the next tap sends the request again.
                    if (result?.isRequestSucceed == true) {
                        // 更新本地数据
                        val updatedMessage = messageBean.copy(isRead = true)
                        // copy keeps every other field of the bean, and setItem swaps only the row
                        // at the position captured when it was clicked.
                        messageAdapter.setItem(position, updatedMessage)
                    }
                }
                
                override fun onFail(e: Exception?) {
                    hideDialog()
                }
            })
    }
    
    /**
     * 一键已读所有消息
     */
    private fun markAllAsRead() {
        // This snapshot of the current list is reused on success, so every message in it whose id
        // was sent is set read, not only the unread subset.
        val allMessages = messageAdapter.data
        val unreadMessages = allMessages.filter { !it.isRead }
        
        // When nothing is unread, no dialog is shown and no request is sent.
        if (unreadMessages.isEmpty()) {
            return
        }
        
        Log.d("MessageNotificationActivity", "开始一键已读所有消息，共${unreadMessages.size}条未读消息")
        
        showDialog()
        
        // 收集所有未读消息的ID
        val messageIds = ArrayList<Int>()
        // Example: rows with ids "3" unread, "x" unread and "5" read give two unread rows. Only 3
        // is collected, and "x" is just logged.
        for (message in unreadMessages) {
            val messageId = message.id.toIntOrNull()
            if (messageId != null) {
                messageIds.add(messageId)
            } else {
                Log.e("MessageNotificationActivity", "消息ID格式错误: ${message.id}")
            }
        }
        
        // If every unread id failed to parse, the dialog opened above is closed and no request is
        // sent.
        if (messageIds.isEmpty()) {
            hideDialog()
            return
        }
        
        // 调用接口
        EasyHttp.post(this)
            .api(ModifyIsReadApi().apply {
                this.messageIds = messageIds
                this.isRead = true
            })
            .request(object : OnHttpListener<HttpData<ModifyIsReadApi.Bean>> {
                // Unlike the list load, failures here only show a toast and leave the adapter data
                // unchanged.
                override fun onSucceed(result: HttpData<ModifyIsReadApi.Bean>?) {
                    hideDialog()
                    if (result != null) {
                        if (result.isRequestSucceed) {
                            // 更新本地数据，将ID有效的消息标记为已读
                            val updatedMessages = allMessages.map { message ->
                                if (message.id.toIntOrNull() != null) message.copy(isRead = true) else message
                            }
                            
                            // Continuing the example, "3" and "5" come out read and "x" stays
                            // unread. The whole mapped snapshot replaces the list in one setData
                            // call rather than through per-row updates.
                            messageAdapter.setData(updatedMessages.toMutableList())
                            
                            Log.d("MessageNotificationActivity", "一键已读所有消息成功")
                            toast("所有消息已标记为已读")
                        } else {
                            Log.e("MessageNotificationActivity", "一键已读失败: ${result.message}")
                            toast(result.message ?: "一键已读失败")
                        }
                    } else {
                        Log.e("MessageNotificationActivity", "一键已读返回空数据")
                        toast("一键已读失败")
                    }
                }
                
                override fun onFail(e: Exception?) {
                    hideDialog()
                    Log.e("MessageNotificationActivity", "一键已读网络请求失败: ${e?.message}")
                    toast("网络请求失败：${e?.message}")
                }
            })
    }
    
    /**
     * 更新空数据状态显示
     */
    private fun updateNoDataLayoutVisibility(isEmpty: Boolean) {
        // After each call, exactly one of the empty view and the list is visible.
        if (isEmpty) {
            noDataLayout?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
            Log.d("MessageNotificationActivity", "显示无数据页面")
        } else {
            noDataLayout?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
            Log.d("MessageNotificationActivity", "隐藏无数据页面，显示消息列表")
        }
    }
    
    // ==================== 下拉刷新回调 ====================
    
    override fun onRefresh(layout: RefreshLayout) {
        // Pull-to-refresh reuses the same loader, whose callbacks call finishRefresh to end the
        // header animation.
        Log.d("MessageNotificationActivity", "下拉刷新消息列表")
        loadMessageData()
    }
    
    // ==================== 点击事件 ====================
    
    @SingleClick
    override fun onClick(view: View) {
        // 页面点击事件
    }
}
