/*
 * Fetches the update manifest, keeps the parsed object in JsonUtils.serverUpdateInfo and gathers
 * two version pairs. The first pair is the manifest's store.versionCode and the installed
 * package's version code. The second is appsData.versionCode and the apps_version_code that
 * StoreUpdateFetcher saves in store_prefs. All four numbers go to ViewVisibilityContinuation with
 * updateBanner on the main dispatcher, while any exception instead runs ViewVisibilityCoroutine
 * with mode 0. Network and parsing run on the caller's dispatcher.
 */
package app.ui2

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import com.dallera.wearstore.JsonUtils
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

// Fetches the update manifest and shows the store and apps data versions on the main thread
class UpdateCheckCoroutine(private val fragment: HomeFragment, private val updateBanner: View) {
    suspend operator fun invoke() {
        // Returns at once, without touching the banner, when the fragment is not attached to a
        // context.
        val ctx: Context = fragment.context
            ?: return
        try {
            val url: URL = URL("https://download.example/MAIN/update.json")
            val connection = url.openConnection() as HttpURLConnection
            // A timeout after 3 seconds throws and lands in the catch, which updates the banner on
            // the main thread.
            connection.setConnectTimeout(3000)
            connection.setReadTimeout(3000)
            // A non-200 response updates nothing, since neither main-thread block runs.
            if (connection.getResponseCode() == 200) {
                val inputStream: InputStream = connection.getInputStream()
                val storeJson = (
                    java.io.BufferedReader(java.io.InputStreamReader(inputStream, Charsets.UTF_8), 8192)
                )
                    .use { br ->
                        br.readText()
                    }
                val storeJsonObj = JSONObject(storeJson)
                JsonUtils.serverUpdateInfo = storeJsonObj
                val storeInfo: JSONObject? = storeJsonObj.optJSONObject("store")
                // A missing store section gives 0, and optLong also returns 0 when versionCode is
                // missing or not numeric, e.g. {"store":{}} gives 0.
                val storeCode: Long = if (storeInfo != null) storeInfo.optLong("versionCode") else 0L
                val pm: PackageManager = ctx.getPackageManager()
                val pkg: PackageInfo = pm.getPackageInfo(ctx.getPackageName(), 0)
                // longVersionCode exists from API 28 on; older versions use the deprecated int
                // versionCode, widened to Long.
                val localStoreCode: Long = if (Build.VERSION.SDK_INT >= 28) {
                    pkg.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    pkg.versionCode.toLong()
                }
                val appsSection: JSONObject? = storeJsonObj.optJSONObject("appsData")
                val appsCodeFromJson: Long = if (appsSection != null) appsSection.optLong("versionCode") else 0L
                val sp: SharedPreferences = ctx.getSharedPreferences("store_prefs", Context.MODE_PRIVATE)
                // Defaults to 0 until StoreUpdateFetcher has saved an apps data version.
                val localAppsCode: Long = sp.getLong("apps_version_code", 0L)
                val dispatcher: CoroutineDispatcher = (
                    Dispatchers.Main
                )
                withContext(dispatcher) {
                    ViewVisibilityContinuation(storeCode, localStoreCode, appsCodeFromJson, localAppsCode, updateBanner, null).invokeSuspend(Unit)
                }
            }
        } catch (err: Exception) {
            val dispatcher: CoroutineDispatcher = (
                Dispatchers.Main
            )
            withContext(dispatcher) {
                ViewVisibilityCoroutine(updateBanner, null, 0).invokeSuspend(Unit)
            }
        }
    }
}
