/*
 * Reads the app catalogue from a JSON file in internal storage, builds an AppInfo for each entry
 * and can drop apps that the running Android version cannot install. The first successful parse is
 * kept in cachedList, so later loads skip the file and only apply the filter. updateLocalJson
 * replaces the file and clears that cache, so the next load reads the new contents.
 * isValidAppsJson is a shallow shape check on text, and a version number for the catalogue is kept
 * separately in SharedPreferences.
 */
package com.dallera.wearstore

import android.content.Context
import android.os.Build
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON 工具类
 * 负责从本地存储读取应用列表数据，并执行兼容性过滤。
 */
object JsonUtils {
    private const val REMOTE_FILE_NAME = "remote_apps.json"
    private const val PREF_NAME = "store_prefs"
    private const val KEY_APPS_VERSION = "apps_version_code"
    /**
     * Holds the unfiltered list and stays null until a parse finishes without error; filtering is
     * redone on every call.
     */
    private var cachedList: List<AppInfo>? = null
    
    // 更新检查地址
    const val UPDATE_URL = "https://download.store-host.example/MAIN/update.json"
    
    // 缓存从服务器获取到的更新信息
    var serverUpdateInfo: JSONObject? = null

    // 获取本地记录的 apps.json 版本号
    fun getLocalAppsVersion(context: Context): Long {
        val sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Returns 0 when no version has been saved.
        return sp.getLong(KEY_APPS_VERSION, 0)
    }

    // 保存新的 apps.json 版本号
    fun saveLocalAppsVersion(context: Context, version: Long) {
        val sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // apply() writes in the background, but the new value is seen at once by later reads.
        sp.edit().putLong(KEY_APPS_VERSION, version).apply()
    }

    /**
     * 加载应用列表
     * @param context 上下文
     * @param filterCompatible 是否进行当前系统版本兼容性过滤
     */
    fun loadAppsFromJson(context: Context, filterCompatible: Boolean = true): List<AppInfo> {
        // 如果内存中已有缓存，则直接返回（避免重复解析 JSON）
        cachedList?.let { 
            // One cache serves both flag values, because filtering is always applied to the full
            // list.
            return if (filterCompatible) performFilter(it) else it 
        }

        val list = mutableListOf<AppInfo>()
        val localFile = File(context.filesDir, REMOTE_FILE_NAME)

        // A missing file returns an empty list and leaves the cache null, so the next call checks
        // the file again.
        if (!localFile.exists()) return list

        try {
            // Any exception, such as bad JSON or an element that is not an object, ends the whole
            // parse. Entries added before the failure are still returned, but cachedList is not
            // set, so the next call parses again.
            val content = localFile.readText()
            val jsonArray = JSONArray(content)
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                val downloadUrl = obj.optString("downloadUrl")
                val versionStr = obj.optString("version")
                // The check ignores case; version "1.2" with a link ending in ".ZIP" becomes
                // "[分包]1.2".
                val finalVersion = if (downloadUrl.lowercase().endsWith(".zip")) {
                    "[分包]$versionStr"
                } else {
                    versionStr
                }
                
                // 解析历史版本列表
                val historyList = mutableListOf<HistoryInfo>()
                // A missing or non-array historyVersion gives an empty history list.
                val histArr = obj.optJSONArray("historyVersion")
                if (histArr != null) {
                    for (j in 0 until histArr.length()) {
                        val h = histArr.getJSONObject(j)
                        // Missing keys become 0 or the empty string through the opt getters, and
                        // are not treated as errors.
                        historyList.add(HistoryInfo(
                            version = h.optString("version"),
                            code = h.optInt("code"),
                            minSdk = h.optInt("minSdk"),
                            size = h.optString("size"),
                            downloadUrl = h.optString("downloadUrl")
                        ))
                    }
                }

                // The JSON key "package" is stored as packageName.
                list.add(AppInfo(
                    id = obj.optLong("id"),
                    name = obj.optString("name"),
                    packageName = obj.optString("package"),
                    version = finalVersion,
                    code = obj.optInt("code"),
                    minSdk = obj.optInt("minSdk"), 
                    size = obj.optString("size"),
                    icon = obj.optString("icon"), 
                    screenshots = mutableListOf<String>().apply {
                        val arr = obj.optJSONArray("screenshots")
                        if (arr != null) {
                            for (j in 0 until arr.length()) {
                                add(arr.getString(j))
                            }
                        }
                    },
                    description = obj.optString("description"),
                    category = obj.optString("category"),
                    wfCategory = obj.optString("wfCategory"),
                    developer = obj.optString("developer"),
                    contributor = obj.optString("contributor", ""),
                    downloadUrl = downloadUrl,
                    keywords = mutableListOf<String>().apply {
                        val arr = obj.optJSONArray("keywords")
                        if (arr != null) {
                            for (j in 0 until arr.length()) {
                                add(arr.getString(j))
                            }
                        }
                    },
                    historyVersion = historyList,
                    addedTime = obj.optLong("addedTime"),
                    updateTime = obj.optString("updateTime"),
                    phoneLink = obj.optString("phoneLink", ""),
                    recommendIds = mutableListOf<Long>().apply {
                        val arr = obj.optJSONArray("recommendIds")
                        if (arr != null) {
                            for (j in 0 until arr.length()) {
                                // getLong throws if an element cannot be read as a number, and
                                // that ends the whole parse.
                                add(arr.getLong(j))
                            }
                        }
                    },
                    modAuthor = obj.optString("modAuthor", "")
                ))
            }
            // Set only after every entry has been parsed.
            cachedList = list
        } catch (e: Exception) {
            // Failures are only logged; the caller gets whatever was parsed before the error.
            e.printStackTrace()
        }
        return if (filterCompatible) performFilter(list) else list
    }

    // 过滤掉与当前系统版本不兼容的应用
    private fun performFilter(input: List<AppInfo>): List<AppInfo> {
        val currentSdk = Build.VERSION.SDK_INT
        // An app is kept if its own minSdk fits or any of its history versions fits. With SDK 30,
        // an app at minSdk 33 that has a history entry at minSdk 26 is kept. A minSdk missing from
        // the JSON reads as 0 and always passes.
        return input.filter { app ->
            if (app.minSdk <= currentSdk) return@filter true
            app.historyVersion.any { it.minSdk <= currentSdk }
        }
    }

    @Throws(IOException::class)
    fun updateLocalJson(context: Context, newJson: String) {
        val file = File(context.filesDir, REMOTE_FILE_NAME)
        // Replaces the whole file; an IOException reaches the caller, and the cache is then left
        // as it was.
        file.writeText(newJson)
        // Cleared only after a successful write, so the next load parses the new file.
        cachedList = null // 重新写入后清除缓存
    }

    fun isValidAppsJson(jsonStr: String): Boolean {
        return try {
            val arr = JSONArray(jsonStr)
            // Only the first element is checked for a "package" key; an empty array counts as
            // invalid.
            if (arr.length() > 0) {
                val first = arr.getJSONObject(0)
                // If the first element is not an object, getJSONObject throws and the catch below
                // returns false.
                first.has("package")
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }
}
