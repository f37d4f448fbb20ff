/*
 * Shows a list of AppInfo entries as cards with an icon, a name and a developer line, and opens
 * DetailActivity for the tapped entry. Views come from item_app and are looked up once per holder
 * in VH.
 */
package com.dallera.wearstore

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class AppAdapter(private val list: List<AppInfo>) : RecyclerView.Adapter<AppAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false))
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val app = list[position]

        holder.name.text = app.name

        // 开发者排版
        if (app.modAuthor.isNotEmpty()) {
            // modAuthor wins when it is not empty. Otherwise developer is used, and a null or
            // empty developer falls back to the unknown-developer text.
            holder.developer.text = app.modAuthor
        } else {
            holder.developer.text = app.developer?.takeIf { it.isNotEmpty() } ?: "未知开发者"
        }

        // 图标加载
        holder.icon.loadFromAssets(app.icon, true)

        // 动效：卡片缩放
        ViewUtils.scaleCardAsUnit(holder.itemView, false)

        // 跳转：直接传递整个对象
        holder.itemView.setOnClickListener {
            val intent = Intent(it.context, DetailActivity::class.java).apply {
                // The whole AppInfo travels in the intent under the "app_data" key.
                putExtra("app_data", app)
            }
            it.context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int = list.size

    /**
     * Holds the three item views so that binding does not search the layout again.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val icon: ImageView = v.findViewById(R.id.iv_icon)
        val name: TextView = v.findViewById(R.id.tv_name)
        val developer: TextView = v.findViewById(R.id.tv_developer)
    }
}
