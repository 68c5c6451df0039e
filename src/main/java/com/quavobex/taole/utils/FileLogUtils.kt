/*
 * Appends timestamped text entries to log files in an app-specific "debug_logs" directory, and can
 * clear, measure, read and copy those files. Each writer builds an entry framed by separator
 * lines, opens the target file in append mode, and catches any exception, logging it instead of
 * rethrowing, so callers never see a failure. Every file operation resolves the directory through
 * getLogDir on each call, preferring external app storage and falling back to internal storage.
 * decrypt_data.txt receives both saveFinalJsonData and saveDecryptData entries and is the default
 * for reading and clipboard copy, while request/response pairs go to their own file.
 */
package com.quavobex.taole.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * 文件日志工具类 - 用于记录解密数据
 */
object FileLogUtils {
    
    private const val TAG = "FileLogUtils"
    private const val LOG_DIR = "debug_logs"
    /**
     * Shared by two writers, so their entries interleave in one file in call order; also the
     * default file for readLogFileContent and copyLogToClipboard.
     */
    private const val DECRYPT_LOG_FILE = "decrypt_data.txt"
    
    /**
     * Gives each entry header second precision in 24-hour form, so entries written within the same
     * second carry the same stamp.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    
    /**
     * 保存最终的JSON数据到文件
     */
    fun saveFinalJsonData(context: Context, jsonData: String) {
        try {
            val logFile = getLogFile(context, DECRYPT_LOG_FILE)
            val timestamp = dateFormat.format(Date())
            
            // 创建JSONObject来保存结构化数据
            val jsonObject = JSONObject()
            jsonObject.put("timestamp", timestamp)
            // JSONObject(jsonData) throws if the text is not a single JSON object, for example a
            // JSON array or malformed text; the catch below then logs the error and nothing is
            // appended.
            jsonObject.put("response", JSONObject(jsonData))
            
            // The second argument true opens the file in append mode, so earlier entries are kept
            // until clearLogFile truncates it.
            FileWriter(logFile, true).use { writer ->
                writer.write("=".repeat(80))
                writer.write("\n")
                writer.write("时间: $timestamp")
                writer.write("\n")
                writer.write("-".repeat(80))
                writer.write("\n")
                // Only the parsed response is written, re-indented with two spaces per level; the
                // timestamp appears in the header line rather than inside the JSON body.
                writer.write(jsonObject.getJSONObject("response").toString(2)) // 格式化JSON输出
                writer.write("\n")
                writer.write("=".repeat(80))
                writer.write("\n")
                writer.write("\n")
                writer.flush()
            }
            
            Log.d(TAG, "最终JSON数据已保存到文件: ${logFile.absolutePath}")
            // This is the raw input's character count, not the size of the pretty-printed text,
            // which is usually larger.
            Log.d(TAG, "保存数据长度: ${jsonData.length} 字符")
        } catch (e: Exception) {
            Log.e(TAG, "保存最终JSON数据失败: ${e.message}", e)
        }
    }
    
    /**
     * 保存解密后的数据到文件
     */
    fun saveDecryptData(context: Context, title: String, content: String) {
        try {
            val logFile = getLogFile(context, DECRYPT_LOG_FILE)
            val timestamp = dateFormat.format(Date())
            // The whole entry is built in memory and written with a single call.
            val logEntry = buildString {
                append("=".repeat(80))
                append('\n')
                append("时间: $timestamp")
                append('\n')
                append("标题: $title")
                append('\n')
                // String.length counts UTF-16 code units, not bytes on disk, so non-ASCII content
                // takes more bytes than this number.
                append("内容长度: ${content.length} 字符")
                append('\n')
                append("-".repeat(80))
                append('\n')
                append(content)
                append('\n')
                append("=".repeat(80))
                append('\n')
                append('\n')
            }
            
            FileWriter(logFile, true).use { writer ->
                writer.write(logEntry)
                writer.flush()
            }
            
            Log.d(TAG, "解密数据已保存到文件: ${logFile.absolutePath}")
            Log.d(TAG, "保存内容: $title, 长度: ${content.length}")
        } catch (e: Exception) {
            Log.e(TAG, "保存解密数据失败: ${e.message}", e)
        }
    }
    
    /**
     * 保存请求和响应原始数据
     */
    fun saveRequestResponse(context: Context, apiName: String, requestData: String?, responseData: String?) {
        try {
            // Kept in a separate file, so these entries do not appear in the default
            // readLogFileContent or copyLogToClipboard output.
            val logFile = getLogFile(context, "request_response.txt")
            val timestamp = dateFormat.format(Date())
            val logEntry = buildString {
                append("=".repeat(80))
                append('\n')
                append("时间: $timestamp")
                append('\n')
                append("API: $apiName")
                append('\n')
                append("-".repeat(40))
                append('\n')
                // Null parts are left out entirely; the 40-dash divider follows the request only
                // when one was given, so with both null the entry holds just the header and
                // framing.
                if (requestData != null) {
                    append("请求数据:")
                    append('\n')
                    append(requestData)
                    append('\n')
                    append("-".repeat(40))
                    append('\n')
                }
                if (responseData != null) {
                    append("响应数据:")
                    append('\n')
                    append(responseData)
                    append('\n')
                }
                append("=".repeat(80))
                append('\n')
                append('\n')
            }
            
            FileWriter(logFile, true).use { writer ->
                writer.write(logEntry)
                writer.flush()
            }
            
            Log.d(TAG, "请求响应数据已保存到文件: ${logFile.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "保存请求响应数据失败: ${e.message}", e)
        }
    }
    
    /**
     * 清空日志文件
     */
    fun clearLogFile(context: Context, fileName: String? = null) {
        try {
            val logDir = getLogDir(context)
            // A named file is truncated to zero length rather than deleted; a name that does not
            // exist is skipped without logging.
            if (fileName != null) {
                val file = File(logDir, fileName)
                if (file.exists()) {
                    file.writeText("")
                    Log.d(TAG, "已清空日志文件: $fileName")
                }
            } else {
                // 清空所有日志文件
                logDir.listFiles()?.forEach { file ->
                    if (file.isFile && file.name.endsWith(".txt")) {
                        file.writeText("")
                    }
                }
                Log.d(TAG, "已清空所有日志文件")
            }
        } catch (e: Exception) {
            Log.e(TAG, "清空日志文件失败: ${e.message}", e)
        }
    }
    
    /**
     * 获取日志文件路径
     */
    fun getLogFilePath(context: Context, fileName: String): String {
        // Builds the path without creating the file, although getLogDir may create the directory.
        val logFile = getLogFile(context, fileName)
        return logFile.absolutePath
    }
    
    /**
     * 获取日志目录大小
     */
    fun getLogDirSize(context: Context): Double {
        return try {
            val logDir = getLogDir(context)
            // walkTopDown also counts files in nested directories; dividing the byte total by 1024
            // twice gives mebibytes, e.g. 1,572,864 bytes yields 1.5.
            logDir.walkTopDown()
                .filter { it.isFile }
                .map { it.length() }
                .sum() / 1024.0 / 1024.0 // 转换为MB
        } catch (e: Exception) {
            Log.e(TAG, "获取日志目录大小失败: ${e.message}", e)
            // An error returns 0.0, the same value as an empty directory.
            0.0
        }
    }
    
    private fun getLogFile(context: Context, fileName: String): File {
        val logDir = getLogDir(context)
        return File(logDir, fileName)
    }
    
    /**
     * Resolved afresh on every call, so if external storage becomes unavailable between a write
     * and a read, the two can target different directories.
     */
    private fun getLogDir(context: Context): File {
        val logDir = try {
            // 首先尝试使用应用外部存储目录
            val externalDir = context.getExternalFilesDir(LOG_DIR)
            // && binds tighter than ||, so external storage is used when it is non-null and
            // already exists, or when mkdirs succeeds; a null directory makes the safe call yield
            // null and the check falls through to internal storage.
            if (externalDir != null && externalDir.exists() || externalDir?.mkdirs() == true) {
                Log.d(TAG, "使用外部存储目录: ${externalDir.absolutePath}")
                externalDir
            } else {
                // 如果外部存储不可用，使用内部存储
                val internalDir = File(context.filesDir, LOG_DIR)
                if (!internalDir.exists()) {
                    internalDir.mkdirs()
                }
                Log.d(TAG, "使用内部存储目录: ${internalDir.absolutePath}")
                internalDir
            }
        } catch (e: Exception) {
            // 出现异常时使用内部存储
            val internalDir = File(context.filesDir, LOG_DIR)
            if (!internalDir.exists()) {
                internalDir.mkdirs()
            }
            Log.e(TAG, "获取外部存储失败，使用内部存储: ${internalDir.absolutePath}", e)
            internalDir
        }
        
        Log.d(TAG, "最终日志目录: ${logDir.absolutePath}")
        return logDir
    }
    
    /**
     * 读取日志文件内容，便于复制
     */
    fun readLogFileContent(context: Context, fileName: String = DECRYPT_LOG_FILE): String? {
        return try {
            val logFile = getLogFile(context, fileName)
            if (logFile.exists()) {
                // readText uses UTF-8 and loads the whole file into one string, so a large log is
                // held entirely in memory.
                logFile.readText()
            } else {
                Log.w(TAG, "日志文件不存在: ${logFile.absolutePath}")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "读取日志文件失败: ${e.message}", e)
            null
        }
    }
    
    /**
     * 复制日志内容到剪贴板
     */
    fun copyLogToClipboard(context: Context, fileName: String = DECRYPT_LOG_FILE): Boolean {
        return try {
            // Goes through readLogFileContent, so a missing or unreadable file returns false
            // without touching the clipboard.
            val content = readLogFileContent(context, fileName)
            if (content != null) {
                // If the service is not a ClipboardManager the cast throws, and the catch below
                // turns that into false.
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Debug Log", content)
                clipboard.setPrimaryClip(clip)
                Log.d(TAG, "日志内容已复制到剪贴板，长度: ${content.length}")
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "复制日志到剪贴板失败: ${e.message}", e)
            false
        }
    }
}
