/*
 * Glide data fetcher that loads an image URL through an OkHttp Call.Factory, copying the
 * GlideUrl's headers onto the request. The call runs asynchronously with this object as its
 * callback. A successful response with a body hands its byte stream to Glide; a failure or an
 * unsuccessful response reports an error. Glide calls cleanup afterwards, which closes the body
 * and drops the callback, and cancel aborts the call in flight.
 */
package com.quavobex.taole.http.glide

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.HttpException
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GlideUrl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.IOException
import java.io.InputStream

/**
 * 使用 OkHttp 获取图片数据
 */
class OkHttpFetcher(private val factory: Call.Factory, private val url: GlideUrl) : DataFetcher<InputStream>, Callback {

    private var call: Call? = null
    private var body: ResponseBody? = null
    private var callback: DataFetcher.DataCallback<in InputStream>? = null

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
        val builder = Request.Builder().url(url.toStringUrl())
        url.headers.forEach { (name, value) -> builder.addHeader(name, value) }
        this.callback = callback
        call = factory.newCall(builder.build()).also { it.enqueue(this) }
    }

    override fun onFailure(call: Call, e: IOException) {
        callback?.onLoadFailed(e)
    }

    override fun onResponse(call: Call, response: Response) {
        body = response.body()
        val responseBody = body
        if (response.isSuccessful && responseBody != null) {
            callback?.onDataReady(responseBody.byteStream())
        } else {
            // The status message and code go into Glide's HttpException; for example, a 404 fails
            // with code 404.
            callback?.onLoadFailed(HttpException(response.message(), response.code()))
        }
    }

    override fun cleanup() {
        body?.close()
        callback = null
    }

    override fun cancel() {
        call?.cancel()
    }

    override fun getDataClass(): Class<InputStream> = InputStream::class.java

    override fun getDataSource(): DataSource = DataSource.REMOTE
}
