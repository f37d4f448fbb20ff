/*
 * Suspending loaders for the detail and main screens. loadDetailStore caches an app's screenshots
 * and then runs a UI step. loadMainStore fetches the server update manifest, checks for a newer
 * store build and for newer app data, and reports the outcome on the main dispatcher. The outcome
 * is the mode passed to MainActivityCoroutine: 0 for a newer store version, 1 for a processed
 * manifest, 2 for a non-200 status and 3 for any exception.
 */
package app.ui2

import android.content.Context
import android.os.Build
import com.dallera.wearstore.DetailActivity
import com.dallera.wearstore.DiskCacheHelper
import com.dallera.wearstore.JsonUtils
import com.dallera.wearstore.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.json.JSONObject

suspend fun loadDetailStore(activity: DetailActivity) {
    try {
        for (url in activity.currentApp.screenshots) {
        	// Relative paths under assets/images/ get the server base prefixed and anything else
        	// is kept as is; only URLs starting with http are cached, so other values are skipped.
        	val fullUrl = if (url.startsWith("assets/images/")) {
                "https://www.updates.example/$url"
            } else {
                url
            }
        	if (fullUrl.startsWith("http")) {
			DiskCacheHelper.downloadToCache(fullUrl, DiskCacheHelper.getCacheFile(activity, fullUrl))
            	}
        }

        // Reached only when every download succeeds; one exception stops the loop and skips this
        // UI step, leaving just a stack trace.
        withContext(Dispatchers.Main) {
            ViewVisibilityCoroutine(activity, null, 3).invokeSuspend(Unit)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

suspend fun loadMainStore(activity: MainActivity) {
    try {
		yield()

		val connection = URL("https://download.updates.example/MAIN/update.json").openConnection() as HttpURLConnection
		connection.connectTimeout = 5000
		connection.readTimeout = 5000
		
		if (connection.responseCode == 200) {
		    val json = connection.inputStream.bufferedReader().use { it.readText() }
		    val updateInfo = JSONObject(json)
		    
		    JsonUtils.serverUpdateInfo = updateInfo

		// store
		val storeInfoJson = updateInfo.optJSONObject("store")
		if (storeInfoJson != null) {
			// optLong yields 0 when versionCode is absent, so a manifest without it never reports
			// a newer store build over a positive installed code.
			val newVersionCode = storeInfoJson.optLong("versionCode")
			val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
			val currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
		            packageInfo.longVersionCode
		        } else {
		            @Suppress("DEPRECATION")
		            packageInfo.versionCode.toLong()
		        }
			if (newVersionCode > currentVersionCode) {
				withContext(Dispatchers.Main) {
		            MainActivityCoroutine(activity, null, 0).invokeSuspend(Unit)
				}
				// Returning here skips both the app-data check and the mode-1 report.
				return
			}
		}

		// apps
		val appsData = updateInfo.optJSONObject("appsData")
		if (appsData != null) {
			val appsVersion = appsData.optLong("versionCode")

			val prefs = activity.getSharedPreferences("store_prefs", Context.MODE_PRIVATE)
			// With no stored code the default 0 means any positive manifest version triggers a
			// download; for example, 3 > 0.
			val localVersion = prefs.getLong("apps_version_code", 0)
			
			if (appsVersion > localVersion) {
			    val downloadUrl = appsData.optString("downloadUrl")
			    val appsConnection = URL(downloadUrl).openConnection() as HttpURLConnection
			    if (appsConnection.responseCode == 200) {
			        val data = appsConnection.inputStream.bufferedReader().use { it.readText() }
			        if (JsonUtils.isValidAppsJson(data)) {
			        	JsonUtils.updateLocalJson(activity, data)
			            // The version is saved only after the data passes isValidAppsJson and has
			            // been written, so an invalid download is retried on the next load.
			            activity.getSharedPreferences("store_prefs", Context.MODE_PRIVATE).edit().putLong("apps_version_code", appsVersion).apply()
				    	activity.refreshApps()
						}
					}
				}
			}

			withContext(Dispatchers.Main) {
				MainActivityCoroutine(activity, null, 1).invokeSuspend(Unit)
			}
		} else {
			withContext(Dispatchers.Main) {
				MainActivityCoroutine(activity, null, 2).invokeSuspend(Unit)
			}
		}	
	} catch (e: Exception) {
		withContext(Dispatchers.Main) {
			MainActivityCoroutine(activity, null, 3).invokeSuspend(Unit)
		}
	}
}
