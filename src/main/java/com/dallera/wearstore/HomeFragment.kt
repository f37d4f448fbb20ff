/*
 * Home screen: the list is filled with up to 15 randomly chosen apps from JsonUtils, and the
 * search box and update banner each open their own activity. On every resume, focus moves back to
 * search and a background thread fetches the server's update JSON. That JSON is stored in
 * JsonUtils.serverUpdateInfo. The banner is shown when the server's store versionCode or apps-data
 * versionCode is higher than the local one. getRootScrollView gives BaseFragment access to the
 * scroll view.
 */
package com.dallera.wearstore

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

class HomeFragment : BaseFragment() {

    /**
     * These fields are assigned in onCreateView. onResume reads btnSearch and updateBanner, which
     * relies on the view being created first.
     */
    private lateinit var rootScroll: NestedScrollView
    private lateinit var btnSearch: TextView
    private lateinit var updateBanner: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_home, container, false).apply {
            rootScroll = findViewById(R.id.home_root_scroll)
            val homeContainer = findViewById<LinearLayout>(R.id.home_container)
            val rv = findViewById<RecyclerView>(R.id.rv_app_list)
            btnSearch = findViewById(R.id.btn_search)

            updateBanner = findViewById(R.id.layout_update_banner)
            ViewUtils.applyRoundEdgePadding(homeContainer, horizontal = false)

            rv.layoutManager = LinearLayoutManager(context)
            rv.setHasFixedSize(true)

            val apps = JsonUtils.loadAppsFromJson(requireContext(), true)
            // The order changes each time the view is created. With fewer than 15 apps, all of
            // them are shown.
            rv.adapter = AppAdapter(apps.shuffled().take(15))

            // 搜索框
            btnSearch.setFontVariationSettings("'FILL' 0, 'wght' 500")
            btnSearch.setOnClickListener {
                startActivity(Intent(requireContext(), SearchActivity::class.java))
            }

            // 点击横幅跳转
            updateBanner.setOnClickListener {
                startActivity(Intent(requireContext(), NewVersionActivity::class.java))
            }

            // This is only the initial focus. onResume moves focus to the search box 100 ms later.
            homeContainer.requestFocus()
        }

    override fun getRootScrollView(): NestedScrollView = rootScroll

    override fun onResume() {
        super.onResume()
        // Posting with a delay lets the layout settle before focus is requested.
        btnSearch.postDelayed({ btnSearch.requestFocus() }, 100)
        checkUpdateAtStartup(updateBanner)
    }

    private fun checkUpdateAtStartup(updateBanner: View) {
        Thread {
            try {
                // context is null once the fragment is detached, and in that case the thread exits
                // without touching the views.
                val ctx = context ?: return@Thread
                val conn = java.net.URL("https://updates.example/MAIN/update.json").openConnection() as java.net.HttpURLConnection
                conn.connectTimeout = 3000
                // Any status other than 200 leaves the banner as it was.
                if (conn.responseCode == 200) {
                    val json = conn.inputStream.bufferedReader().use { it.readText() }
                    val jsonObject = JSONObject(json)

                    // The JSON is stored before the comparison, so it is kept even when no update
                    // is found.
                    JsonUtils.serverUpdateInfo = jsonObject

                    // A missing "store" object or key gives 0, which never exceeds the installed
                    // version.
                    val remoteStoreVersion = jsonObject.optJSONObject("store")?.optLong("versionCode") ?: 0L

                    // Android 9+ 使用 longVersionCode，低于 9 使用 versionCode
                    val pInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
                    // getLongVersionCode only exists from API 28, so older devices fall back to
                    // the int versionCode.
                    val currentStoreVersion = if (android.os.Build.VERSION.SDK_INT >= 28) {
                        pInfo.getLongVersionCode()
                    } else {
                        @Suppress("DEPRECATION")
                        pInfo.versionCode.toLong()
                    }

                    val remoteAppsDataVer = jsonObject.optJSONObject("appsData")?.optLong("versionCode") ?: 0L
                    val localAppsDataVer = JsonUtils.getLocalAppsVersion(ctx)
                    // For example, a remote store code of 12 against an installed 11 shows the
                    // banner. Equal store codes and equal data versions (5 and 5) hide it.
                    if (remoteStoreVersion > currentStoreVersion || remoteAppsDataVer > localAppsDataVer) {
                        // Views may only be changed on the main thread. If the activity is gone,
                        // the update is skipped.
                        activity?.runOnUiThread {
                            updateBanner.visibility = View.VISIBLE
                        }
                    } else {
                        activity?.runOnUiThread {
                            updateBanner.visibility = View.GONE
                        }
                    }
                }
                // Closes the socket on every status, including an unread error reply.
                conn.disconnect()
            } catch (_: Exception) {
                // 网络不通认为不需要更新
                activity?.runOnUiThread {
                    // Besides network failures, malformed JSON or a failed package lookup also
                    // ends here and hides the banner.
                    updateBanner.visibility = View.GONE
                }
            }
        }.start()
    }
}
