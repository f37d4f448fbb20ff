/*
 * Shows a screen of three cards (pending updates, active downloads and downloaded packages), each
 * rendering only its first entry plus a "more" icon when further entries exist. onCreateView binds
 * the views and attaches MenuClickListener instances 0 to 3 to the card headers, more icons and
 * settings button. onResume registers two UpdateReceiver instances, rebuilds all three cards and
 * then posts a DispatchTask; onPause unregisters the receivers. Card data comes from JsonUtils
 * with the PackageManager, DownloadService's shared task list and progress map, and FileScanner.
 * Each refresh method returns early while the fragment is not added, because it relies on
 * requireContext().
 */
package app.ui2

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import app.tasks.DispatchTask
import com.dallera.wearstore.AppInfo
import com.dallera.wearstore.DownloadService
import com.dallera.wearstore.FileScanner
import com.dallera.wearstore.HistoryInfo
import com.dallera.wearstore.JsonUtils
import com.dallera.wearstore.R
import com.dallera.wearstore.ViewUtils

class MineFragment : ScalableFragment() {
    // 视图引用
    internal lateinit var rootScroll: NestedScrollView
    private lateinit var cardDM: View
    private lateinit var containerDM: LinearLayout
    private lateinit var containerUpdates: LinearLayout
    private lateinit var cardDownloaded: View
    private lateinit var containerDownloaded: LinearLayout
    private lateinit var tvMoreIconDM: View
    private lateinit var tvMoreIconUpdate: View
    private lateinit var tvMoreIconDownloaded: View
    /**
     * Replaced wholesale by refreshUpdates with every update candidate found, although only index
     * 0 is rendered.
     */
    var updateList = ArrayList<AppInfo>()

    /**
     * The two receivers differ only by mode 0 and 1; both are registered in onResume and
     * unregistered in onPause, so they are live only while the fragment is resumed.
     */
    private val progressReceiver = UpdateReceiver(this, 0)
    private val refreshReceiver = UpdateReceiver(this, 1)

    /**
     * rootScroll is lateinit, so calling this before onCreateView throws
     * UninitializedPropertyAccessException instead of returning null.
     */
    override fun getRootScroll(): NestedScrollView? {
        return rootScroll
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_mine, container, false)

        rootScroll = view.findViewById(R.id.mine_root_scroll)
        val mineContainer: LinearLayout = view.findViewById(R.id.mine_container)

        cardDM = view.findViewById(R.id.card_download_manager)
        containerDM = view.findViewById(R.id.container_dm_item)
        tvMoreIconDM = view.findViewById(R.id.tv_more_icon_dm)

        view.findViewById<View>(R.id.card_update_group)
        containerUpdates = view.findViewById(R.id.container_update_item)
        tvMoreIconUpdate = view.findViewById(R.id.tv_more_icon)

        cardDownloaded = view.findViewById(R.id.card_downloaded_group)
        containerDownloaded = view.findViewById(R.id.container_downloaded_item)
        tvMoreIconDownloaded = view.findViewById(R.id.tv_more_icon_downloaded)

        val headerMine: View = view.findViewById(R.id.mine_header)
        val title: TextView = view.findViewById(R.id.tv_mine_title)
        ViewUtils.formatGreenHeader(headerMine, title)
        ViewUtils.applyRoundEdgePadding(mineContainer, 80)

        // One listener is shared by the header row and its more icon, so both lead to the same
        // place; header lookups use ?. so a layout lacking that header skips it.
        val clickMgmt = MenuClickListener(this, 0)
        view.findViewById<View>(R.id.layout_update_header)?.setOnClickListener(clickMgmt)
        tvMoreIconUpdate.setOnClickListener(clickMgmt)

        val clickDm = MenuClickListener(this, 1)
        view.findViewById<View>(R.id.layout_dm_header)?.setOnClickListener(clickDm)
        tvMoreIconDM.setOnClickListener(clickDm)

        val clickDown = MenuClickListener(this, 2)
        view.findViewById<View>(R.id.layout_downloaded_header)?.setOnClickListener(clickDown)
        tvMoreIconDownloaded.setOnClickListener(clickDown)

        view.findViewById<View>(R.id.btn_to_settings).setOnClickListener(MenuClickListener(this, 3))
        return view
    }

    override fun onResume() {
        super.onResume()
        // On API 33+ the receiver is registered with RECEIVER_EXPORTED, so broadcasts from other
        // apps can also reach it; older releases use the five-argument overload with flags 0.
        val filter = IntentFilter("com.dallera.wearstore.PROGRESS_UPDATE")
        val context = requireContext()
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(progressReceiver, filter, null, null, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(progressReceiver, filter, null, null, 0)
        }
        requireContext().registerReceiver(refreshReceiver, IntentFilter("com.dallera.wearstore.REFRESH_LISTS"), Context.RECEIVER_EXPORTED)

        // Cards are rebuilt on every resume, so changes made while another screen was shown appear
        // on return.
        refreshUpdates()
        refreshDownloadManager()
        refreshDownloaded()

        // Posted to the scroll view's queue, so the task runs after onResume returns and after the
        // three refreshes above.
        rootScroll.post(DispatchTask(14, this))
    }

    override fun onPause() {
        super.onPause()
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the exception is swallowed so onPause cannot crash.
        try {
            requireContext().unregisterReceiver(progressReceiver)
            requireContext().unregisterReceiver(refreshReceiver)
        } catch(e:Exception){}
    }

    /**
     * 升级管理, 刷新待更新应用列表
     */
    fun refreshUpdates() {
        if (!isAdded) return
        val installed = JsonUtils.loadAppsFromJson(requireContext(), true)
        val pm = requireContext().packageManager
        val currentAndroidSdk = Build.VERSION.SDK_INT
        val candidates = ArrayList<AppInfo>()

        // Apps not installed make getPackageInfo throw NameNotFoundException; the catch skips
        // them, so only installed apps can become candidates.
        for (local in installed) {
            try {
                val info = pm.getPackageInfo(local.packageName, 0)
                // longVersionCode exists from API 28; older releases fall back to the int
                // versionCode widened to Long.
                val localCode = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
                // The current listing entry is prepended to historyVersion, so the latest release
                // and older ones compete on equal terms.
                val hist = arrayListOf(HistoryInfo(local.version, local.code, local.minSdk, local.size, local.downloadUrl))+local.historyVersion
                // Example: device SDK 28, installed code 5, entries code 7 (minSdk 30) and code 6
                // (minSdk 26). Code 7 is filtered out, code 6 is best, and 6 > 5 adds a copy
                // carrying code 6's version, size and URL.
                val best = hist.filter { it.minSdk <= currentAndroidSdk }.maxByOrNull { it.code }
                if (best != null && best.code > localCode) {
                    candidates.add(local.copy(version=best.version, code=best.code, minSdk=best.minSdk, size=best.size, downloadUrl=best.downloadUrl))
                }
            } catch (e: Exception) {}
        }

        this.updateList = candidates
        if (candidates.isEmpty()) {
            // Clears any reused item so the empty-state text is the only child.
            containerUpdates.removeAllViews()
            val tvEmpty = TextView(context)
            tvEmpty.text = "所有应用已是最新"
            tvEmpty.setTextColor(0xFF8E918F.toInt()); tvEmpty.gravity = Gravity.CENTER; tvEmpty.textSize = 12f
            containerUpdates.addView(tvEmpty)
            tvMoreIconUpdate.visibility = View.GONE
            return
        }

        val item = updateList[0]
        // The first child's tag holds the shown app id; when the first candidate keeps the same
        // id, the view is kept and only its text, icon and click handler are rebound.
        var view : View? = if (containerUpdates.childCount > 0) containerUpdates.getChildAt(0) else null
        // 首项未变时复用已有视图，否则重建
        if (view == null || view.tag != item.id) {
            containerUpdates.removeAllViews()
            view = layoutInflater.inflate(R.layout.item_app_update_task, containerUpdates, false)
            view.tag = item.id
            view.background = null
            view.setPadding(0, 0, 0, 0)
            ViewUtils.scaleCardAsUnit(view, true)
            containerUpdates.addView(view)
        }

        view.findViewById<TextView>(R.id.tv_up_name).text = item.name
        view.findViewById<TextView>(R.id.tv_up_version).text = ViewUtils.versionText(item.code,requireContext(),item.version,item.downloadUrl)
        val iconView: ImageView = view.findViewById(R.id.iv_up_icon)
        ImageLoaderKt.loadImageSimple(iconView, item.icon, true, null, 28)
        view.setOnClickListener(ClickHandler(this, item, 3))
        // The more icon appears only when candidates beyond the shown one exist.
        tvMoreIconUpdate.visibility = if (updateList.size > 1) View.VISIBLE else View.GONE
    }

    /**
     * 安装管理, 刷新已下载应用列表
     */
    fun refreshDownloaded() {
        if (!isAdded){
            return
        }

        // Only downloadedList[0] is rendered; its size decides whether the more icon shows.
        val downloadedList = FileScanner.getDownloadedApps(requireContext())
        // The card is forced visible every refresh, including the empty case.
        cardDownloaded.visibility = View.VISIBLE

        containerDownloaded.removeAllViews()
        if (downloadedList.isNotEmpty()){
            val item = downloadedList[0]

            // 首项未变时复用已有视图，否则重建
            var view : View? = if (containerDownloaded.childCount > 0) containerDownloaded.getChildAt(0) else null
            if (view == null || view.tag != item.app.id) {
                containerDownloaded.removeAllViews()

                view = layoutInflater.inflate(R.layout.item_downloaded_app, containerDownloaded, false)
                view.tag = item.app.id

                view.background = null
                view.setPadding(0, 0, 0, 0)
                ViewUtils.scaleCardAsUnit(view, true)
                containerDownloaded.addView(view)
            }

            view.findViewById<TextView>(R.id.tv_dl_name).text = item.app.name
            view.findViewById<TextView>(R.id.tv_dl_version).text = ViewUtils.versionText(item.app.code,requireContext(),item.app.version,item.app.downloadUrl)
            val iconView = view.findViewById<ImageView>(R.id.iv_dl_icon)

            // id 为 -100 时使用应用自身图标并加圆角遮罩
            if (item.app.id == -100L) {
                iconView.setImageResource(R.mipmap.ic_launcher)
                iconView.outlineProvider = ClipOutlineProvider(3)
                iconView.clipToOutline = true
            } else {
                ImageLoaderKt.loadImageSimple(iconView, item.app.icon, true, null, 28)
            }
            // ClickHandler receives the downloaded entry with mode 4; refreshUpdates passes the
            // update candidate with mode 3.
            view.setOnClickListener(ClickHandler(this, item, 4))
            // 是否显示更多按钮
            tvMoreIconDownloaded.visibility = if ((downloadedList.size>1)) View.VISIBLE else View.GONE
        } else {
            // The empty-state text uses the same grey, centred 12sp style as the other two cards.
            val tvEmpty = TextView(context)
            tvEmpty.text = "暂无安装包"
            tvEmpty.setTextColor(0xFF8E918F.toInt()); tvEmpty.gravity = Gravity.CENTER; tvEmpty.textSize = 12f
            containerDownloaded.addView(tvEmpty)
            tvMoreIconDownloaded.visibility = View.GONE
        }
    }

    /**
     * 下载管理, 刷新正在下载应用列表
     */
    fun refreshDownloadManager() {
        if (!isAdded){return}
        cardDM.visibility = View.VISIBLE

        // Tasks whose taskId is -100 are excluded, so they never appear in this card or count
        // toward the more icon.
        val tasks = DownloadService.downloadTasks.filter { it.taskId != -100L }
        if (tasks.isEmpty()) {
            containerDM.removeAllViews()
            val tv = TextView(context); tv.text = "暂无下载任务"; tv.setTextColor(0xFF8E918F.toInt()); tv.gravity = Gravity.CENTER; tv.textSize = 12f
            containerDM.addView(tv)
            tvMoreIconDM.visibility = View.GONE
            return
        }

        val item = tasks[0]
        var itemView: View? = if (containerDM.childCount > 0) containerDM.getChildAt(0) else null

        // The tag holds the first task's taskId, so the row view is recreated only when a
        // different task reaches the front.
        if (itemView == null || itemView.tag != item.taskId) {
            // 首个任务变化时才重建
            containerDM.removeAllViews()
            itemView = layoutInflater.inflate(R.layout.item_download_manager, containerDM, false)
            itemView.tag = item.taskId

            itemView.background = null
            itemView.setPadding(0, 0, 0, 0)
            ViewUtils.scaleCardAsUnit(itemView, true)
            containerDM.addView(itemView)
        }

        // 更新文字和图标
        itemView.findViewById<TextView>(R.id.tv_dm_name).text = item.name
        itemView.findViewById<TextView>(R.id.tv_dm_version).text = ViewUtils.versionText(item.code,requireContext(),item.version,item.url)

        val iconView = itemView.findViewById<ImageView>(R.id.iv_dm_icon)
        if (item.taskId == -100L) {
            iconView.setImageResource(R.mipmap.ic_launcher)
        } else {
            ImageLoaderKt.loadImageSimple(iconView, item.icon, true, null, 28)
        }

        // 更新进度，-1 表示排队中
        val prog = DownloadService.progressMap[item.taskId] ?: 0
        val pb = itemView.findViewById<ProgressBar>(R.id.dm_pb)
        val tvSpeed = itemView.findViewById<TextView>(R.id.tv_dm_progress_text)
        if (prog == -1) {
            pb.progress = 0
            tvSpeed.text = "排队中"
        } else {
            pb.progress = prog
            tvSpeed.text = "$prog%"
        }

        // 绑定事件
        itemView.findViewById<View>(R.id.btn_dm_info_area).setOnClickListener(AppCardClickListener(item, this))
        itemView.findViewById<View>(R.id.btn_dm_cancel_card).setOnClickListener(AppCardClickListener(this, item))

        // The more icon shows only when more than one visible task exists.
        tvMoreIconDM.visibility = if (tasks.size > 1) View.VISIBLE else View.GONE
    }
}
