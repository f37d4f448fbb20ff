/*
 * Routes a view click to one of several navigation or install actions chosen by action, casting
 * target and payload to the types that action expects, so a mismatched pair throws
 * ClassCastException at click time. Most actions start DetailActivity with an AppInfo under the
 * "app_data" extra.
 */
package app.ui2

import android.app.Dialog
import android.content.Intent
import android.view.View
import com.dallera.wearstore.AppInfo
import com.dallera.wearstore.DetailActivity
import com.dallera.wearstore.DownloadedPackage
import com.dallera.wearstore.HistoryInfo
import com.dallera.wearstore.MainActivity
import com.dallera.wearstore.ViewUtils
import com.dallera.wearstore.WatchfaceActivity
import com.dallera.wearstore.WfCategoryListActivity

class ClickHandler(val target: Any, val payload: Any, val action: Int) : View.OnClickListener {
	override fun onClick(view: View) {
		when (action) {
			0 -> { // DetailActivity
			val activity = target as DetailActivity
			val app = payload as AppInfo
			val intent = Intent(activity, DetailActivity::class.java)
				intent.putExtra("app_data", app)
				activity.startActivity(intent)
			}
			1 -> { // redirect to DetailActivity
			val adapter = target as HistoryAdapter
			val historyApp = payload as HistoryInfo
			// The detail entry is the adapter's current app with version, code, minSdk, size and
			// downloadUrl replaced by the history entry's, and the intent is flagged with
			// from_history.
			val app = adapter.appInfo.copy(version = historyApp.version, 
					code = historyApp.code, 
					minSdk = historyApp.minSdk, 
					size = historyApp.size, 
					downloadUrl = historyApp.downloadUrl)
			val intent = Intent(view.context, DetailActivity::class.java)
				intent.putExtra("app_data", app)
				intent.putExtra("from_history", true)
				view.context.startActivity(intent)
			}
			2 -> { // MainActivity
			val activity = target as MainActivity
			val dialog = payload as Dialog
			// The loading layer is made visible before the dialog is dismissed and loadData runs.
			activity.loadingLayer.visibility = View.VISIBLE
				dialog.dismiss()
				activity.loadData()
			}
			3 -> {
			val fragment = target as MineFragment
			val app = payload as AppInfo
			val intent = Intent(fragment.context, DetailActivity::class.java)
				intent.putExtra("app_data", app)
				fragment.startActivity(intent)
			}
			4 -> {
			val fragment = target as MineFragment
			val pkg = payload as DownloadedPackage
				// The downloaded package's file goes to ViewUtils.installApk; requireContext
				// throws if the fragment is not attached.
				ViewUtils.installApk(fragment.requireContext(), pkg.file)
			}
			5 -> {
			// The context comes from target, not from the clicked view, whose parameter this local
			// shadows.
			val view = target as View
			val app = payload as AppInfo
			val context = view.context
			val intent = Intent(view.context, DetailActivity::class.java)
				intent.putExtra("app_data", app)
				context.startActivity(intent)
			}
			6 -> { // WatchfaceActivity
			val activity = target as WatchfaceActivity
			val categoryName = payload as String
			val intent = Intent(activity, WfCategoryListActivity::class.java)
				intent.putExtra("WF_CATEGORY", categoryName)
				activity.startActivity(intent)
			}
			else -> { // redirect to DetailActivity
			val activity = target as WatchfaceActivity
			val app = payload as AppInfo
			val intent = Intent(activity, DetailActivity::class.java)
				intent.putExtra("app_data", app)
				activity.startActivity(intent)
			}
		}
	}
}
