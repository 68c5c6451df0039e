/*
 * Adapts an OkHttp Call.Factory into a Glide ModelLoader that turns a GlideUrl into an
 * InputStream. Glide gets the loader through the nested Factory, which GlideConfig registers. For
 * each request, the loader pairs the URL with an OkHttpFetcher that does the actual fetch.
 */
package com.quavobex.taole.http.glide

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import okhttp3.Call
import java.io.InputStream

/**
 * 使用 OkHttp 加载图片数据
 */
class OkHttpLoader private constructor(private val factory: Call.Factory) : ModelLoader<GlideUrl, InputStream> {

    /**
     * 构建使用 OkHttp 获取数据的加载信息
     */
    override fun buildLoadData(model: GlideUrl, width: Int, height: Int, options: Options): ModelLoader.LoadData<InputStream> {
        // The GlideUrl itself is the cache key. Width, height and options are ignored because the
        // bytes fetched are the same at any size.
        return ModelLoader.LoadData(model, OkHttpFetcher(factory, model))
    }

    /**
     * 是否能处理该图片地址，这里全部处理
     */
    override fun handles(url: GlideUrl): Boolean {
        return true
    }

    /**
     * Holds a single Call.Factory and hands it to every loader it builds. multiFactory is not used
     * because this loader delegates to no other loaders.
     */
    class Factory(private val factory: Call.Factory) : ModelLoaderFactory<GlideUrl, InputStream> {
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<GlideUrl, InputStream> {
            return OkHttpLoader(factory)
        }
        override fun teardown() {
            // 什么都不需要处理
        }
    }
}
