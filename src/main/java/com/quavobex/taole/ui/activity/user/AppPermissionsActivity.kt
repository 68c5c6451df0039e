/*
 * Lists app permissions, each with a status label, and sends the user to system settings to change
 * them. Three rows (location, photos/storage and camera) are clickable, and each opens the same
 * settings screen through XXPermissions. The screen never requests permissions itself. Labels are
 * recomputed in onResume, so they are filled when the screen first appears and refreshed when the
 * user returns from settings.
 */
package com.quavobex.taole.ui.activity.user

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.View

import androidx.core.content.ContextCompat

import com.hjq.bar.OnTitleBarListener
import com.hjq.permissions.XXPermissions
import com.hjq.shape.layout.ShapeLinearLayout
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.app.AppActivity

/**
 *    desc   : 应用权限页面
 */
class AppPermissionsActivity : AppActivity() {

    companion object {
        private const val TAG = "AppPermissionsActivity"

        fun start(context: Context) {
            context.startActivity(Intent(context, AppPermissionsActivity::class.java))
        }
    }

    /**
     * Every row lookup casts with as?, so a view of another type yields null rather than throwing
     * ClassCastException.
     */
    private val locationPermissionItem: ShapeLinearLayout? by lazy { 
        findViewById<View>(R.id.ll_location_permission) as? ShapeLinearLayout
    }
    private val storagePermissionItem: ShapeLinearLayout? by lazy { 
        findViewById<View>(R.id.ll_storage_permission) as? ShapeLinearLayout
    }
    private val cameraPermissionItem: ShapeLinearLayout? by lazy { 
        findViewById<View>(R.id.ll_camera_permission) as? ShapeLinearLayout
    }
    private val contactsPermissionItem: ShapeLinearLayout? by lazy { 
        findViewById<View>(R.id.ll_contacts_permission) as? ShapeLinearLayout
    }
    private val calendarPermissionItem: ShapeLinearLayout? by lazy { 
        findViewById<View>(R.id.ll_calendar_permission) as? ShapeLinearLayout
    }
    private val microphonePermissionItem: ShapeLinearLayout? by lazy { 
        findViewById<View>(R.id.ll_microphone_permission) as? ShapeLinearLayout
    }
    
    // 状态文本视图引用
    private val locationStatusText: ShapeTextView? by lazy { 
        findViewById(R.id.tv_location_status)
    }
    private val storageStatusText: ShapeTextView? by lazy { 
        findViewById(R.id.tv_storage_status)
    }
    private val cameraStatusText: ShapeTextView? by lazy { 
        findViewById(R.id.tv_camera_status)
    }

    override fun getLayoutId(): Int {
        return R.layout.app_permissions_activity
    }

    /**
     * The title bar's left button closes the screen, while title and right clicks do nothing. Only
     * the location, storage and camera rows get click listeners.
     */
    override fun initView() {
        // 设置标题栏
        titleBar?.setOnTitleBarListener(object : OnTitleBarListener {
            override fun onLeftClick(titleBar: View?) {
                finish()
            }

            override fun onTitleClick(titleBar: View?) {

            }

            override fun onRightClick(titleBar: View?) {

            }
        })

        // 设置点击事件
        setOnClickListener(
            R.id.ll_location_permission,
            R.id.ll_storage_permission,
            R.id.ll_camera_permission
        )

        Log.d(TAG, "初始化应用权限页面视图")
    }

    override fun initData() {
        Log.d(TAG, "初始化应用权限页面数据")
    }

    @SingleClick
    override fun onClick(view: View) {
        // The three branches differ only in their log line, and all open the same app settings
        // page.
        when (view.id) {
            R.id.ll_location_permission -> {
                Log.d(TAG, "点击地理位置权限")
                openAppSettings()
            }
            R.id.ll_storage_permission -> {
                Log.d(TAG, "点击相册权限")
                openAppSettings()
            }
            R.id.ll_camera_permission -> {
                Log.d(TAG, "点击摄像头权限")
                openAppSettings()
            }
        }
    }

    /**
     * 更新权限状态文本
     */
    private fun updatePermissionStatus() {
        // Each check returns PERMISSION_GRANTED or PERMISSION_DENIED. Only an exact match with
        // GRANTED shows 已开启; anything else shows 去设置. Any exception is logged and leaves the
        // labels as they were.
        try {
            // 检查地理位置权限
            val locationPermission = ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.ACCESS_FINE_LOCATION
            )
            val isLocationGranted = locationPermission == android.content.pm.PackageManager.PERMISSION_GRANTED
            
            // 检查相册权限
            val storagePermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+ 使用新的媒体权限
                ContextCompat.checkSelfPermission(
                    this, android.Manifest.permission.READ_MEDIA_IMAGES
                )
            } else {
                // Android 13以下使用传统存储权限
                ContextCompat.checkSelfPermission(
                    this, android.Manifest.permission.READ_EXTERNAL_STORAGE
                )
            }
            // On API 33 (TIRAMISU) and above, photo access is read from READ_MEDIA_IMAGES, and
            // below that from READ_EXTERNAL_STORAGE. So a device on API 34 that holds only the
            // older storage grant still shows 去设置.
            val isStorageGranted = storagePermission == android.content.pm.PackageManager.PERMISSION_GRANTED
            
            // 检查摄像头权限
            val cameraPermission = ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.CAMERA
            )
            val isCameraGranted = cameraPermission == android.content.pm.PackageManager.PERMISSION_GRANTED

            Log.d(TAG, "权限状态 - 位置:$isLocationGranted, 相册:$isStorageGranted, 摄像头:$isCameraGranted")

            // 更新地理位置权限状态
            locationStatusText?.text = if (isLocationGranted) "已开启" else "去设置"
            // 更新相册权限状态
            storageStatusText?.text = if (isStorageGranted) "已开启" else "去设置"
            // 更新摄像头权限状态
            cameraStatusText?.text = if (isCameraGranted) "已开启" else "去设置"
            
        } catch (e: Exception) {
            Log.e(TAG, "检查权限状态时发生错误", e)
        }
    }

    /**
     * 打开应用权限设置页面
     */
    private fun openAppSettings() {
        // Leaves the app for the system settings screen. No result callback comes back; changes
        // are picked up only when onResume re-checks.
        XXPermissions.startPermissionActivity(this)
    }

    /**
     * 页面恢复时重新检查权限状态
     */
    override fun onResume() {
        super.onResume()
        // Runs after super so the activity has finished resuming before the labels change. This is
        // the only call to updatePermissionStatus.
        updatePermissionStatus()
    }
}
