/*
 * Binds five kinds of card from one untyped list. The viewType given to the constructor stays
 * fixed for the adapter's lifetime and decides three things: how each item is cast, which holder
 * is inflated, and how its card is filled. The list must hold the element type that matches that
 * viewType, or binding throws a ClassCastException. The cards are finished in a similar way: every
 * kind except the two app list kinds gets a 9dp bottom margin, every kind goes through
 * ViewUtils.scaleCardAsUnit, and each gets a click listener that carries its bound item.
 */
package app.ui2

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dallera.wearstore.AppInfo
import com.dallera.wearstore.DownloadService
import com.dallera.wearstore.DownloadedPackage
import com.dallera.wearstore.R
import com.dallera.wearstore.ViewUtils

// Shared adapter; viewType picks the layout and binding:
// 0 app list, 1 app grid, 2 download manager, 3 downloaded packages, anything else update tasks
class AppListAdapter(private val items: List<Any?>, private val viewType: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
        // Every branch returns the same list size. Type erasure makes these casts unchecked, so
        // they never fail here, and a wrong element type only fails once onBindViewHolder reads
        // the item.
        return when (viewType) {
            0 -> (items as List<AppInfo>).size
            1 -> (items as List<AppInfo>).size
            2 -> (items as List<DownloadTask>).size
            3 -> (items as List<DownloadedPackage>).size
            else -> (items as List<AppInfo>).size
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The layout follows the adapter's own type, not the requested view type
        return when (this.viewType) {
            0 -> AppViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false))
            1 -> GridViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_app_grid, parent, false))
            2 -> ZoomViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_download_manager, parent, false))
            3 -> DownloadViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_downloaded_app, parent, false))
            else -> EmptyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_app_update_task, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (viewType) {
            0 -> {
                val h = holder as AppViewHolder
                val app = items[position] as AppInfo
                val item: View = h.itemView
                h.nameView.text = app.name
                // Shows modAuthor when it is non-empty, otherwise developer when that is neither
                // null nor empty, otherwise a fixed fallback label. For example, modAuthor "" with
                // developer "X" shows "X".
                h.developerView.text = if (app.modAuthor.isNotEmpty()) app.modAuthor else (if (!app.developer.isNullOrEmpty()) app.developer else "未知开发者")
                ImageLoaderKt.loadImageSimple(h.iconView, app.icon, true, null, 28)
                ViewUtils.scaleCardAsUnit(item, false)
                item.setOnClickListener(AppDetailClickListener(app, 0))
            }
            1 -> {
                val h = holder as GridViewHolder
                val app = items[position] as AppInfo
                h.label.text = app.name
                // Clips the icon box to the outline from ClipOutlineProvider(1); without
                // clipToOutline set to true, the outline would only shape shadows and not clip the
                // content.
                h.iconBox.outlineProvider = ClipOutlineProvider(1)
                h.iconBox.clipToOutline = true
                ImageLoaderKt.loadImageSimple(h.icon, app.icon, false, null, 28)
                ViewUtils.scaleCardAsUnit(h.itemView, false)
                h.itemView.setOnClickListener(AppDetailClickListener(app, 1))
            }
            2 -> {
                val h = holder as ZoomViewHolder
                val item = items[position] as DownloadTask
                val v: View = h.itemView
                val ctx: Context = v.context
                val density: Float = v.resources.displayMetrics.density
                val lp = v.layoutParams as ViewGroup.MarginLayoutParams
                // Margins are in pixels, so 9dp is scaled by the screen density and truncated: at
                // density 2.0 this gives 18px, and at 1.5 the value 13.5 becomes 13.
                lp.bottomMargin = (density * 9.0f).toInt()
                // Assigning layoutParams again makes the view request a layout, so the changed
                // margin takes effect.
                v.layoutParams = lp
                val iconView = v.findViewById<ImageView>(R.id.iv_dm_icon)
                val nameView = v.findViewById<TextView>(R.id.tv_dm_name)
                val versionView = v.findViewById<TextView>(R.id.tv_dm_version)
                val progressBar = v.findViewById<ProgressBar>(R.id.dm_pb)
                val statusView = v.findViewById<TextView>(R.id.tv_dm_progress_text)
                ViewUtils.scaleCardAsUnit(v, false)
                nameView.text = item.name
                val labeler = ViewUtils.versionText(item.code, ctx, item.version, item.url)
                versionView.text = labeler
                versionView.setTextColor(Color.parseColor("#8E918F"))
                // A taskId of -100 marks the task whose card shows the app's own launcher icon
                // instead of loading item.icon.
                val isLocal = item.taskId == -100L
                if (isLocal) {
                    iconView.setImageResource(R.mipmap.ic_launcher)
                } else {
                    ImageLoaderKt.loadImageSimple(iconView, item.icon, true, null, 28)
                }
                // Progress is read once per bind from DownloadService.progressMap, keyed by
                // taskId, and only refreshes when the item is rebound. A missing entry counts as
                // 0. A value of -1 shows an empty bar with a fixed text label. Any other value
                // fills the bar and shows a percentage, e.g. 42 gives bar 42 and "42%".
                val p = DownloadService.progressMap[item.taskId] ?: 0
                when (p) {
                    -1 -> {
                        progressBar.progress = 0
                        statusView.text = "排队中"
                    }
                    else -> {
                        progressBar.progress = p
                        statusView.text = "$p%"
                    }
                }
                // The info area and the cancel button get ItemClickListener through different
                // constructor overloads, chosen by argument order (item, ctx) or (ctx, item);
                // swapping the order swaps which overload each view receives.
                run {
                    val btn = v.findViewById<View>(R.id.btn_dm_info_area)
                    btn.setOnClickListener(ItemClickListener(item, ctx))
                }
                run {
                    val btn2 = v.findViewById<View>(R.id.btn_dm_cancel_card)
                    btn2.setOnClickListener(ItemClickListener(ctx, item))
                }
            }
            3 -> {
                val h = holder as DownloadViewHolder
                val item = items[position] as DownloadedPackage
                val v = h.itemView
                h.name.text = item.app.name
                h.version.text = ViewUtils.versionText(item.app.code, v.context, item.app.version, item.app.downloadUrl)
                val density: Float = v.resources.displayMetrics.density
                val lp = v.layoutParams as ViewGroup.MarginLayoutParams
                lp.bottomMargin = (density * 9.0f).toInt()
                v.layoutParams = lp
                // Here the -100 marker is checked on the package's app id rather than on a
                // download task id.
                val isLocal = item.app.id == -100L
                if (isLocal) {
                    h.icon.setImageResource(R.mipmap.ic_launcher)
                } else {
                    ImageLoaderKt.loadImageSimple(h.icon, item.app.icon, true, null, 28)
                }
                ViewUtils.scaleCardAsUnit(v, false)
                v.setOnClickListener(DispatchClickListener(7, item))
            }
            else -> {
                val h = holder as EmptyViewHolder
                val update = items[position] as AppInfo
                val item: View = h.itemView
                val density: Float = item.resources.displayMetrics.density
                val lp = item.layoutParams as ViewGroup.MarginLayoutParams
                lp.bottomMargin = (density * 9.0f).toInt()
                item.layoutParams = lp
                val nameView = item.findViewById<TextView>(R.id.tv_up_name)
                val labelView = item.findViewById<TextView>(R.id.tv_up_label)
                val versionView = item.findViewById<TextView>(R.id.tv_up_version)
                val iconView = item.findViewById<ImageView>(R.id.iv_up_icon)
                nameView.text = update.name
                labelView.text = "可用新版本:"
                labelView.setTextColor(-16718218)
                val vLabeler = ViewUtils.versionText(update.code, item.context, update.version, update.downloadUrl)
                versionView.text = vLabeler
                ImageLoaderKt.loadImageSimple(iconView, update.icon, true, null, 28)
                ViewUtils.scaleCardAsUnit(item, false)
                item.setOnClickListener(ClickHandler(item, update, 5))
            }
        }
    }

    /**
     * Convenience constructor for the plain app list, which fixes viewType at 0.
     */
    constructor(items: List<AppInfo>) : this(items, 0)

    /**
     * Accepts any ArrayList and views it as List<Any?>. The cast is unchecked, so element types
     * are only checked when items are bound.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(items: ArrayList<*>, viewType: Int) : this(items as List<Any?>, viewType)
}
