/*
 * Checks the update manifest for the about screen in two passes. Mode 0 runs the network request
 * on the calling thread and posts either an UpdateCheckTask or a mode-1 UpdateChecker to the UI
 * thread. Mode 1 ends the check and shows a short failure toast.
 */
package app.ui2

import android.widget.Toast
import com.dallera.wearstore.JsonUtils
import com.dallera.wearstore.AboutActivity
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class UpdateChecker(val activity: AboutActivity, val mode: Int) : Runnable {

	override fun run() {
		if (mode == 0) {
			// mode0
		try {
			val url = URL("https://download.updates.example/MAIN/update.json")
			val conn = url.openConnection() as HttpURLConnection
			conn.connectTimeout = 5000
			// Any other status ends the check as failed, like an exception.
			if (conn.responseCode == 200) {
				val json = conn.inputStream.bufferedReader().use { it.readText() }
				
				val jsonObj = JSONObject(json)
				
				JsonUtils.serverUpdateInfo = jsonObj

				val appsData = jsonObj.optJSONObject("appsData")
				// A missing appsData or store object gives version 0 and a null object, and both
				// are passed on to UpdateCheckTask.
				val appsVersion = appsData?.optLong("versionCode") ?: 0L
				
				val storeInfo = jsonObj.optJSONObject("store")
				val storeVersion = storeInfo?.optLong("versionCode") ?: 0L
				
				activity.runOnUiThread(UpdateCheckTask(activity, appsVersion, appsData, storeVersion, storeInfo))
			} else {
				// Failure is reported by reposting this class in mode 1, so endUpdateCheck and the
				// toast run on the UI thread.
				activity.runOnUiThread(UpdateChecker(activity, 1))
			}
		} catch (e: Exception) {
			activity.runOnUiThread(UpdateChecker(activity, 1))
		}
		return
		}
		// mode1
        activity.endUpdateCheck()
        Toast.makeText(activity, "检测失败", Toast.LENGTH_SHORT).show()
	}
}
