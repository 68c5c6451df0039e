package com.quavobex.taole.utils

import android.content.Context
import android.util.Log

import com.tencent.mmkv.MMKV

/**
 * MMKV数据持久化工具类
 * @description 轻量级的数据持久化方案，基于腾讯的MMKV高性能存储框架
 */
object MMKVUtils {

    private const val TAG = "MMKVUtils"

    // 默认MMKV实例
    private var defaultMMKV: MMKV? = null

    // 用户数据专用MMKV实例
    private var userMMKV: MMKV? = null

    // 配置数据专用MMKV实例
    private var configMMKV: MMKV? = null

    /**
     * 初始化MMKV
     * @param context 应用上下文
     */
    fun initialize(context: Context) {
        // Instances are assigned in order, so if one creation throws, it and every later field
        // stay null. Each accessor below then returns its default or false instead of touching
        // storage.
        try {
            // 初始化默认MMKV实例
            defaultMMKV = MMKV.defaultMMKV()

            // 初始化用户数据MMKV实例（加密）
            userMMKV = MMKV.mmkvWithID(
                "user_data",
                MMKV.SINGLE_PROCESS_MODE,
                "YOUR_CRYPT_KEY"
            )

            // 初始化配置数据MMKV实例
            configMMKV = MMKV.mmkvWithID(
                "app_config",
                MMKV.SINGLE_PROCESS_MODE
            )

            Log.d(TAG, "MMKV实例创建成功")
        } catch (e: Exception) {
            Log.e(TAG, "MMKV实例创建失败", e)
        }
    }

    /**
     * 存储字符串
     * @param key 键
     * @param value 值
     * @return 是否存储成功
     */
    fun putString(key: String, value: String): Boolean {
        return try {
            // When initialize has not run or has failed, defaultMMKV is null, nothing is written
            // and the result is false.
            defaultMMKV?.encode(key, value) ?: false
        } catch (e: Exception) {
            Log.e(TAG, "存储字符串失败: key=$key", e)
            false
        }
    }

    /**
     * 获取字符串
     * @param key 键
     * @param defaultValue 默认值
     * @return 存储的值或默认值
     */
    fun getString(key: String, defaultValue: String = ""): String {
        return try {
            // decodeString returns a nullable String, so the elvis also covers a null result from
            // the store, not only a null instance.
            defaultMMKV?.decodeString(key, defaultValue) ?: defaultValue
        } catch (e: Exception) {
            Log.e(TAG, "获取字符串失败: key=$key", e)
            defaultValue
        }
    }

    /**
     * 存储整数
     * @param key 键
     * @param value 值
     * @return 是否存储成功
     */
    fun putInt(key: String, value: Int): Boolean {
        return try {
            defaultMMKV?.encode(key, value) ?: false
        } catch (e: Exception) {
            Log.e(TAG, "存储整数失败: key=$key", e)
            false
        }
    }

    /**
     * 获取整数
     * @param key 键
     * @param defaultValue 默认值
     * @return 存储的值或默认值
     */
    fun getInt(key: String, defaultValue: Int = 0): Int {
        return try {
            defaultMMKV?.decodeInt(key, defaultValue) ?: defaultValue
        } catch (e: Exception) {
            Log.e(TAG, "获取整数失败: key=$key", e)
            defaultValue
        }
    }

    /**
     * 存储长整数
     * @param key 键
     * @param value 值
     * @return 是否存储成功
     */
    fun putLong(key: String, value: Long): Boolean {
        return try {
            defaultMMKV?.encode(key, value) ?: false
        } catch (e: Exception) {
            Log.e(TAG, "存储长整数失败: key=$key", e)
            false
        }
    }

    /**
     * 获取长整数
     * @param key 键
     * @param defaultValue 默认值
     * @return 存储的值或默认值
     */
    fun getLong(key: String, defaultValue: Long = 0L): Long {
        return try {
            defaultMMKV?.decodeLong(key, defaultValue) ?: defaultValue
        } catch (e: Exception) {
            Log.e(TAG, "获取长整数失败: key=$key", e)
            defaultValue
        }
    }

    /**
     * 存储浮点数
     * @param key 键
     * @param value 值
     * @return 是否存储成功
     */
    fun putFloat(key: String, value: Float): Boolean {
        return try {
            defaultMMKV?.encode(key, value) ?: false
        } catch (e: Exception) {
            Log.e(TAG, "存储浮点数失败: key=$key", e)
            false
        }
    }

    /**
     * 获取浮点数
     * @param key 键
     * @param defaultValue 默认值
     * @return 存储的值或默认值
     */
    fun getFloat(key: String, defaultValue: Float = 0f): Float {
        return try {
            defaultMMKV?.decodeFloat(key, defaultValue) ?: defaultValue
        } catch (e: Exception) {
            Log.e(TAG, "获取浮点数失败: key=$key", e)
            defaultValue
        }
    }

    /**
     * 存储双精度浮点数
     * @param key 键
     * @param value 值
     * @return 是否存储成功
     */
    fun putDouble(key: String, value: Double): Boolean {
        return try {
            defaultMMKV?.encode(key, value) ?: false
        } catch (e: Exception) {
            Log.e(TAG, "存储双精度浮点数失败: key=$key", e)
            false
        }
    }

    /**
     * 获取双精度浮点数
     * @param key 键
     * @param defaultValue 默认值
     * @return 存储的值或默认值
     */
    fun getDouble(key: String, defaultValue: Double = 0.0): Double {
        return try {
            defaultMMKV?.decodeDouble(key, defaultValue) ?: defaultValue
        } catch (e: Exception) {
            Log.e(TAG, "获取双精度浮点数失败: key=$key", e)
            defaultValue
        }
    }

    /**
     * 存储布尔值
     * @param key 键
     * @param value 值
     * @return 是否存储成功
     */
    fun putBoolean(key: String, value: Boolean): Boolean {
        return try {
            defaultMMKV?.encode(key, value) ?: false
        } catch (e: Exception) {
            Log.e(TAG, "存储布尔值失败: key=$key", e)
            false
        }
    }

    /**
     * 获取布尔值
     * @param key 键
     * @param defaultValue 默认值
     * @return 存储的值或默认值
     */
    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return try {
            defaultMMKV?.decodeBool(key, defaultValue) ?: defaultValue
        } catch (e: Exception) {
            Log.e(TAG, "获取布尔值失败: key=$key", e)
            defaultValue
        }
    }

    /**
     * 存储字节数组
     * @param key 键
     * @param value 值
     * @return 是否存储成功
     */
    fun putBytes(key: String, value: ByteArray): Boolean {
        return try {
            defaultMMKV?.encode(key, value) ?: false
        } catch (e: Exception) {
            Log.e(TAG, "存储字节数组失败: key=$key", e)
            false
        }
    }

    /**
     * 获取字节数组
     * @param key 键
     * @param defaultValue 默认值
     * @return 存储的值或默认值
     */
    fun getBytes(key: String, defaultValue: ByteArray? = null): ByteArray? {
        return try {
            // Unlike the other getters, there is no elvis here. When defaultMMKV is null the
            // result is null even if a non-null defaultValue was passed.
            defaultMMKV?.decodeBytes(key, defaultValue)
        } catch (e: Exception) {
            Log.e(TAG, "获取字节数组失败: key=$key", e)
            defaultValue
        }
    }

    // ==================== 用户数据专用方法（加密存储）====================

    /**
     * 存储用户字符串数据
     * @param key 键
     * @param value 值
     * @return 是否存储成功
     */
    fun putUserString(key: String, value: String): Boolean {
        // User data lives in the separate "user_data" instance, so the same key here and in the
        // default store holds two independent values.
        return try {
            userMMKV?.encode(key, value) ?: false
        } catch (e: Exception) {
            Log.e(TAG, "存储用户字符串失败: key=$key", e)
            false
        }
    }

    /**
     * 获取用户字符串数据
     * @param key 键
     * @param defaultValue 默认值
     * @return 存储的值或默认值
     */
    fun getUserString(key: String, defaultValue: String = ""): String {
        return try {
            // Reads only from "user_data". A key written with putString is not visible here.
            userMMKV?.decodeString(key, defaultValue) ?: defaultValue
        } catch (e: Exception) {
            Log.e(TAG, "获取用户字符串失败: key=$key", e)
            defaultValue
        }
    }

    /**
     * 存储用户布尔值
     * @param key 键
     * @param value 值
     * @return 是否存储成功
     */
    fun putUserBoolean(key: String, value: Boolean): Boolean {
        return try {
            userMMKV?.encode(key, value) ?: false
        } catch (e: Exception) {
            Log.e(TAG, "存储用户布尔值失败: key=$key", e)
            false
        }
    }

    /**
     * 获取用户布尔值
     * @param key 键
     * @param defaultValue 默认值
     * @return 存储的值或默认值
     */
    fun getUserBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return try {
            userMMKV?.decodeBool(key, defaultValue) ?: defaultValue
        } catch (e: Exception) {
            Log.e(TAG, "获取用户布尔值失败: key=$key", e)
            defaultValue
        }
    }

    // ==================== 配置数据专用方法 ====================

    /**
     * 存储配置字符串
     * @param key 键
     * @param value 值
     * @return 是否存储成功
     */
    fun putConfigString(key: String, value: String): Boolean {
        return try {
            // Config keys live in "app_config", apart from both the default and user stores.
            configMMKV?.encode(key, value) ?: false
        } catch (e: Exception) {
            Log.e(TAG, "存储配置字符串失败: key=$key", e)
            false
        }
    }

    /**
     * 获取配置字符串
     * @param key 键
     * @param defaultValue 默认值
     * @return 存储的值或默认值
     */
    fun getConfigString(key: String, defaultValue: String = ""): String {
        return try {
            configMMKV?.decodeString(key, defaultValue) ?: defaultValue
        } catch (e: Exception) {
            Log.e(TAG, "获取配置字符串失败: key=$key", e)
            defaultValue
        }
    }

    /**
     * 存储配置整数
     * @param key 键
     * @param value 值
     * @return 是否存储成功
     */
    fun putConfigInt(key: String, value: Int): Boolean {
        return try {
            configMMKV?.encode(key, value) ?: false
        } catch (e: Exception) {
            Log.e(TAG, "存储配置整数失败: key=$key", e)
            false
        }
    }

    /**
     * 获取配置整数
     * @param key 键
     * @param defaultValue 默认值
     * @return 存储的值或默认值
     */
    fun getConfigInt(key: String, defaultValue: Int = 0): Int {
        return try {
            configMMKV?.decodeInt(key, defaultValue) ?: defaultValue
        } catch (e: Exception) {
            Log.e(TAG, "获取配置整数失败: key=$key", e)
            defaultValue
        }
    }

    // ==================== 工具方法 ====================

    /**
     * 检查键是否存在
     * @param key 键
     * @return 是否存在
     */
    fun containsKey(key: String): Boolean {
        // Checks only the default instance. Keys written through the user or config methods report
        // false here.
        return try {
            defaultMMKV?.containsKey(key) ?: false
        } catch (e: Exception) {
            Log.e(TAG, "检查键是否存在失败: key=$key", e)
            false
        }
    }

    /**
     * 删除指定键
     * @param key 键
     */
    fun removeKey(key: String) {
        try {
            // Removes from the default instance only. User keys need removeUserKey.
            defaultMMKV?.removeValueForKey(key)
        } catch (e: Exception) {
            Log.e(TAG, "删除键失败: key=$key", e)
        }
    }

    /**
     * 清空所有数据
     */
    fun clearAll() {
        try {
            // Wipes only the default instance. User data needs clearUserData, and config data has
            // no clear method here.
            defaultMMKV?.clearAll()
            Log.d(TAG, "清空所有数据成功")
        } catch (e: Exception) {
            Log.e(TAG, "清空所有数据失败", e)
        }
    }

    /**
     * 清空用户数据
     */
    fun clearUserData() {
        try {
            // Clears every key in "user_data", not just the ones written through putUserString and
            // putUserBoolean.
            userMMKV?.clearAll()
            Log.d(TAG, "清空用户数据成功")
        } catch (e: Exception) {
            Log.e(TAG, "清空用户数据失败", e)
        }
    }

    /**
     * 删除用户指定键
     * @param key 键
     */
    fun removeUserKey(key: String) {
        try {
            userMMKV?.removeValueForKey(key)
        } catch (e: Exception) {
            Log.e(TAG, "删除用户数据键失败: key=$key", e)
        }
    }

    /**
     * 获取所有键
     * @return 所有的键数组
     */
    fun getAllKeys(): Array<String>? {
        return try {
            // Returns null both when defaultMMKV is null and when the call throws, so callers must
            // treat null as "unknown", not "empty".
            defaultMMKV?.allKeys()
        } catch (e: Exception) {
            Log.e(TAG, "获取所有键失败", e)
            null
        }
    }

    /**
     * 获取数据总大小（字节）
     * @return 数据总大小
     */
    fun getTotalSize(): Long {
        return try {
            // Reports the size of the default instance only. 0 also means not initialized or
            // failed.
            defaultMMKV?.totalSize() ?: 0L
        } catch (e: Exception) {
            Log.e(TAG, "获取数据总大小失败", e)
            0L
        }
    }

    /**
     * 手动同步数据到磁盘
     */
    fun sync() {
        try {
            // Flushed in this order. If one sync throws, the remaining instances are not synced in
            // this call.
            defaultMMKV?.sync()
            userMMKV?.sync()
            configMMKV?.sync()
            Log.d(TAG, "同步数据到磁盘成功")
        } catch (e: Exception) {
            Log.e(TAG, "同步数据到磁盘失败", e)
        }
    }

}
