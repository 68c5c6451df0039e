package com.quavobex.taole.manager

import android.content.Context
import java.io.File
import java.math.BigDecimal

/** Sizes and clears the app's cache directories (internal and external). */
object CacheDataManager {

    /** The size of all cache directories, formatted like "1.2MB". */
    fun getTotalCacheSize(context: Context): String {
        var size = getFolderSize(context.cacheDir)
        context.externalCacheDir?.let { size += getFolderSize(it) }
        return getFormatSize(size.toDouble())
    }

    fun clearAllCache(context: Context) {
        deleteDir(context.cacheDir)
        context.externalCacheDir?.let { deleteDir(it) }
    }

    /** Deletes the contents of the directory; the directory itself stays. */
    private fun deleteDir(dir: File?): Boolean {
        if (dir == null || !dir.exists()) {
            return true
        }
        var success = true
        dir.listFiles()?.forEach { child ->
            if (child.isDirectory) {
                success = deleteDir(child) && success
            }
            success = child.delete() && success
        }
        return success
    }

    private fun getFolderSize(file: File?): Long {
        if (file == null || !file.exists()) {
            return 0
        }
        if (!file.isDirectory) {
            return file.length()
        }
        return file.listFiles()?.sumOf { getFolderSize(it) } ?: 0
    }

    /** Bytes as B, KB, MB, GB or TB with one decimal, e.g. "1.2MB". */
    private fun getFormatSize(size: Double): String {
        val kiloByte = size / 1024
        if (kiloByte < 1) {
            return "0K"
        }
        val megaByte = kiloByte / 1024
        if (megaByte < 1) {
            return BigDecimal(kiloByte).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB"
        }
        val gigaByte = megaByte / 1024
        if (gigaByte < 1) {
            return BigDecimal(megaByte).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB"
        }
        val teraBytes = gigaByte / 1024
        if (teraBytes < 1) {
            return BigDecimal(gigaByte).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB"
        }
        return BigDecimal(teraBytes).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB"
    }
}
