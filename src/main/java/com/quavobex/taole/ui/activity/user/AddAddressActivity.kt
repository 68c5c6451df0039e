/*
 * Collects a shipping address, either blank or prefilled from an AddressBean passed in the launch
 * intent, and submits it to the server. Name, phone and detail live in the EditTexts, while
 * province, city and district live in three string fields. Those fields are set by the region
 * picker dialog, the edit prefill or the clipboard recognition call. Saving validates the form; in
 * edit mode it first posts a delete of the old address and only after that succeeds posts the new
 * one. A successful save returns the saved bean under "address" with RESULT_OK and finishes.
 */
package com.quavobex.taole.ui.activity.user

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.hjq.bar.OnTitleBarListener
import com.hjq.bar.TitleBar
import com.hjq.base.BaseDialog
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.layout.ShapeLinearLayout
import com.hjq.shape.view.ShapeButton
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.bean.AddressBean
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.system.AddressIdentifyApi
import com.quavobex.taole.http.api.user.AddOrUpdateAddressApi
import com.quavobex.taole.http.api.user.ModifyAddressApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.dialog.ApiAddressDialog

/**
 * 添加/编辑收货地址页面
 */
class AddAddressActivity : AppActivity(), OnTitleBarListener {

    /**
     * Of the three launchers only startForEdit sets the edit extras, so the other two open the
     * screen in add mode. Only startForResult lets the caller receive the result intent built in
     * performSaveAddress.
     */
    companion object {

        /**
         * Keys written by startForEdit and read back in initView through getBoolean and
         * getParcelable.
         */
        private const val EXTRA_IS_EDIT = "extra_is_edit"
        private const val EXTRA_ADDRESS = "extra_address"

        /**
         * 启动添加地址页面
         */
        fun startForAdd(context: Context) {
            val intent = Intent(context, AddAddressActivity::class.java)
            context.startActivity(intent)
        }

        /**
         * 启动编辑地址页面
         */
        fun startForEdit(context: Context, address: AddressBean) {
            val intent = Intent(context, AddAddressActivity::class.java)
            // The bean is read back with getParcelable, so it travels as a Parcelable extra.
            intent.putExtra(EXTRA_ADDRESS, address)
            intent.putExtra(EXTRA_IS_EDIT, true)
            context.startActivity(intent)
        }

        /**
         * 启动添加地址页面（带返回结果）
         */
        fun startForResult(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, AddAddressActivity::class.java)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    // UI组件
    private val titleBarView : TitleBar? by lazy { findViewById(R.id.titleBarView) }
    /**
     * Each view is looked up on first access, after the layout is set. Every use goes through a ?.
     * call, so a missing id turns that step into a no-op.
     */
    private val etName : EditText? by lazy { findViewById(R.id.et_name) }
    private val etPhone : EditText? by lazy { findViewById(R.id.et_phone) }
    private val llRegionSelector : ShapeLinearLayout? by lazy { findViewById(R.id.ll_region_selector) }
    private val tvRegion : TextView? by lazy { findViewById(R.id.tv_region) }
    private val etDetailAddress: EditText? by lazy { findViewById(R.id.et_detail_address) }
    private val ivDefaultSwitch : ImageView? by lazy { findViewById(R.id.iv_default_switch) }
    private val btnSave : ShapeButton? by lazy { findViewById(R.id.btn_save) }
    private val tvParseAds : ShapeTextView? by lazy { findViewById(R.id.tv_parse_ads) }
    private val etParsAds : EditText? by lazy { findViewById(R.id.et_pars_ads) }

    // 数据状态
    private var isEditMode = false
    /**
     * The address being edited. It is set to null once its server delete succeeds, so a retried
     * save skips the delete and goes straight to the add request.
     */
    private var currentAddress: AddressBean? = null
    private var isDefaultAddress = false

    // 已选择的地址信息
    private var selectedProvince = ""
    /**
     * An empty string means "not chosen". Display and saving both require all three to be
     * non-empty.
     */
    private var selectedCity = ""
    private var selectedDistrict = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_add_address
    }

    /**
     * Extras are read before the title is set because the title text depends on isEditMode.
     */
    override fun initView() {
        // 获取传递的参数
        isEditMode = getBoolean(EXTRA_IS_EDIT, false)
        // In add mode the extra is absent and currentAddress stays null.
        currentAddress = getParcelable(EXTRA_ADDRESS)

        // 设置标题栏
        titleBarView?.setLeftTitle(if (isEditMode) "编辑地址" else "添加收货地址")
        titleBarView?.setOnTitleBarListener(this)

        // 设置点击监听
        setOnClickListener(llRegionSelector, btnSave, ivDefaultSwitch, tvParseAds)

        // 初始化默认地址开关显示
        updateDefaultSwitchDisplay()
    }

    /**
     * Prefill needs both the edit flag and a bean. With the flag but no bean, the form stays empty
     * and saving takes the add path.
     */
    override fun initData() {
        // 编辑模式下填充已有数据
        if (isEditMode) {
            currentAddress?.let {
                fillAddressData(it)
            }
        }
    }

    /**
     * 填充地址数据（编辑模式）
     */
    private fun fillAddressData(address: AddressBean) {
        // 填充基本信息
        etName?.setText(address.name)
        etPhone?.setText(address.phone)
        etDetailAddress?.setText(address.detailAddress)

        // 设置默认地址状态
        isDefaultAddress = address.isDefault
        updateDefaultSwitchDisplay()

        // 设置省市区
        selectedProvince = address.province
        selectedCity = address.city
        selectedDistrict = address.district
        updateRegionDisplay()
    }

    /**
     * 显示省市区选择器
     */
    private fun showRegionPicker() {
        val builder = ApiAddressDialog.Builder(this)
            .setTitle(getString(R.string.address_title))

        // 如果已有数据，设置回显
        if (selectedProvince.isNotEmpty()) {
            builder.setProvince(selectedProvince)
        }
        if (selectedCity.isNotEmpty() && selectedProvince.isNotEmpty()) {
            builder.setCity(selectedCity)
        }
        if (selectedDistrict.isNotEmpty() &&  selectedProvince.isNotEmpty() && selectedCity.isNotEmpty()) {
            builder.setArea(selectedDistrict)
        }

        builder.setListener(object : ApiAddressDialog.OnListener {

            // A selection overwrites all three fields together, so no level from an earlier choice
            // is kept.
            override fun onSelected(dialog: BaseDialog?, province : String, city : String, area : String) {
                selectedProvince = province
                selectedCity = city
                selectedDistrict = area
                updateRegionDisplay()
                Log.d("AddAddress", "选择省市区: $province $city $area")
            }

            override fun onCancel(dialog: BaseDialog?) {
                Log.d("AddAddress", "取消选择省市区")
            }

        }).show()
    }

    /**
     * 更新省市区显示
     */
    private fun updateRegionDisplay() {
        // A partial region falls back to the grey placeholder. For example, province and city set
        // with an empty district still shows the prompt text.
        if (selectedProvince.isNotEmpty() && selectedCity.isNotEmpty() && selectedDistrict.isNotEmpty()) {
            tvRegion?.text = "$selectedProvince $selectedCity $selectedDistrict"
            tvRegion?.setTextColor(getColor(R.color.common_text_color))
        } else {
            tvRegion?.text = "请选择省市区"
            tvRegion?.setTextColor(getColor(R.color.grey_light))
        }
    }

    /**
     * 更新默认地址开关显示
     */
    private fun updateDefaultSwitchDisplay() {
        ivDefaultSwitch?.setImageResource(
            if (isDefaultAddress) R.drawable.address_switch_default_check_ic else R.drawable.address_switch_default_uncheck_ic
        )
    }

    /**
     * 保存地址
     */
    private fun saveAddress() {
        // 获取输入数据
        val name = etName?.text.toString().trim()
        val phone = etPhone?.text.toString().trim()
        val detailAddress = etDetailAddress?.text.toString().trim()
        val isDefault = isDefaultAddress

        // 数据验证
        if (TextUtils.isEmpty(name)) {
            toast("请输入收货人姓名")
            etName?.requestFocus()
            return
        }
        if (TextUtils.isEmpty(phone)) {
            toast("请输入手机号")
            etPhone?.requestFocus()
            return
        }
        if (!isValidPhone(phone)) {
            toast("请输入正确的手机号")
            etPhone?.requestFocus()
            return
        }
        if (selectedProvince.isEmpty() || selectedCity.isEmpty() || selectedDistrict.isEmpty()) {
            toast("请选择省市区")
            return
        }
        // Once this check passes, the bean is built. Edit mode copies currentAddress, keeping its
        // id and any other fields. Add mode uses the current time in milliseconds as the id.
        if (TextUtils.isEmpty(detailAddress)) {
            toast("请输入详细地址")
            etDetailAddress?.requestFocus()
            return
        }

        // 构建地址对象
        val addressToSave = if (isEditMode && currentAddress != null) {
            // 编辑模式：更新现有地址
            currentAddress!!.copy(
                name = name,
                phone = phone,
                province = selectedProvince,
                city = selectedCity,
                district = selectedDistrict,
                detailAddress = detailAddress,
                isDefault = isDefault
            )
        } else {
            // 添加模式：创建新地址
            AddressBean(
                id = System.currentTimeMillis().toString(),
                name = name,
                phone = phone,
                province = selectedProvince,
                city = selectedCity,
                district = selectedDistrict,
                detailAddress = detailAddress,
                isDefault = isDefault
            )
        }

        // 保存到服务器
        saveAddressToServer(addressToSave)
    }

    /**
     * 验证手机号格式
     */
    private fun isValidPhone(phone: String): Boolean {
        // matches() tests the whole string: 11 digits, a leading 1, then 3–9. For example,
        // 13812345678 passes, 12812345678 fails on the second digit and 1381234567 fails on
        // length.
        return phone.matches(Regex("^1[3-9]\\d{9}$"))
    }

    /**
     * 保存地址到服务器
     */
    private fun saveAddressToServer(address: AddressBean) {
        Log.d("AddAddress", "保存地址: $address")

        // The progress dialog opened here is hidden on the delete failure, save success and save
        // failure paths. A successful delete leaves it open for the following save request.
        showDialog()

        // 如果是编辑模式，先删除原地址
        if (isEditMode && currentAddress != null) {
            deleteOriginalAddress(address)
        } else {
            // 新增模式，直接保存
            performSaveAddress(address)
        }
    }

    /**
     * 删除原地址
     */
    private fun deleteOriginalAddress(newAddress: AddressBean) {
        // When there is no old address, the save runs directly.
        currentAddress?.let { oldAddress ->
            Log.d("AddAddress", "删除原地址: ${oldAddress.id}")

            EasyHttp.post(this)
                .api(ModifyAddressApi()
                    .setAddressUserAccount(Constants.currentUserId)
                    .setAddressesId(oldAddress.id)
                    .setState(0)) // 0 表示删除
                .request(object : OnHttpListener<HttpData<ModifyAddressApi.Bean>> {

                    // Clearing currentAddress before the save means a failed save will not try to
                    // delete the already removed address again.
                    override fun onSucceed(data: HttpData<ModifyAddressApi.Bean>?) {
                        Log.d("AddAddress", "删除原地址成功：${oldAddress.id}")
                        // 原地址已删除，重试时直接保存新地址
                        currentAddress = null
                        // 删除原地址成功后，再保存新地址
                        performSaveAddress(newAddress)
                    }

                    // The new address is not sent and currentAddress is unchanged, so pressing
                    // save again repeats the delete first.
                    override fun onFail(throwable: Exception?) {
                        hideDialog()
                        Log.e("AddAddress", "删除原地址失败", throwable)
                        toast("删除原地址失败，请重试")
                    }
                })

        } ?: performSaveAddress(newAddress)
    }

    /**
     * 执行保存地址操作
     */
    private fun performSaveAddress(address: AddressBean) {
        Log.d("AddAddress", "执行保存地址: $address")

        // The bean's id is not sent; the id comes from the server response instead.
        EasyHttp.post(this)
            .api(AddOrUpdateAddressApi()
                .setAddressUserAccount(Constants.currentUserId)
                .setRecipient(address.name)
                .setRecipientTel(address.phone)
                .setProvince(address.province)
                .setCity(address.city)
                .setArea(address.district)
                .setDetailAddress(address.detailAddress)
                .setIsDefault(address.isDefault))
            .request(object : OnHttpListener<HttpData<AddOrUpdateAddressApi.Bean>> {

                override fun onSucceed(data: HttpData<AddOrUpdateAddressApi.Bean>?) {
                    hideDialog()

                    // A response without a body counts as failure. The dialog is already hidden
                    // and the screen stays open.
                    if (data?.data != null) {
                        val responseData = data.data!!

                        // 更新地址对象信息（使用服务器返回的数据）
                        val updatedAddress = address.copy(
                            id = responseData.id ?: address.id,
                            createTime = responseData.operateTime ?: address.createTime,
                            updateTime = responseData.operateTime ?: address.updateTime
                        )

                        // isEditMode is still true after the delete cleared currentAddress, so an
                        // edit shows the update message.
                        toast(if (isEditMode) "地址更新成功" else "地址添加成功")
                        Log.d("AddAddress", "保存地址成功：${updatedAddress.id}")

                        // 返回结果给上一个页面
                        val resultIntent = Intent().apply {
                            // "address" is the result key the caller reads the saved bean from.
                            putExtra("address", updatedAddress)
                        }
                        setResult(Activity.RESULT_OK, resultIntent)
                        finish()
                    } else {
                        toast("保存地址失败，数据异常")
                        Log.e("AddAddress", "保存地址失败：返回数据为空")
                    }
                }

                override fun onFail(throwable: Exception?) {
                    hideDialog()
                    Log.e("AddAddress", "保存地址失败", throwable)
                    toast("保存地址失败，请重试")
                }
            })
    }

    /**
     * Leaving through the title bar finishes without setting a result.
     */
    override fun onLeftClick(view: View) {
        // 返回上一页
        finish()
    }

    override fun onRightClick(view: View) {
        // 标题栏右侧按钮点击（暂不使用）
    }

    override fun onTitleClick(view: View) {
        // 标题栏中间点击（暂不使用）
    }

    /**
     * Handles the four views registered in initView.
     */
    @SingleClick
    override fun onClick(view: View) {

        // Matching is by equality against the lazily looked-up views. Unmatched views do nothing.
        when (view) {
            tvParseAds -> {
                parseClipboardAddress()
                Log.d("AddAddress", "点击粘贴并识别地址")
            }
            llRegionSelector -> {
                showRegionPicker()
                Log.d("AddAddress", "点击省市区选择器")
            }
            btnSave -> {
                saveAddress()
                Log.d("AddAddress", "点击保存按钮")
            }
            ivDefaultSwitch -> {
                // The toggle only changes local state; the value reaches the server on the next
                // save.
                isDefaultAddress = !isDefaultAddress
                updateDefaultSwitchDisplay()
                Log.d("AddAddress", "设为默认地址: $isDefaultAddress")
            }
        }
    }

    /**
     * 解析粘贴板地址
     */
    private fun parseClipboardAddress() {
        // The try block catches synchronous failures from clipboard access and from starting the
        // request. Failures of the recognition call itself arrive through onFail.
        try {
            // 1. 获取剪切板数据
            val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

            // 检查剪切板是否为空
            if (!clipboardManager.hasPrimaryClip()) {
                toast("粘贴板为空")
                return
            }

            // 获取剪切板内容
            val clipData = clipboardManager.primaryClip
            // Only the first clip item is read. A clip whose first item has no text yields null
            // and gets the empty-content toast.
            val clipboardText = clipData?.getItemAt(0)?.text?.toString()

            if (clipboardText.isNullOrEmpty()) {
                toast("粘贴板内容为空")
                return
            }

            Log.d("AddAddress", "粘贴板内容: $clipboardText")

            // 2. 将识别内容显示到EditText
            etParsAds?.setText(clipboardText)

            // 3. 调用地址识别API
            identifyAddress(clipboardText)

        } catch (e: Exception) {
            Log.e("AddAddress", "获取粘贴板文本失败", e)
            toast("获取粘贴板文本失败")
        }
    }

    /**
     * 调用地址识别API
     */
    private fun identifyAddress(text: String) {
        Log.d("AddAddress", "开始识别地址: $text")

        // Hidden again in both callbacks below.
        showDialog()

        EasyHttp.post(this)
            .api(AddressIdentifyApi().setText(text))
            .request(object : OnHttpListener<HttpData<AddressIdentifyApi.Bean>> {

                override fun onSucceed(data: HttpData<AddressIdentifyApi.Bean>?) {
                    hideDialog()

                    // A null body is reported as a recognition failure and leaves the form
                    // untouched.
                    val addressInfo = data?.data
                    if (addressInfo != null) {
                        Log.d("AddAddress", "地址识别成功: $addressInfo")
                        // 填充识别到的地址信息
                        fillIdentifiedAddress(addressInfo)
                        toast("地址识别成功")
                    } else {
                        Log.e("AddAddress", "地址识别失败：返回数据为空")
                        toast("地址识别失败，请手动填写")
                    }
                }

                override fun onFail(throwable: Exception?) {
                    hideDialog()
                    Log.e("AddAddress", "地址识别API调用失败", throwable)
                    toast("地址识别失败，请检查网络连接")
                }
            })
    }

    /**
     * 填充识别到的地址信息
     */
    private fun fillIdentifiedAddress(addressInfo: AddressIdentifyApi.Bean) {
        // 填充姓名
        if (!addressInfo.person.isNullOrEmpty()) {
            etName?.setText(addressInfo.person)
            Log.d("AddAddress", "填充收货人: ${addressInfo.person}")
        }

        // 填充手机号
        if (!addressInfo.phonenum.isNullOrEmpty()) {
            etPhone?.setText(addressInfo.phonenum)
            Log.d("AddAddress", "填充手机号: ${addressInfo.phonenum}")
        }

        // 填充省市区
        val province = addressInfo.province ?: ""
        val city = addressInfo.city ?: ""
        val district = addressInfo.county ?: ""

        // The region is all or nothing. If county is missing while province and city are present,
        // the previous selection is kept entirely.
        if (province.isNotEmpty() && city.isNotEmpty() && district.isNotEmpty()) {
            selectedProvince = province
            selectedCity = city
            selectedDistrict = district
            updateRegionDisplay()
            Log.d("AddAddress", "填充省市区: $province $city $district")
        }

        // 填充详细地址
        if (!addressInfo.detail.isNullOrEmpty()) {
            etDetailAddress?.setText(addressInfo.detail)
            Log.d("AddAddress", "填充详细地址: ${addressInfo.detail}")
        }

        Log.d("AddAddress", "地址信息填充完成")
    }
}
