/*
 * Serves as the listener for media report replies. It reacts to neither success nor failure.
 */
package com.quavobex.taole.ui.activity.mall

import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.http.api.other.MediaReportApi
import com.quavobex.taole.http.model.HttpData

class ReportMediaListener : OnHttpListener<HttpData<MediaReportApi.Bean>> {
    override fun onSucceed(result: HttpData<MediaReportApi.Bean>?) {
    }

    override fun onFail(e: Exception?) {
    }
}
