/*
 * Reads a channel ID from the app's manifest meta-data and answers questions about it: every check
 * and both label lookups go through getChannelId, which rereads the manifest on each call and
 * keeps no cache. Matching ignores case, so a value stored in upper case still matches the
 * lower-case keys used here. A missing entry or any failed lookup yields an empty string, which
 * matches none of the fixed keys and so falls through to the default labels.
 */
package com.quavobex.taole.utils

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

/**
 * 渠道工具类，用于判断打包渠道
 * 使用 AndroidManifest.xml 方式获取渠道信息
 */
object ChannelUtils {
    
    private const val TAG = "ChannelUtils"
    private const val CHANNEL_META_KEY = "CHANNEL_ID"
    
    /**
     * 从 AndroidManifest.xml 获取渠道ID
     */
    fun getChannelIdFromManifest(context: Context): String {
        return try {
            // GET_META_DATA is needed here; without it the returned ApplicationInfo has no
            // metaData bundle and the ID would always come back empty.
            val appInfo = context.packageManager.getApplicationInfo(
                context.packageName, 
                PackageManager.GET_META_DATA
            )
            // getString returns null both when the key is absent and when the manifest value is
            // not a string (a purely numeric value is stored as a number), and both cases become
            // an empty string here.
            val channelId = appInfo.metaData?.getString(CHANNEL_META_KEY) ?: ""
            Log.d(TAG, "从 AndroidManifest.xml 获取渠道ID: $channelId")
            channelId
        } catch (e: Exception) {
            // Any failure, including a missing package, is logged and turned into an empty string,
            // so callers never see an exception.
            Log.e(TAG, "获取渠道信息失败", e)
            ""
        }
    }
    
    /**
     * 获取当前渠道ID
     * @param context 应用上下文
     * @return 渠道ID字符串
     */
    fun getChannelId(context: Context): String {
        return getChannelIdFromManifest(context)
    }
    
    /**
     * 判断是否为指定渠道
     * @param context 应用上下文
     * @param targetChannel 目标渠道
     * @return 是否为目标渠道
     */
    fun isChannel(context: Context, targetChannel: String): Boolean {
        val currentChannel = getChannelId(context)
        // Case is ignored, so a manifest value of "Official" still matches "official".
        return currentChannel.equals(targetChannel, ignoreCase = true)
    }
    
    /**
     * 判断是否为小米渠道
     */
    fun isXiaomiChannel(context: Context): Boolean {
        return isChannel(context, "xiaomi")
    }
    
    /**
     * 判断是否为华为渠道
     */
    fun isHuaweiChannel(context: Context): Boolean {
        return isChannel(context, "huawei")
    }
    
    /**
     * 判断是否为VIVO渠道
     */
    fun isVivoChannel(context: Context): Boolean {
        return isChannel(context, "vivo")
    }
    
    /**
     * 判断是否为OPPO渠道
     */
    fun isOppoChannel(context: Context): Boolean {
        return isChannel(context, "oppo")
    }
    
    /**
     * 判断是否为荣耀渠道
     */
    fun isHonorChannel(context: Context): Boolean {
        return isChannel(context, "honor")
    }
    
    /**
     * 判断是否为应用宝渠道
     */
    fun isYingyongbaoChannel(context: Context): Boolean {
        return isChannel(context, "yingyongbao")
    }
    
    /**
     * 判断是否为官方渠道
     */
    fun isOfficialChannel(context: Context): Boolean {
        return isChannel(context, "official")
    }
    
    /**
     * 获取渠道显示名称
     * @param context 应用上下文
     * @return 渠道显示名称
     */
    fun getChannelDisplayName(context: Context): String {
        // Lower-casing first keeps this mapping consistent with isChannel; an unlisted or empty ID
        // gets the unknown label.
        return when (getChannelId(context).lowercase()) {
            "xiaomi" -> "小米应用商店"
            "huawei" -> "华为应用市场"
            "vivo" -> "VIVO应用商店"
            "oppo" -> "OPPO软件商店"
            "honor" -> "荣耀应用市场"
            "yingyongbao" -> "腾讯应用宝"
            "official" -> "官方渠道"
            else -> "未知渠道"
        }
    }


    /**
     * 获取上传平台
     */
    fun getChannelPlatformText(context: Context): String {
        // Unlisted or empty IDs get the plain "android" text here, not an unknown label.
        return when (getChannelId(context).lowercase()) {
            "xiaomi" -> "安卓-小米"
            "huawei" -> "安卓-华为"
            "vivo" -> "安卓-vivo"
            "oppo" -> "安卓-oppo"
            "honor" -> "安卓-荣耀"
            "yingyongbao" -> "安卓-腾讯应宝"
            "official" -> "安卓-官网"
            else -> "android"
        }
    }
    
    /**
     * 获取渠道信息用于日志输出
     */
    fun printChannelInfo(context: Context) {
        val channelId = getChannelId(context)
        // getChannelDisplayName reads the manifest again, so one call here logs the fetch message
        // twice.
        val channelDisplayName = getChannelDisplayName(context)
        Log.d(TAG, "=== 渠道信息 ===")
        Log.d(TAG, "渠道ID: $channelId")
        Log.d(TAG, "渠道名称: $channelDisplayName")
        Log.d(TAG, "===============")
    }
}
