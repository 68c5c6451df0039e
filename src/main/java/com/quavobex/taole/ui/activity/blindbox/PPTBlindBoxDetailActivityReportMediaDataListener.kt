/*
 * Receives the outcome of a media report request, but the success and failure callbacks are both
 * empty, so neither result triggers any further action.
 */
package com.quavobex.taole.ui.activity.blindbox

import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.http.api.other.MediaReportApi
import com.quavobex.taole.http.model.HttpData

class PPTBlindBoxDetailActivityReportMediaDataListener :
    OnHttpListener<HttpData<MediaReportApi.Bean>> {
    override fun onSucceed(result: HttpData<MediaReportApi.Bean>?) {

    }

    override fun onFail(e: Exception?) {

    }
}
