/*
 * Shows one row per HistoryInfo of a single app, labelled with the base app's name and the entry's
 * version and code. Tapping a row builds a copy of baseApp that carries that entry's version,
 * code, minSdk, size and downloadUrl. It then opens DetailActivity with that copy and a
 * from_history flag.
 */
package com.dallera.wearstore

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.Serializable

class HistoryAdapter(
    private val baseApp: AppInfo,
    private val list: List<HistoryInfo>
) : RecyclerView.Adapter<HistoryAdapter.HVH>() {

    class HVH(v: View) : RecyclerView.ViewHolder(v) {
        val tvAppName: TextView = v.findViewById(R.id.tv_history_app_name)
        val tvVersion: TextView = v.findViewById(R.id.tv_history_version_code)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = HVH(
        LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false)
    )

    override fun onBindViewHolder(holder: HVH, position: Int) {
        val history = list[position]
        holder.tvAppName.text = baseApp.name
        // For example, version 2.1 with code 21 is shown as "2.1(21)".
        holder.tvVersion.text = "${history.version}(${history.code})"

        // The card is rescaled on every bind because recycled views can arrive from other
        // positions.
        ViewUtils.scaleCardAsUnit(holder.itemView, false)

        holder.itemView.setOnClickListener {
            // id, name, icon and the other fields stay those of baseApp. Only the version-specific
            // fields are replaced.
            val realVersionApp = baseApp.copy(
                version = history.version,
                code = history.code,
                minSdk = history.minSdk,
                size = history.size,
                downloadUrl = history.downloadUrl
            )

            val intent = Intent(it.context, DetailActivity::class.java).apply {
                // 1. 传递带有特定历史版本信息的 App 数据
                putExtra("app_data", realVersionApp as Serializable)

                // 2. 标记这是来自历史记录的跳转
                putExtra("from_history", true)
            }
            it.context.startActivity(intent)
        }
    }

    /**
     * An empty history list gives no rows.
     */
    override fun getItemCount() = list.size
}
