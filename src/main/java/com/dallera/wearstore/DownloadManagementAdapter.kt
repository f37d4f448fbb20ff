/*
 * Binds download tasks into cards with icon, name, version, progress and a cancel button. Progress
 * comes from DownloadService at bind time, and the adapter never notifies itself, so the bar only
 * moves when the caller rebinds. Taps either open the matching app's details or send
 * DownloadService a cancel intent.
 */
package com.dallera.wearstore

import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui2.DownloadTask

/**
 * Holds no progress itself. Each bind reads DownloadService.progressMap by task id.
 */
class DownloadManagementAdapter(private val list: List<DownloadTask>) :
    RecyclerView.Adapter<DownloadManagementAdapter.DVH>() {

    class DVH(v: View) : RecyclerView.ViewHolder(v)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DVH =
        DVH(LayoutInflater.from(parent.context).inflate(R.layout.item_download_manager, parent, false))

    override fun onBindViewHolder(holder: DVH, position: Int) {
        val item = list[position]
        val ctx = holder.itemView.context
        val density = holder.itemView.resources.displayMetrics.density

        // 1. 强制间距修复：保持 9dp margin
        (holder.itemView.layoutParams as ViewGroup.MarginLayoutParams).apply {
            // At density 3.0 the gap is (9 * 3.0).toInt() = 27 px; reassigning layoutParams makes
            // the view apply it.
            setMargins(0, 0, 0, (9 * density).toInt())
        }.also { holder.itemView.layoutParams = it }

        val icon = holder.itemView.findViewById<ImageView>(R.id.iv_dm_icon)
        val name = holder.itemView.findViewById<TextView>(R.id.tv_dm_name)
        val version = holder.itemView.findViewById<TextView>(R.id.tv_dm_version)
        val pb = holder.itemView.findViewById<ProgressBar>(R.id.dm_pb)
        val tvProgress = holder.itemView.findViewById<TextView>(R.id.tv_dm_progress_text)

        holder.itemView.let { ViewUtils.scaleCardAsUnit(it, false) }

        name.text = item.name
        /**
         * Version then code, e.g. "2.1(21)".
         */
        version.text = "${item.version}(${item.code})"
        version.setTextColor(Color.parseColor("#8E918F"))

        /**
         * Task id -100L gets the bundled launcher icon here and opens AboutActivity on tap instead
         * of a detail lookup.
         */
        if (item.taskId == -100L) {
            icon.setImageResource(R.mipmap.ic_launcher)
        } else {
            icon.loadFromAssets(item.icon, true)
        }

        // 进度逻辑：正数显示进度，-1 显示排队中，0 显示 0%
        val progress = DownloadService.progressMap[item.taskId] ?: 0
        /**
         * A task absent from the map has progress 0. Any value other than -1, e.g. 37, sets the
         * bar and reads "37%".
         */
        when {
            progress == -1 -> {
                pb.progress = 0
                tvProgress.text = "排队中"
            }
            else -> {
                pb.progress = progress
                tvProgress.text = "$progress%"
            }
        }

        // 点击逻辑：打开详情
        holder.itemView.findViewById<View>(R.id.btn_dm_info_area).setOnClickListener {
            if (item.taskId == -100L) {
                ctx.startActivity(Intent(ctx, AboutActivity::class.java))
                return@setOnClickListener
            }
            // 尝试匹配详情
            val apps = JsonUtils.loadAppsFromJson(ctx, false)
            // Each tap reloads the app list and matches by id. With no match the tap does nothing;
            // otherwise the AppInfo goes along as "app_data".
            val target = apps.find { it.id == item.taskId }
            if (target != null) {
                ctx.startActivity(Intent(ctx, DetailActivity::class.java).apply {
                    putExtra("app_data", target)
                })
            }
        }

        holder.itemView.findViewById<View>(R.id.btn_dm_cancel_card).setOnClickListener {
            // The service finds the task through the Long "appId" extra; the row is not removed
            // here.
            val intent = Intent(ctx, DownloadService::class.java).apply {
                action = "com.dallera.wearstore.ACTION_CANCEL"
                putExtra("appId", item.taskId)
            }
            ctx.startService(intent)
        }
    }

    override fun getItemCount() = list.size
}
