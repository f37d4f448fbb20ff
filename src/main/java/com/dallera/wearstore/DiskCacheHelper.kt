/*
 * Maps each URL to a file in an app-specific "cache" folder and fills that file by download.
 * downloadToCache writes to a sibling ".tmp" file and renames it over the target only after a
 * complete, non-empty body has arrived.
 */
package com.dallera.wearstore

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

object DiskCacheHelper {
    /**
     * 从 URL 获取对应的本地缓存文件对象
     */
    fun getCacheFile(context: Context, url: String): File {
        val rootDir = File(context.getExternalFilesDir(null), "cache")
        if (!rootDir.exists()) rootDir.mkdirs()
        
        // MD5 of the URL's bytes in lowercase hex, always 32 characters, so one URL always maps to
        // one file.
        val name = MessageDigest.getInstance("MD5")
            .digest(url.toByteArray())
            .toHex()
        return File(rootDir, name)
    }

    /**
     * 检查缓存是否存在且有效
     */
    fun isCached(context: Context, url: String): Boolean {
        val file = getCacheFile(context, url)
        return file.exists() && file.length() > 0
    }

    /**
     * 下载文件到指定缓存路径
     * @return 是否下载成功
     * 使用临时文件+重命名的方式，确保下载过程中断不会损坏原缓存。
     */
    fun downloadToCache(urlStr: String, targetFile: File): Boolean {
        val tempFile = File(targetFile.absolutePath + ".tmp")
        var connection: HttpURLConnection? = null
        return try {
            val url = URL(urlStr)
            connection = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 10000
                readTimeout = 10000
                instanceFollowRedirects = true
            }
            // Any status but 200 returns false and leaves the existing cache file untouched.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                // 先写入临时文件
                url.openStream().use { input ->
                    FileOutputStream(tempFile).use { output ->
                        input.copyTo(output)
                    }
                }
                // 下载完成且校验文件不为空，才重命名到目标路径
                if (tempFile.exists() && tempFile.length() > 0) {
                    // The old file is deleted first so the rename has nothing in its way; the
                    // rename's result is what the method returns.
                    if (targetFile.exists()) targetFile.delete()
                    tempFile.renameTo(targetFile)
                } else false
            } else false
        } catch (e: Exception) {
            // A bad URL, a 10-second timeout or a write error lands here, and the partial temp
            // file is removed.
            if (tempFile.exists()) tempFile.delete()
            false
        } finally {
            connection?.disconnect()
        }
    }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
