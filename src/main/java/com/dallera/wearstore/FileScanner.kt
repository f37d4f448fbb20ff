/*
 * Lists finished downloads in the app's external "apk" folder as DownloadedPackage entries, newest
 * first. File names are read as id+version+code plus an extension. The id is either matched
 * against the app list from JsonUtils or, when it is -100, treated as the store's own update
 * package. Files whose id equals a key in DownloadService.progressMap are skipped, so a download
 * still in progress is not listed. Nothing is cached: each call rescans the folder and reloads the
 * JSON.
 */
package com.dallera.wearstore

import android.content.Context
import java.io.File

object FileScanner {
    fun getDownloadedApps(context: Context): List<DownloadedPackage> {
        // 基础路径：context.getExternalFilesDir(null) 通常指向 /storage/emulated/0/Android/data/<包名>/files
        val baseExternalDir = context.getExternalFilesDir(null)

        // 定位到 apk 文件夹：
        val apkDir = File(baseExternalDir, "apk")
        // A missing folder, or one that is not a directory, gives an empty list instead of an
        // error.
        if (!apkDir.exists() || !apkDir.isDirectory) return emptyList()

        val localApps = JsonUtils.loadAppsFromJson(context, false)
        // Task ids are compared with the file id through toString, so the key type only needs a
        // matching string form.
        val activeIds = DownloadService.progressMap.keys

        // listFiles returns null on an I/O error, and the elvis at the end turns that into an
        // empty list.
        return apkDir.listFiles()
            ?.filter {
                // The name is lowercased only for the extension check, so ".APK" also passes. The
                // id below is taken from the unchanged name.
                val fileName = it.name.lowercase()
                val isApkOrZip = fileName.endsWith(".apk") || fileName.endsWith(".zip")

                // 提取当前文件对应的任务 ID
                val currentFileId = it.name.substringBefore("+")

                // 核心逻辑：如果当前文件的 ID 匹配到任何正在运行的任务，就过滤掉
                val isTaskRunning = activeIds.any { taskId -> taskId.toString() == currentFileId }

                // For example, "12+1.0+5.apk" is dropped while key 12 is in progressMap, and kept
                // once the key is gone.
                isApkOrZip && !isTaskRunning
            }
            ?.mapNotNull { file ->
                // 解析文件名，校验长度防止 Crash
                val fileNameRaw = file.name.substringBeforeLast(".")
                // Only the last extension is cut off, so dots inside the version survive.
                // "12+1.0.3+45.apk" gives ["12", "1.0.3", "45"].
                val parts = fileNameRaw.split("+")

                // 更新包 ID 为 -100，普通包是应用 ID
                if (parts.size >= 3) {
                    val fileId = parts[0]
                    val fileVersion = parts[1]
                    // A non-numeric code becomes 0 instead of dropping the file.
                    val fileCode = parts[2].toIntOrNull() ?: 0

                    if (fileId == "-100") {
                        val updateApp = AppInfo(
                            id = -100,
                            name = "磨损市场(更新包)",
                            packageName = context.packageName,
                            version = fileVersion,
                            code = fileCode,
                            icon = "ic_launcher",
                        )
                        DownloadedPackage(updateApp, file)
                    } else {
                        // 普通应用：通过 ID 匹配 JSON 中的信息
                        val real = localApps.find { it.id.toString() == fileId }
                        // When no catalog app has this id, the result is null and mapNotNull drops
                        // the file.
                        real?.let {
                            // Catalog fields are kept, but version and code come from the file
                            // name, so the entry shows what was downloaded, not the catalog's
                            // latest.
                            val updatedRealApp = it.copy(
                                version = fileVersion,
                                code = fileCode
                            )
                            DownloadedPackage(updatedRealApp, file)
                        }
                    }
                } else {
                    // Names with fewer than three "+" segments are ignored.
                    null
                }
            }?.sortedByDescending { it.file.lastModified() } ?: emptyList()
    }
}
