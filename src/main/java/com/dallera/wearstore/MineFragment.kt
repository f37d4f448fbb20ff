/*
 * Builds a tab with three summary cards for download tasks, available updates and downloaded
 * packages. Each card shows only the first item of its source and links to a full list screen. It
 * also has buttons for install-method help, clearing the image cache and the about screen. In
 * onResume, two broadcast receivers are registered and all three cards are refreshed; onPause
 * unregisters the receivers, so broadcasts only redraw cards while the fragment is resumed. The
 * download and update cards keep their single item view when its tag matches the first item's id,
 * and otherwise rebuild it.
 */
package com.dallera.wearstore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Outline
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import java.io.File

/**
 * Card views are bound in onCreateView. The three refresh methods then fill them from
 * DownloadService, the locally stored app list and FileScanner.
 */
class MineFragment : BaseFragment() {

    private lateinit var rootScroll: NestedScrollView
    private lateinit var cardDM: View
    private lateinit var containerDM: LinearLayout
    private lateinit var tvMoreIconDM: TextView

    private lateinit var cardUpdate: View
    private lateinit var containerUpdates: LinearLayout
    private lateinit var tvMoreIconUpdate: TextView

    private lateinit var cardDownloaded: View
    private lateinit var containerDownloaded: LinearLayout
    private lateinit var tvMoreIconDownloaded: TextView

    /**
     * Holds the result of the most recent checkAppUpdates call and is replaced on every call,
     * including with an empty list. It stays empty until the first check runs.
     */
    private var updateList: List<AppInfo> = emptyList()

    /**
     * rootScroll is lateinit, so calling this before onCreateView has run throws
     * UninitializedPropertyAccessException.
     */
    override fun getRootScrollView(): NestedScrollView? = rootScroll

    /**
     * Redraws only the download and downloaded cards, leaving the updates card as it was.
     */
    private val progressReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The refresh methods use requireContext and the bound views, and requireContext
            // throws when the fragment is not attached, so late broadcasts are dropped here.
            if (!isAdded) return
            updateDownloadManagerUi()
            checkDownloadedFiles()
        }
    }

    /**
     * Rebuilds all three cards, in the same order as onResume.
     */
    private val refreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (!isAdded) return
            checkAppUpdates()
            updateDownloadManagerUi()
            checkDownloadedFiles()
        }
    }

    /**
     * Assigns every lateinit view field, so the refresh methods and receivers must only run after
     * this returns.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_mine, container, false)
        rootScroll = view.findViewById(R.id.mine_root_scroll)
        val mainContainer = view.findViewById<LinearLayout>(R.id.mine_container)

        cardDM = view.findViewById(R.id.card_download_manager)
        containerDM = view.findViewById(R.id.container_dm_item)
        tvMoreIconDM = view.findViewById(R.id.tv_more_icon_dm)

        cardUpdate = view.findViewById(R.id.card_update_group)
        containerUpdates = view.findViewById(R.id.container_update_item)
        tvMoreIconUpdate = view.findViewById(R.id.tv_more_icon)

        cardDownloaded = view.findViewById(R.id.card_downloaded_group)
        containerDownloaded = view.findViewById(R.id.container_downloaded_item)
        tvMoreIconDownloaded = view.findViewById(R.id.tv_more_icon_downloaded)

        val header = view.findViewById<View>(R.id.mine_header)
        val titleView = view.findViewById<TextView>(R.id.tv_mine_title)
        ViewUtils.formatGreenHeader(header, titleView)

        ViewUtils.applyRoundEdgePadding(mainContainer, 80, true)
        
        // The header row and the more icon share one listener per card, so both open the same
        // screen.
        val jumpToUpdates = View.OnClickListener { jumpToUpdatesList() }
        view.findViewById<View>(R.id.layout_update_header)?.setOnClickListener(jumpToUpdates)
        tvMoreIconUpdate.setOnClickListener(jumpToUpdates)

        val jumpToDM = View.OnClickListener { startActivity(Intent(context, DownloadManagerActivity::class.java)) }
        view.findViewById<View>(R.id.layout_dm_header)?.setOnClickListener(jumpToDM)
        tvMoreIconDM.setOnClickListener(jumpToDM)

        val jumpToDownloaded = View.OnClickListener { startActivity(Intent(context, DownloadedActivity::class.java)) }
        view.findViewById<View>(R.id.layout_downloaded_header)?.setOnClickListener(jumpToDownloaded)
        tvMoreIconDownloaded.setOnClickListener(jumpToDownloaded)

        // Unlike the header rows above, these lookups have no safe call, so the layout must
        // contain these three ids.
        view.findViewById<View>(R.id.btn_to_install_method).setOnClickListener {
            startActivity(Intent(context, InstallMethodActivity::class.java))
        }
        view.findViewById<View>(R.id.btn_clear_cache).setOnClickListener { clearImageCache() }
        view.findViewById<View>(R.id.btn_to_about).setOnClickListener {
            startActivity(Intent(context, AboutActivity::class.java))
        }

        return view
    }

    /**
     * Both branches put an ArrayList under "update_list", so UpdatesActivity gets a list even when
     * no updates were found; the copy also keeps later changes to updateList out of the intent.
     */
    private fun jumpToUpdatesList() {
        if (updateList.isNotEmpty()) {
            val intent = Intent(context, UpdatesActivity::class.java).apply {
                putExtra("update_list", ArrayList(updateList))
            }
            startActivity(intent)
        } else {
            val intent = Intent(context, UpdatesActivity::class.java).apply {
                putExtra("update_list", ArrayList<AppInfo>())
            }
            startActivity(intent)
        }
    }

    /**
     * Deletes the cache folder under the app's external files directory, recreates it and
     * refreshes all three cards. If deleteRecursively returns false, nothing is shown and no card
     * is refreshed.
     */
    private fun clearImageCache() {
        try {
            val cacheDir = File(requireContext().getExternalFilesDir(null), "cache")
            if (cacheDir.exists() && cacheDir.isDirectory) {
                val deleted = cacheDir.deleteRecursively()
                if (deleted) {
                    cacheDir.mkdirs()
                    Toast.makeText(context, "图片缓存清理完成", Toast.LENGTH_SHORT).show()
                    checkAppUpdates()
                    updateDownloadManagerUi()
                    checkDownloadedFiles()
                }
            } else {
                Toast.makeText(context, "暂无缓存数据", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // Any exception from the context lookup or the deletion ends in a failure toast
            // instead of propagating.
            Toast.makeText(context, "清理失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows only DownloadService.downloadTasks[0], and the more icon only appears when there is
     * more than one task.
     */
    private fun updateDownloadManagerUi() {
        if (!isAdded) return

        cardDM.visibility = View.VISIBLE
        val allTasks = DownloadService.downloadTasks

        if (allTasks.isEmpty()) {
            containerDM.removeAllViews()
            val emptyTv = TextView(context).apply {
                text = "暂无下载任务"
                setTextColor(Color.parseColor("#8E918F"))
                gravity = Gravity.CENTER
                // Converts 18 dp to pixels; at density 2.0 this gives 36 px of top and bottom
                // padding.
                val p = (18 * resources.displayMetrics.density).toInt()
                setPadding(0, p, 0, p)
            }
            containerDM.addView(emptyTv)
            tvMoreIconDM.visibility = View.GONE
            return
        }

        val data = allTasks[0]
        // The empty-state TextView has no tag, so it never matches a task id and is replaced. A
        // progress broadcast for the same first task finds a matching tag and only updates the bar
        // and texts, without inflating again.
        var view = if (containerDM.childCount > 0) containerDM.getChildAt(0) else null

        if (view == null || view.tag != data.taskId) {
            containerDM.removeAllViews()
            view = layoutInflater.inflate(R.layout.item_download_manager, containerDM, false)
            view.tag = data.taskId
            // Clears the inflated item's own background and padding before scaleCardAsUnit runs,
            // so the item adds none of its own around its content.
            view.background = null
            view.setPadding(0, 0, 0, 0)
            
            ViewUtils.scaleCardAsUnit(view, true)
            containerDM.addView(view)
        }

        view?.let { v ->
            val ivIcon = v.findViewById<ImageView>(R.id.iv_dm_icon)
            
            v.findViewById<TextView>(R.id.tv_dm_name).text = data.name
            // With version "1.2" and code 12, this shows "1.2(12)".
            v.findViewById<TextView>(R.id.tv_dm_version).text = "${data.version}(${data.code})"

            // Task id -100 uses the launcher mipmap instead of an asset icon. Its info area opens
            // AboutActivity instead of a detail page.
            if (data.taskId == -100L) {
                ivIcon.setImageResource(R.mipmap.ic_launcher)
                // Clip the store's own launcher icon with a rounded outline
                ivIcon.outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        // The corner radius is a quarter of the width; a 48 px icon gets 12 px
                        // corners.
                        outline.setRoundRect(0, 0, view.width, view.height, view.width / 4f)
                    }
                }
                ivIcon.clipToOutline = true
            } else {
                ivIcon.loadFromAssets(data.icon, true)
            }

            // A task with no progress entry shows 0%.
            val progress = DownloadService.progressMap[data.taskId] ?: 0
            val pb = v.findViewById<ProgressBar>(R.id.dm_pb)
            val tvProgress = v.findViewById<TextView>(R.id.tv_dm_progress_text)

            // -1 marks a queued task
            if (progress == -1) {
                pb.progress = 0
                tvProgress.text = "排队中"
            } else {
                pb.progress = progress
                tvProgress.text = "$progress%"
            }

            // Reloads the app list on each click and looks the task up by id. If no app has that
            // id, the click does nothing.
            v.findViewById<View>(R.id.btn_dm_info_area).setOnClickListener {
                if (data.taskId == -100L) {
                    startActivity(Intent(context, AboutActivity::class.java))
                } else {
                    val apps = JsonUtils.loadAppsFromJson(requireContext(), false)
                    apps.find { app -> app.id == data.taskId }?.let { fullApp ->
                        val intent = Intent(context, DetailActivity::class.java).apply {
                            putExtra("app_data", fullApp)
                        }
                        startActivity(intent)
                    }
                }
            }

            // Only sends the cancel action with the task id to DownloadService. The card is not
            // changed here; it redraws when a receiver fires or on the next resume.
            v.findViewById<View>(R.id.btn_dm_cancel_card).setOnClickListener {
                context?.startService(Intent(context, DownloadService::class.java).apply {
                    action = "com.dallera.wearstore.ACTION_CANCEL"
                    putExtra("appId", data.taskId)
                })
            }
        }

        tvMoreIconDM.visibility = if (allTasks.size > 1) View.VISIBLE else View.GONE
    }

    /**
     * For each stored app, collects the current release plus historyVersion and keeps versions
     * whose minSdk is at or below the device SDK. It then takes the highest code and lists the app
     * if that code beats the installed one. Example: installed code 10, current code 15 with
     * minSdk 30, history code 12 with minSdk 26, device SDK 28; code 15 is filtered out, so 12 is
     * picked and listed.
     */
    private fun checkAppUpdates() {
        if (!isAdded) return
        val context = requireContext()
        val localApps = JsonUtils.loadAppsFromJson(context, true)
        val pm = requireContext().packageManager
        val currentSdk = Build.VERSION.SDK_INT

        val detectedUpdates = mutableListOf<AppInfo>()
        localApps.forEach { app ->
            try {
                // getPackageInfo throws for packages that are not installed. The empty catch then
                // skips the app, so only installed apps can appear as updates.
                val info = pm.getPackageInfo(app.packageName, 0)
                // longVersionCode exists from API 28; older devices fall back to the int
                // versionCode widened to Long.
                val installedCode = if (Build.VERSION.SDK_INT >= 28) {
                    info.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    info.versionCode.toLong()
                }

                val allAvailable = mutableListOf<HistoryInfo>()
                allAvailable.add(HistoryInfo(app.version, app.code, app.minSdk, app.size, app.downloadUrl))
                allAvailable.addAll(app.historyVersion)

                val compatibleVersions = allAvailable.filter { it.minSdk <= currentSdk }
                val bestVersion = compatibleVersions.maxByOrNull { it.code }

                if (bestVersion != null && bestVersion.code > installedCode) {
                    // The copy carries the chosen version's fields, so the card text and the
                    // detail screen show the compatible version, not necessarily the newest
                    // release.
                    detectedUpdates.add(app.copy(
                        version = bestVersion.version,
                        code = bestVersion.code,
                        minSdk = bestVersion.minSdk,
                        size = bestVersion.size,
                        downloadUrl = bestVersion.downloadUrl
                    ))
                }
            } catch (e: Exception) {
            }
        }

        // Stored before the empty check, so the header click sees an empty list when nothing was
        // found.
        updateList = detectedUpdates

        if (detectedUpdates.isEmpty()) {
            containerUpdates.removeAllViews()
            val noUpdateTv = TextView(context).apply {
                text = "所有应用已是最新"
                setTextColor(Color.parseColor("#8E918F"))
                gravity = Gravity.CENTER
                val p = (18 * resources.displayMetrics.density).toInt()
                setPadding(0, p, 0, p)
            }
            containerUpdates.addView(noUpdateTv)
            tvMoreIconUpdate.visibility = View.GONE
            return
        }

        val data = detectedUpdates[0]
        var view = if (containerUpdates.childCount > 0) containerUpdates.getChildAt(0) else null

        // Tagged with the app id, so the same first update keeps its view across refreshes.
        if (view == null || view.tag != data.id) {
            containerUpdates.removeAllViews()
            view = layoutInflater.inflate(R.layout.item_app_update_task, containerUpdates, false)
            view.tag = data.id
            view.background = null
            view.setPadding(0, 0, 0, 0)
            
            ViewUtils.scaleCardAsUnit(view, true)
            containerUpdates.addView(view)
        }

        view?.let { v ->
            v.findViewById<TextView>(R.id.tv_up_name).text = data.name
            v.findViewById<TextView>(R.id.tv_up_version).text = "${data.version}(${data.code})"
            v.findViewById<ImageView>(R.id.iv_up_icon).loadFromAssets(data.icon, true)
            // Opens DetailActivity with the adjusted copy, not the stored entry.
            v.setOnClickListener {
                val intent = Intent(context, DetailActivity::class.java).apply { putExtra("app_data", data) }
                startActivity(intent)
            }
        }

        // The more icon only appears when at least two updates were found.
        tvMoreIconUpdate.visibility = if (detectedUpdates.size > 1) View.VISIBLE else View.GONE
    }

    /**
     * Shows the first file reported by FileScanner, and clicking the card passes that file to
     * ViewUtils.installApk.
     */
    private fun checkDownloadedFiles() {
        if (!isAdded) return
        val files = FileScanner.getDownloadedApps(requireContext())

        cardDownloaded.visibility = View.VISIBLE
        // Emptied before either branch, so the container only holds what this call adds.
        containerDownloaded.removeAllViews()

        if (files.isEmpty()) {
            val emptyTv = TextView(context).apply {
                text = "暂无安装包"
                setTextColor(Color.parseColor("#8E918F"))
                gravity = Gravity.CENTER
                val p = (18 * resources.displayMetrics.density).toInt()
                setPadding(0, p, 0, p)
            }
            containerDownloaded.addView(emptyTv)
            tvMoreIconDownloaded.visibility = View.GONE
            return
        }

        val data = files[0]
        var view = if (containerDownloaded.childCount > 0) containerDownloaded.getChildAt(0) else null

        if (view == null || view.tag != data.app.id) {
            containerDownloaded.removeAllViews()
            view = layoutInflater.inflate(R.layout.item_downloaded_app, containerDownloaded, false)
            view.tag = data.app.id
            view.background = null
            view.setPadding(0, 0, 0, 0)
            
            ViewUtils.scaleCardAsUnit(view, true)
            containerDownloaded.addView(view)
        }

        view?.let { v ->
            v.findViewById<TextView>(R.id.tv_dl_name).text = data.app.name
            v.findViewById<TextView>(R.id.tv_dl_version).text = "${data.app.version}(${data.app.code})"
            
            val ivIcon = v.findViewById<ImageView>(R.id.iv_dl_icon)
            
            // Same -100 id handling as the download card: the launcher mipmap with rounded
            // clipping instead of an asset icon.
            if (data.app.id == -100L) {
                ivIcon.setImageResource(R.mipmap.ic_launcher)
                // Clip the store's own launcher icon with a rounded outline
                ivIcon.outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setRoundRect(0, 0, view.width, view.height, view.width / 4f)
                    }
                }
                ivIcon.clipToOutline = true
            } else {
                ivIcon.loadFromAssets(data.app.icon, true)
            }

            v.setOnClickListener {
                ViewUtils.installApk(requireContext(), data.file)
            }
        }
        tvMoreIconDownloaded.visibility = if (files.size > 1) View.VISIBLE else View.GONE
    }

    /**
     * Broadcasts sent while paused are missed, because receivers are only registered between
     * onResume and onPause. The three direct calls below bring the cards up to date.
     */
    override fun onResume() {
        super.onResume()
        
        requireContext().registerReceiver(progressReceiver, IntentFilter("com.dallera.wearstore.PROGRESS_UPDATE"), Context.RECEIVER_EXPORTED)
        
        requireContext().registerReceiver(refreshReceiver, IntentFilter("com.dallera.wearstore.REFRESH_LISTS"), Context.RECEIVER_EXPORTED)

        checkAppUpdates()
        updateDownloadManagerUi()
        checkDownloadedFiles()
        // Posted, so focus is requested on the scroll view after the pending layout pass instead
        // of during onResume.
        rootScroll.post { rootScroll.requestFocus() }
    }

    /**
     * The try block catches any exception thrown by unregisterReceiver, such as for a receiver
     * that is not registered.
     */
    override fun onPause() {
        super.onPause()
        try {
            requireContext().unregisterReceiver(progressReceiver)
            requireContext().unregisterReceiver(refreshReceiver)
        } catch (e: Exception) {}
    }
}
