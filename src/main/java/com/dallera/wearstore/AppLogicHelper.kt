/*
 * Helpers for app entries with no state of their own: completing image paths into full URLs,
 * picking which of an app's versions suits the running Android release, and building the clickable
 * developer credit. matchBestCompatibleVersion pools the top-level install fields with
 * historyVersion and returns either the same AppInfo or a copy carrying the chosen version. Each
 * name span from getDeveloperSpannable opens DeveloperActivity with the tapped name in the
 * "author_name" extra.
 */
package com.dallera.wearstore

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View

object AppLogicHelper {

    /**
     * 获取最终 URL：补齐 assets 相对路径
     */
    fun getFinalUrl(path: String): String {
        // Only this prefix gets the fixed host prepended, and the prefix is kept:
        // "assets/images/a.png" becomes host + "/assets/images/a.png". Any other string, absolute
        // URLs included, is returned as is.
        return if (path.startsWith("assets/images/")) {
            "https://assets.example/$path"
        } else path
    }

    /**
     * 核心安装匹配算法：版本检索
     * 1. 遍历 App 数据中的所有版本（当前版本 + 历史版本）
     * 2. 筛选出 minSdk <= 当前 Android 版本 的候选列表
     * 3. 在候选列表中找出 versionCode 最大的一个
     * @param app 原始应用信息对象
     * @return 返回适配后的新 AppInfo 对象（如果版本变了），或原对象
     */
    fun matchBestCompatibleVersion(app: AppInfo): AppInfo {
        val sdkInt = Build.VERSION.SDK_INT
        
        // 1. 构造完整的版本池
        val allVersions = mutableListOf<HistoryInfo>()
        // 注意：app.version 是 AppInfo 的顶层属性
        val primaryHistory = HistoryInfo(
            version = app.version,
            code = app.code,
            minSdk = app.minSdk,
            size = app.size,
            downloadUrl = app.downloadUrl
        )
        // The top-level entry goes in first so that it wins ties, because maxByOrNull keeps the
        // first maximum it meets.
        allVersions.add(primaryHistory)
        allVersions.addAll(app.historyVersion)

        // 2. 过滤出兼容当前系统的版本，并取 code 最大的一个
        val bestTarget = allVersions
            .filter { it.minSdk <= sdkInt }
            .maxByOrNull { it.code }

        // 3. 如果找到更优的版本（code 不一样），则替换掉 app 中的安装信息
        if (bestTarget != null && bestTarget.code != app.code) {
            // Example on SDK 30: top-level code 50 with minSdk 33 is filtered out, while history
            // entries code 40/minSdk 26 and code 45/minSdk 30 remain. Code 45 wins and differs
            // from 50, so the copy takes the code-45 fields. Matching is by code alone, so a
            // history entry that shares the top-level code never replaces it.
            return app.copy(
                version = bestTarget.version,
                code = bestTarget.code,
                minSdk = bestTarget.minSdk,
                size = bestTarget.size,
                downloadUrl = bestTarget.downloadUrl
            )
        }

        // Also reached when nothing is compatible, because maxByOrNull gives null on an empty
        // list; the original entry then comes back unchanged.
        return app
    }

	/**
     * 生成开发者点击 Spannable
     */
    fun getDeveloperSpannable(context: Context, app: AppInfo): CharSequence {
        val emerald = Color.parseColor("#059669")
        val builder = SpannableStringBuilder()

        // With a mod author the text is developer, connector, mod author, closing part. The two
        // names get separate clickable spans, and the connectors are white.
        if (app.modAuthor.isNotEmpty()) {
            val start = builder.length
            builder.append(app.developer)
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val intent = Intent(context, DeveloperActivity::class.java).apply { putExtra("author_name", app.developer) }
                    context.startActivity(intent)
                }
                override fun updateDrawState(ds: TextPaint) { ds.isUnderlineText = false; ds.color = emerald }
            }, start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            val midStart = builder.length
            builder.append(" (由 ")
            builder.setSpan(ForegroundColorSpan(Color.WHITE), midStart, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            val modStart = builder.length
            builder.append(app.modAuthor)
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val intent = Intent(context, DeveloperActivity::class.java).apply { putExtra("author_name", app.modAuthor) }
                    context.startActivity(intent)
                }
                override fun updateDrawState(ds: TextPaint) { ds.isUnderlineText = false; ds.color = emerald }
            }, modStart, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            val endStart = builder.length
            builder.append(" 修改)")
            builder.setSpan(ForegroundColorSpan(Color.WHITE), endStart, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else {
            // The fallback name, or a developer literally named the same, is not clickable and
            // gets its own fixed color.
            val name = app.developer.ifEmpty { "未知开发者" }
            if (name == "未知开发者") {
                builder.append(name)
                builder.setSpan(ForegroundColorSpan(Color.parseColor("#8E918F")), 0, name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else {
                builder.append(name)
                builder.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        val intent = Intent(context, DeveloperActivity::class.java).apply { putExtra("author_name", name) }
                        context.startActivity(intent)
                    }
                    override fun updateDrawState(ds: TextPaint) { ds.isUnderlineText = false; ds.color = emerald }
                }, 0, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return builder
    }
}
