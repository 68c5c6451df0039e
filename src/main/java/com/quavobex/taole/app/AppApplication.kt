package com.quavobex.taole.app

import android.app.Application
import com.hjq.http.EasyConfig
import com.hjq.toast.ToastUtils
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.model.RequestHandler
import com.quavobex.taole.manager.ActivityManager
import com.quavobex.taole.other.AppConfig
import com.quavobex.taole.utils.MMKVUtils
import com.tencent.mmkv.MMKV
import okhttp3.OkHttpClient
import timber.log.Timber
import java.util.concurrent.TimeUnit

/** The application: sets up storage, networking, toasts and the activity registry. */
class AppApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        MMKVUtils.initialize(this)
        ToastUtils.init(this)
        ActivityManager.getInstance().init(this)
        if (AppConfig.isLogEnable()) {
            Timber.plant(Timber.DebugTree())
        }

        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        EasyConfig.with(okHttpClient)
            .setServer(AppConfig.getHostUrl())
            .setHandler(RequestHandler(this))
            .into()
        // A user still signed in from an earlier start sends its id as the token again.
        Constants.getCurrentUserId().takeIf { it.isNotEmpty() }?.let {
            EasyConfig.getInstance().addHeader("token", it)
        }
    }
}
