/*
 * Downloads the apps data from url as UTF-8 text on whatever thread runs this Runnable. Only when
 * JsonUtils.isValidAppsJson accepts the text is it stored through JsonUtils.updateLocalJson. After
 * that, versionCode is saved under apps_version_code in store_prefs, which is the value
 * UpdateCheckCoroutine reads back. A non-200 response or rejected text changes nothing, and
 * exceptions are only printed.
 */
package app.ui2

import android.content.Context
import com.dallera.wearstore.NewVersionActivity
import com.dallera.wearstore.JsonUtils
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

// Downloads the apps data, stores it when valid and remembers its version code
class StoreUpdateFetcher(private val url: String, private val activity: NewVersionActivity, private val versionCode: Long) : Runnable {
    override fun run() {
        try {
            val url: URL = URL(url)
            val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
            if (conn.responseCode != 200) return
            val reader: BufferedReader = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 8192)
            val json: String = reader.use { it.readText() }
            // Validation runs before any write, so a rejected download neither replaces the stored
            // data nor advances the saved version.
            if (!JsonUtils.isValidAppsJson(json)) return
            JsonUtils.updateLocalJson(activity, json)
            val store = activity.getSharedPreferences("store_prefs", Context.MODE_PRIVATE)
            // The version is saved only after the data has been stored, so an exception in
            // updateLocalJson leaves the old version code in place.
            store.edit().putLong("apps_version_code", versionCode).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
