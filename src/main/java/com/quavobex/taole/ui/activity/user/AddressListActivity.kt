/*
 * Shows the current user's shipping addresses in one of two modes, chosen by a boolean intent
 * extra: management mode, where a tap edits an address and row buttons delete it or make it the
 * default, and selection mode, where a tap returns the address to the caller and closes the
 * screen. loadAddressData fetches the list from the server, drops entries that fail isValid,
 * converts the rest to AddressBean and swaps them into the shared addressList and the adapter.
 * Deleting, setting the default, coming back from the add or edit screen with success, and
 * pull-to-refresh all reload from the server rather than changing the list locally.
 * loadAddressData relies on addressAdapter, which setupRecyclerView creates inside initView.
 */
package com.quavobex.taole.ui.activity.user

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.bar.TitleBar
import com.hjq.base.BaseAdapter
import com.hjq.base.BaseDialog
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.view.ShapeButton
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.bean.AddressBean
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.user.GetAddressListApi
import com.quavobex.taole.http.api.user.ModifyAddressApi
import com.quavobex.taole.http.api.user.SetDefaultAddressApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.AddressListAdapter
import com.quavobex.taole.ui.dialog.CommonConfirmDialog

/**
 * 收货地址列表页面
 */
class AddressListActivity : AppActivity(), OnRefreshListener {

    /**
     * Each view is looked up on first access and is nullable, so every use goes through ?. and
     * does nothing when the view is absent from the layout.
     */
    private val titleBarView: TitleBar? by lazy { findViewById(R.id.tb_address_list_title) }
    private val refreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.rl_address_refresh) }
    private val recyclerView: RecyclerView? by lazy { findViewById(R.id.rv_address_list) }
    private val addButton: ShapeButton? by lazy { findViewById(R.id.btn_add_address) }
    private val addressListNoData: LinearLayout? by lazy { findViewById(R.id.rl_address_list_no_data) }

    /**
     * Assigned only in setupRecyclerView; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var addressAdapter: AddressListAdapter

    /**
     * The same list instance is passed to the adapter on every load; its contents are cleared and
     * refilled, and the reference is never replaced.
     */
    private val addressList: MutableList<AddressBean> = mutableListOf()

    // 选择模式标识
    private var isSelectMode: Boolean = false

    companion object {
        /**
         * The two request codes only tell onActivityResult which log line to write, because both
         * lead to the same reload.
         */
        private const val REQUEST_CODE_ADD_ADDRESS = 1001
        private const val REQUEST_CODE_EDIT_ADDRESS = 1002
        private const val INTENT_KEY_SELECT_MODE = "selectMode"
        /**
         * Key under which the chosen AddressBean goes back to the caller in selection mode; the
         * caller must read the result with this same string.
         */
        private const val INTENT_KEY_SELECTED_ADDRESS = "selectedAddress"

        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, AddressListActivity::class.java)
            // Management mode is set explicitly, so initView reads false here.
            intent.putExtra(INTENT_KEY_SELECT_MODE, false)
            context.startActivity(intent)
        }

        @JvmStatic
        fun startForResult(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, AddressListActivity::class.java)
            // Selection mode; the requestCode belongs to the caller and comes back in that
            // activity's onActivityResult.
            intent.putExtra(INTENT_KEY_SELECT_MODE, true)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_address_list
    }

    /**
     * The mode is read before setupRecyclerView, because the adapter is built with isSelectMode;
     * reversing the order would build it with the default false.
     */
    override fun initView() {
        // 获取选择模式参数
        isSelectMode = getBoolean(INTENT_KEY_SELECT_MODE, false)
        
        // 设置标题
        titleBarView?.leftTitle = if (isSelectMode) "选择收货地址" else "收货地址"

        // 初始化RecyclerView
        setupRecyclerView()

        // 设置下拉刷新
        refreshLayout?.setOnRefreshListener(this)

        // 设置点击事件
        setOnClickListener(addButton)
    }

    override fun initData() {
        // 加载地址列表
        loadAddressData()
    }

    /**
     * 设置RecyclerView
     */
    private fun setupRecyclerView() {
        // 针对是否为选择模式，传入不同的参数
        addressAdapter = AddressListAdapter(this, isSelectMode)

        // 设置点击事件 - 在选择模式下返回结果，在管理模式下编辑地址
        addressAdapter.setOnItemClickListener(object : BaseAdapter.OnItemClickListener {
            // The position is looked up in the adapter's own data, which is the addressList filled
            // by the last successful load.
            override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
                val address = addressAdapter.getItem(position)
                if (isSelectMode) {
                    // 选择模式：返回选中的地址
                    Log.d("AddressListActivity", "选择地址模式，返回地址：${address.getName()}, ID: ${address.id}")
                    val resultIntent = Intent()
                    // This putExtra overload compiles only because AddressBean is Serializable or
                    // Parcelable.
                    resultIntent.putExtra(INTENT_KEY_SELECTED_ADDRESS, address)
                    Log.d("AddressListActivity", "设置Intent数据，key: $INTENT_KEY_SELECTED_ADDRESS")
                    // The result is set before finish so that the caller receives RESULT_OK
                    // together with the address.
                    setResult(RESULT_OK, resultIntent)
                    finish()
                } else {
                    // 管理模式：编辑地址
                    editAddress(address)
                }
            }
        })

        // 设置编辑按钮点击事件
        addressAdapter.setOnEditClickListener {
            // Row buttons route to the same handlers in either mode; the adapter receives
            // isSelectMode and decides which controls to show.
            editAddress(it)
        }

        // 设置删除按钮点击事件
        addressAdapter.setOnDeleteClickListener {
            deleteAddress(it)
        }

        // 设置默认地址切换事件
        addressAdapter.setOnDefaultToggleListener {
            setDefaultAddress(it)
        }

        recyclerView?.apply {
            layoutManager = LinearLayoutManager(this@AddressListActivity)
            adapter = addressAdapter
        }
    }

    /**
     * 加载地址数据（从Api接口获取）
     */
    private fun loadAddressData() {
        // Each callback below hides this dialog, whether the load succeeds or fails.
        showDialog()

        EasyHttp.post(this)
            .api(GetAddressListApi().setUserAccount(Constants.getCurrentUserId()))
            .request(object : OnHttpListener<HttpData<GetAddressListApi.Bean>> {

                override fun onSucceed(data: HttpData<GetAddressListApi.Bean>?) {
                    hideDialog()
                    // Stops the pull indicator in both branches; this is harmless when the load
                    // was not started by a pull.
                    refreshLayout?.finishRefresh()

                    // A null payload is handled like an empty list: the list is cleared and the
                    // empty view is shown.
                    if (data?.data != null) {
                        // 将API数据转换为AddressBean
                        val addressBeans = data.data!!
                            .filter { it.isValid() }
                            .map { convertToAddressBean(it) }

                        // For example, if 5 addresses arrive and 2 fail isValid, the list now
                        // holds 3 and the RecyclerView is shown; with 0 the empty view is shown
                        // instead.
                        addressList.clear()
                        addressList.addAll(addressBeans)
                        addressAdapter.setData(addressList)
                        
                        // 根据数据状态显示/隐藏列表
                        if (addressList.size > 0) {
                            // The list and the empty view are always set as an opposite pair, so
                            // only one of them is visible at a time.
                            recyclerView?.visibility = View.VISIBLE
                            addressListNoData?.visibility = View.GONE
                        } else {
                            recyclerView?.visibility = View.GONE
                            addressListNoData?.visibility = View.VISIBLE
                        }

                        Log.d("AddressListActivity", "加载了${addressList.size}条地址数据")
                    } else {
                        Log.d("AddressListActivity", "地址数据为空")
                        addressList.clear()
                        addressAdapter.setData(addressList) // 更新adapter
                        recyclerView?.visibility = View.GONE
                        addressListNoData?.visibility = View.VISIBLE
                    }
                }

                // The list is cleared so that addresses from an earlier load are not left showing
                // after a failed reload.
                override fun onFail(e: Exception) {
                    hideDialog()
                    refreshLayout?.finishRefresh()
                    Log.e("AddressListActivity", "加载地址数据失败", e)
                    toast("加载地址数据失败，请重试")

                    // 清空列表
                    addressList.clear()
                    addressAdapter.setData(addressList)
                }
            })
    }

    /**
     * 将API返回的地址信息转换为AddressBean
     */
    private fun convertToAddressBean(apiAddress: GetAddressListApi.AddressInfo): AddressBean {
        // Null fields become empty strings or false, so AddressBean never holds null here;
        // operateTime fills both createTime and updateTime.
        return AddressBean(
            id = apiAddress.id ?: "",
            name = apiAddress.recipient ?: "",
            phone = apiAddress.recipientTel ?: "",
            province = apiAddress.province ?: "",
            city = apiAddress.city ?: "",
            district = apiAddress.area ?: "",
            detailAddress = apiAddress.detailAddress ?: "",
            isDefault = apiAddress.isDefault ?: false,
            createTime = apiAddress.operateTime ?: "",
            updateTime = apiAddress.operateTime ?: ""
        )
    }

    /**
     * 编辑地址
     */
    private fun editAddress(address: AddressBean) {
        // 传递地址数据和编辑标识
        val intent = Intent(this, AddAddressActivity::class.java)
        // The address and the edit flag travel as extras; a successful return comes back under
        // REQUEST_CODE_EDIT_ADDRESS and triggers a reload.
        intent.putExtra("extra_address", address)
        intent.putExtra("extra_is_edit", true)
        startActivityForResult(intent, REQUEST_CODE_EDIT_ADDRESS)
        Log.d("AddressListActivity", "编辑地址：${address.id}")
    }

    /**
     * 删除地址
     */
    private fun deleteAddress(address: AddressBean) {
        // 显示确认删除对话框
        showDeleteAddressDialog(address)
    }

    /**
     * 显示删除地址确认对话框
     */
    private fun showDeleteAddressDialog(address: AddressBean) {
        // Only onConfirm leads to a network call; dismissing or cancelling the dialog leaves the
        // list unchanged.
        CommonConfirmDialog.Builder(this)
            .setDeleteAdsStyle()
            .setListener(object : CommonConfirmDialog.OnListener {
                override fun onConfirm(dialog: BaseDialog?) {
                    performDeleteAddress(address)
                }

                override fun onCancel(dialog: BaseDialog?) {
                    // 用户取消删除，不执行任何操作
                }
            })
            .show()
    }

    /**
     * 执行删除地址操作
     */
    private fun performDeleteAddress(address: AddressBean) {
        // The dialog shown here is hidden in both callbacks before anything else runs.
        showDialog()

        // 删除地址使用modifyAddressApi，state=0表示删除
        EasyHttp.post(this)
            .api(
                ModifyAddressApi()
                    .setAddressUserAccount(Constants.getCurrentUserId())
                    .setAddressesId(address.id)
                    .setState(0)
            )
            .request(object : OnHttpListener<HttpData<ModifyAddressApi.Bean>> {
                // On success the dialog is hidden and loadAddressData shows its own, so the
                // removed address disappears only after the server list is fetched again.
                override fun onSucceed(data: HttpData<ModifyAddressApi.Bean>?) {
                    hideDialog()
                    // 删除操作成功，重新加载列表
                    Log.d("AddressListActivity", "删除地址成功：${address.id}")
                    loadAddressData()
                }

                // On failure the list is left as it was and the user is told to retry.
                override fun onFail(e: Exception?) {
                    hideDialog()
                    Log.e("AddressListActivity", "删除地址失败", e)
                    toast("删除地址失败，请重试")
                }
            })
    }

    /**
     * 设置默认地址
     */
    private fun setDefaultAddress(address: AddressBean) {
        showDialog()

        // Only the tapped address is sent with true; the default flags of the others come from the
        // server through the reload that follows.
        EasyHttp.post(this)
            .api(
                SetDefaultAddressApi()
                    .setAddressUserAccount(Constants.getCurrentUserId())
                    .setAddressesId(address.id)
                    .setIsDefault(true)
            )
            .request(object : OnHttpListener<HttpData<SetDefaultAddressApi.Bean>> {
                override fun onSucceed(data: HttpData<SetDefaultAddressApi.Bean>?) {
                    hideDialog()
                    Log.d("AddressListActivity", "设置默认地址成功：${address.id}")
                    loadAddressData()
                }

                // On failure the error is only logged; unlike delete, no toast is shown and the
                // list is not reloaded.
                override fun onFail(e: Exception?) {
                    hideDialog()
                    Log.e("AddressListActivity", "设置默认地址失败", e)
                }
            })
    }

    /**
     * 接收添加或编辑地址页面的返回结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled returns are ignored, and request codes other than the two below fall through
        // the when without action.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_ADD_ADDRESS -> {
                    Log.d("AddressListActivity", "添加地址成功，刷新列表")
                    loadAddressData()
                }

                REQUEST_CODE_EDIT_ADDRESS -> {
                    Log.d("AddressListActivity", "编辑地址成功，刷新列表")
                    loadAddressData()
                }
            }
        }
    }

    @SingleClick
    override fun onClick(view: View) {
        // addButton is the only view registered for clicks in initView, so only that branch
        // exists.
        when (view) {
            addButton -> {
                AddAddressActivity.startForResult(this, REQUEST_CODE_ADD_ADDRESS)
                Log.d("AddressListActivity", "点击新增地址按钮")
            }
        }
    }

    /**
     * Pull-to-refresh reuses the normal load, so the loading dialog also appears during a pull.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        Log.d("AddressListActivity", "下拉刷新地址列表")
        loadAddressData()
    }

}
