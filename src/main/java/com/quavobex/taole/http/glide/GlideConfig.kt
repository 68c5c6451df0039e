/*
 * Sets up Glide for the whole app from this annotated module. It puts the disk cache in a glide
 * folder under the app cache directory, capped at 500 MB. It raises the memory cache and bitmap
 * pool to 1.2 times the sizes MemorySizeCalculator derives for the device. It also sends GlideUrl
 * loads through OkHttpLoader using the shared EasyHttp OkHttp client, so image requests use the
 * same client as API calls.
 */
package com.quavobex.taole.http.glide

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
import com.bumptech.glide.load.engine.cache.DiskCache
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions
import com.hjq.http.EasyConfig
import java.io.File
import java.io.InputStream

/**
 * Glide 默认配置
 */
@GlideModule
class GlideConfig : AppGlideModule() {

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // 磁盘缓存大小为 500MB
        val diskCacheSize = 500 * 1024 * 1024  // 500MB

        // 磁盘缓存放我们指定的路径
        val diskCacheFolder = File(context.cacheDir, "glide")

        // 如果该路径被同名文件占用则先删除，再确保目录存在
        if (diskCacheFolder.exists() && diskCacheFolder.isFile) diskCacheFolder.delete()
        // Runs after any same-named file has been deleted, so the cache gets a real directory.
        if (!diskCacheFolder.exists()) diskCacheFolder.mkdirs()

        // The factory lambda delays creating the cache until Glide first needs it, using the
        // folder and size fixed above.
        builder.setDiskCache(DiskCache.Factory { DiskLruCacheWrapper.create(diskCacheFolder, diskCacheSize.toLong()) })

        // The calculator bases its default sizes on the device's memory class and screen size.
        val memoryCalculator = MemorySizeCalculator.Builder(context).build()
        val memoryCacheSize = memoryCalculator.memoryCacheSize
        val bitmapPoolSize = memoryCalculator.bitmapPoolSize

        // 内存缓存和 BitmapPool 均放大为默认计算值的 1.2 倍
        val customMemoryCacheSize = (1.2 * memoryCacheSize).toLong()
        val customBitmapPoolSize = (1.2 * bitmapPoolSize).toLong()
        // 内存缓存
        builder.setMemoryCache(LruResourceCache(customMemoryCacheSize))
        // 设置BitmapPool的大小
        builder.setBitmapPool(LruBitmapPool(customBitmapPoolSize))

        builder.setDefaultRequestOptions(RequestOptions())
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // Using replace instead of append removes Glide's default GlideUrl loader, so every
        // network image goes through OkHttp.
        registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpLoader.Factory(EasyConfig.getInstance().client))
    }

    /**
     * Returning false skips the older scan of the manifest for modules, because this annotated
     * module is found at compile time.
     */
    override fun isManifestParsingEnabled(): Boolean {
        return false
    }

    companion object {
        // 设置缓存磁盘大小
        private const val IMAGE_DISK_CACHE_MAX_SIZE = 500 * 1024 * 1024
    }
}
