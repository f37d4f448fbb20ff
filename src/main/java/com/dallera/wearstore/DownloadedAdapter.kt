/*
 * Lists downloaded packages as cards built from each entry's app record. Unlike the download
 * manager list, it shows no progress, and a tap starts installation of the stored file.
 */
package com.dallera.wearstore

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class DownloadedAdapter(private val list: List<DownloadedPackage>) : RecyclerView.Adapter<DownloadedAdapter.DVH>() {
    /**
     * Views are looked up once per holder here, not on every bind.
     */
    class DVH(v: View) : RecyclerView.ViewHolder(v) { val icon: ImageView = v.findViewById(R.id.iv_dl_icon); val name: TextView = v.findViewById(R.id.tv_dl_name); val version: TextView = v.findViewById(R.id.tv_dl_version) }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DVH = DVH(LayoutInflater.from(parent.context).inflate(R.layout.item_downloaded_app, parent, false))
    override fun onBindViewHolder(holder: DVH, position: Int) {
        val dp = list[position]
        holder.name.text = dp.app.name
        // Version then code, e.g. "1.0(3)".
        holder.version.text = "${dp.app.version}(${dp.app.code})"
        // Id -100L uses the bundled launcher icon, matching the download manager list.
        if (dp.app.id == -100L) holder.icon.setImageResource(R.mipmap.ic_launcher)
        else holder.icon.loadFromAssets(dp.app.icon, true)
        holder.itemView.let { ViewUtils.scaleCardAsUnit(it, false) }
        // A click passes the downloaded file and the view's context to
        // ViewUtils.installApk.
        holder.itemView.setOnClickListener { view -> ViewUtils.installApk(view.context, dp.file) }
    }
    override fun getItemCount() = list.size
}
