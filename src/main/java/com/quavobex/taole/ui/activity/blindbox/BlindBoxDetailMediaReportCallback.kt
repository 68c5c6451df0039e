/*
 * Receives the outcome of a MediaReportApi request. Both callbacks are empty, so a success or
 * failure of the report is ignored.
 */
package com.quavobex.taole.ui.activity.blindbox

import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.http.api.other.MediaReportApi
import com.quavobex.taole.http.model.HttpData

class BlindBoxDetailMediaReportCallback : OnHttpListener<HttpData<MediaReportApi.Bean>> {
    override fun onFail(e: java.lang.Exception?) {
    }

    override fun onSucceed(result: HttpData<MediaReportApi.Bean>?) {
    }
}
