/*
 * Shows one app's detail page. It reads an AppInfo from the launching intent, picks which version
 * to show, and fills in the header, developer line, description, info rows, recommendation cards
 * and screenshots, then wires up the action, progress, history and phone-link controls. onCreate
 * does all of this once. After that, refreshButtonState and showProgress swap one area between the
 * action button and the progress box, and both write the shared status field. refreshButtonState
 * checks DownloadService.progressMap before anything else, so a running download outranks every
 * other button state. The progress receiver is registered in onResume and unregistered in onPause.
 */
package com.dallera.wearstore

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import app.ui2.loadDetailStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.ui.ScreenEventReceiver
import app.ui2.ActionClickListener
import app.ui2.AppStatus
import app.ui2.ClickHandler
import app.ui2.DeveloperLinkSpan
import app.ui2.ScalableActivity
import app.ui2.ScreenPaddingRunnable
import app.ui2.ScreenshotClickListener
import app.ui2.ScrollFocusTask
import app.ui2.ImageLoaderKt

/**
 * 详情页 Activity（DetailActivity）：
 *
 * 功能：
 * 1. 展示应用的详细信息（图标、名称、开发者、描述、版本、大小等）。
 * 2. 展示推荐应用列表，支持页面间快速跳转。
 * 3. 展示应用截图，支持 GIF/图片的加载与查看。
 * 4. 根据安装状态切换下载、更新、打开按钮，并同步后台下载进度。
 * 5. 支持查看历史版本及关联手机端应用的跳转。
 *
 * - 若本地已安装版本低于当前版本则显示更新。
 * - 实时接收 [DownloadService] 相关的进度广播。
 */
class DetailActivity : ScalableActivity() {
    /**
     * These views are bound in onCreate; reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var scroll: NestedScrollView
    lateinit var btnAction: Button
    lateinit var layoutProgress: View
    lateinit var progressBar: ProgressBar
    lateinit var tvProgressText: TextView
    lateinit var layoutWarning: View
    lateinit var tvWarningReason: TextView
    lateinit var screenshotsScroll: View
    lateinit var screenshotsLoading: View
    
    /** 当前详情页展示的应用对象 */
    lateinit var currentApp: AppInfo
    
    /** 来源数据（用于处理历史版本切换，保留原始元数据） */
    lateinit var originalApp: AppInfo
    
    /** 按钮状态：初始为下载 */
    var status: AppStatus = AppStatus.DOWNLOAD

    /** 
     * 下载进度广播接收器
     */
    val receiver = ScreenEventReceiver(4, this)

    /**
     * Order matters here: views are bound first, then currentApp is resolved, and only then is
     * anything filled in, because every later step reads currentApp.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)

        scroll = findViewById(R.id.detail_root_scroll)
        btnAction = findViewById(R.id.btn_download)
        layoutProgress = findViewById(R.id.layout_progress)
        progressBar = findViewById(R.id.download_pb)
        tvProgressText = findViewById(R.id.tv_progress_text)
        layoutWarning = findViewById(R.id.layout_incompatible_warning)
        tvWarningReason = findViewById(R.id.tv_incompatible_reason_detail)
        screenshotsScroll = findViewById(R.id.det_screenshots_scroll)
        screenshotsLoading = findViewById(R.id.screenshots_area_loading)

        // 获取传递过来的 AppInfo 对象（Java 序列化）
        val appFromIntent = if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 the extra is read by the typed overload. Below that, the deprecated
            // getSerializableExtra is used with a safe cast, so a value of the wrong type yields
            // null.
            intent.getSerializableExtra("app_data", AppInfo::class.java)
        } else {
            // Java (Serializable) 读取方式：手动强转
            @Suppress("DEPRECATION")
            val temp = intent.getSerializableExtra("app_data") as? AppInfo
            temp
        }

        // A missing extra, or one of another type, closes the page before currentApp and
        // originalApp are assigned, so nothing below runs.
        if (appFromIntent == null) {
            finish()
            return
        }

        // 版本校正逻辑：
        // 包含主版本 + 历史版本的完整列表
        originalApp = appFromIntent
        
        // 非历史版本跳转时，检查是否有比主版本更适合当前系统的历史版本作为默认展示
        val currentFinalApp = if (!intent.getBooleanExtra("from_history", false)) {
            // The version choice is skipped when the page was opened from the history list, so a
            // version the user picked there is shown as given.
            val displaySdk = Build.VERSION.SDK_INT
            // The main version goes in first. maxByOrNull keeps the first of equal maxima, so a
            // history entry that repeats the main code never replaces it.
            val candidateList = mutableListOf<HistoryInfo>().apply {
                add(HistoryInfo(
                    version = appFromIntent.version,
                    code = appFromIntent.code,
                    minSdk = appFromIntent.minSdk,
                    size = appFromIntent.size,
                    downloadUrl = appFromIntent.downloadUrl
                ))
                addAll(appFromIntent.historyVersion)
            }
            
                // 只保留兼容当前系统的版本，取版本号最大者
                val bestMatch = candidateList.filter { it.minSdk <= displaySdk }.maxByOrNull { it.code }

            // Example: the main code is 30 with minSdk 34, history has code 25 (minSdk 26) and
            // code 20 (minSdk 21), and the device is on SDK 30. The filter keeps 25 and 20, 25
            // wins, and the copy shows 25. If no entry fits, bestMatch is null and the main
            // version stays, which refreshButtonState then marks incompatible.
            if (bestMatch != null && bestMatch.code != appFromIntent.code) {
                // copy replaces only the five version fields; name, icon, screenshots and
                // historyVersion carry over unchanged.
                appFromIntent.copy(
                    version = bestMatch.version,
                    code = bestMatch.code,
                    minSdk = bestMatch.minSdk,
                    size = bestMatch.size,
                    downloadUrl = bestMatch.downloadUrl
                )
            } else {
                appFromIntent
            }
        } else {
            appFromIntent
        }
        
        // Everything below, including refreshButtonState and populateScreenshots, reads this
        // possibly adjusted object rather than originalApp.
        currentApp = currentFinalApp

        // 显示主要内容
        val detailContainer = findViewById<LinearLayout>(R.id.detail_container)
        // Posting defers the runnable until the container has been attached and laid out.
        detailContainer.post(ScreenPaddingRunnable(detailContainer, 40, false))

        scroll.visibility = View.VISIBLE

        // 填充基本信息
        val ivIcon = findViewById<ImageView>(R.id.det_icon)
        val ivIconLoading = findViewById<View>(R.id.det_icon_loading)
        
        ImageLoaderKt.loadImage(ivIcon,
            currentApp.icon,
            true, 0f,
            ivIconLoading, null
        )
        
        // 图标点击事件
        ivIcon.setOnClickListener(
            ActionClickListener(this, 0)
        )
        
        findViewById<TextView>(R.id.det_name).text = currentApp.name
        
        // 开发者显示逻辑
        val tvDeveloper = findViewById<TextView>(R.id.det_developer)
        // LinkMovementMethod passes taps on the text to its clickable spans. Clearing the
        // highlight color stops the tapped span from being tinted.
        tvDeveloper.movementMethod = LinkMovementMethod.getInstance()
        tvDeveloper.highlightColor = Color.TRANSPARENT // 移除默认高亮
        val primaryColor = Color.parseColor("#059669")
        
        val spannableText = SpannableStringBuilder()

        // Four pieces are appended in turn. Each span covers exactly the text just added, because
        // start and end are read from the builder's length before and after each append.
        if (currentApp.modAuthor.isNotEmpty()) {
            // 逻辑：开发者 (由 修改者 修改)
            // 第一部分：开发者超链接
            var start = spannableText.length
            spannableText.append(currentApp.developer)
            var end = spannableText.length
            // Example: for developer "Ab" this span covers 0 to 2, and the following " (由 " span
            // then covers 2 to 6.
            spannableText.setSpan(DeveloperLinkSpan(this, currentApp, primaryColor, 0), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            // 第二部分："(由 " (白色)
            start = spannableText.length
            spannableText.append(" (由 ")
            end = spannableText.length
            spannableText.setSpan(ForegroundColorSpan(Color.WHITE), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            // 第三部分：修改者超链接
            start = spannableText.length
            spannableText.append(currentApp.modAuthor)
            end = spannableText.length
            spannableText.setSpan(DeveloperLinkSpan(this, currentApp, primaryColor, 1), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            // 第四部分："修改)" (白色)
            start = spannableText.length
            spannableText.append(" 修改)")
            end = spannableText.length
            spannableText.setSpan(ForegroundColorSpan(Color.WHITE), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else {
            // 普通显示，但开发者本身也带上超链接
            val dev = currentApp.developer.ifEmpty { "未知开发者" }
            // The placeholder doubles as a marker, so a developer whose name is literally that
            // text is also shown gray and has no link.
            if (dev != "未知开发者") {
                spannableText.append(dev)
                spannableText.setSpan(DeveloperLinkSpan(this, dev, primaryColor, 2), 0, spannableText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else {
                val grayText = android.text.SpannableString(dev)
                grayText.setSpan(ForegroundColorSpan(Color.parseColor("#8E918F")), 0, dev.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannableText.append(grayText)
            }
        }
        
        tvDeveloper.text = spannableText
        
        val tvDesc = findViewById<TextView>(R.id.det_description)
        // isNullOrBlank treats null, empty and whitespace-only descriptions alike and shows a
        // centered placeholder.
        if (currentApp.description.isNullOrBlank()) {
            tvDesc.text = "暂无描述"
            tvDesc.gravity = Gravity.CENTER
        } else {
            tvDesc.text = currentApp.description
            tvDesc.gravity = Gravity.START
        }

        // 填充信息块
        findViewById<TextView>(R.id.info_version).text = 
            ViewUtils.versionText(
                currentApp.code, 
                this, 
                currentApp.version, 
                currentApp.downloadUrl
            )
        findViewById<TextView>(R.id.info_size).text = currentApp.size
        findViewById<TextView>(R.id.info_category).text = currentApp.category
        findViewById<TextView>(R.id.info_package).text = currentApp.packageName
        
        // 填充最低系统
        val getSdkName = { sdk: Int ->
            ViewUtils.sdkText(sdk)
        }

        // minSdk is turned into display text by ViewUtils.sdkText and then put into the string
        // resource.
        findViewById<TextView>(R.id.info_sdk).text = 
            getString(
                R.string.detail_sdk_val, 
                getSdkName(currentApp.minSdk)
            )
        
        val layoutContributor = findViewById<View>(R.id.layout_contributor)
        // The contributor row shows only for a non-empty contributor.
        if (currentApp.contributor.isEmpty()) {
            layoutContributor.visibility = View.GONE
        } else {
            layoutContributor.visibility = View.VISIBLE
            val tvContributor = findViewById<TextView>(R.id.det_contributor)
            tvContributor.text = currentApp.contributor
        }
        
        // --- 渲染推荐应用 ---
        val recommendSection = findViewById<View>(R.id.layout_recommend_section)
        val container = findViewById<LinearLayout>(R.id.recommend_apps_container)
        // The container is cleared so it holds only the cards built below.
        container.removeAllViews()
        if (currentApp.recommendIds.isNotEmpty()) {
            // The full app list is loaded only when there are recommendation IDs to look up.
            val allAppsList = JsonUtils.loadAppsFromJson(this, false)
            var recommendCount = 0
            // IDs with no matching app are skipped without notice, and a repeated ID gives a
            // repeated card. If no ID matches, the section's visibility is left as the layout sets
            // it.
            currentApp.recommendIds.forEach { recId ->
                val recommendApp = allAppsList.find { it.id == recId }
                if (recommendApp != null) {
                    recommendSection.visibility = View.VISIBLE
                    val subItem =
                        layoutInflater.inflate(R.layout.item_recommend_sub, container, false)

                    // 填充数据
                    val ivIcon = subItem.findViewById<ImageView>(R.id.iv_rec_icon)
                    val tvName = subItem.findViewById<TextView>(R.id.tv_rec_name)
                    val tvSize = subItem.findViewById<TextView>(R.id.tv_rec_size)
                    tvName.text = recommendApp.name
                    tvSize.text = recommendApp.size
                    ImageLoaderKt.loadImage(ivIcon,
                        recommendApp.icon,
                        true, 0f, null, null
                    )
                    
                    // 卡片样式
                    ViewUtils.scaleCardAsUnit(subItem, true)
                    
                    // 分割线逻辑：在非首项上方添加一条横线
                    if (recommendCount > 0) {
                        val divider = View(this)
                        val lp = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 
                            1
                        )
                        // A 3dp margin above and below the 1px line; at density 2 that is 6px
                        // each.
                        val mMargin = (3 * divider.resources.displayMetrics.density).toInt()
                        lp.setMargins(0, mMargin, 0, mMargin)
                        divider.layoutParams = lp
                        divider.setBackgroundColor(Color.parseColor("#33FFFFFF"))
                        container.addView(divider)
                    }
                    // 点击跳转到该推荐应用的详情页
                    subItem.setOnClickListener(ClickHandler(this, recommendApp, 0))
                    container.addView(subItem)
                    recommendCount++
                }
            }
        } else {
            recommendSection.visibility = View.GONE
        }
        
        // 截图加载逻辑：检查网络截图是否已有本地缓存
        val screenshots = currentApp.screenshots
        var needDownload = false
        
        if (screenshots.isNotEmpty()) {
            for (url in screenshots) {
                // Relative asset paths get a base URL so that they map to the same cache file as
                // the loaded image.
                val fullUrl = if (url.startsWith("assets/images/")) {
                    "https://media.example/$url"
                } else {
                    url
                }

                // Only http(s) URLs are checked against the disk cache; any other path never
                // triggers the background step.
                if (fullUrl.startsWith("http")) {
                    val cacheFile = DiskCacheHelper.getCacheFile(this, fullUrl)
                    // A zero-length cache file counts as missing. The loop stops at the first
                    // uncached screenshot because one is enough to choose the loading path.
                    if (!cacheFile.exists() || cacheFile.length() <= 0L) {
                        needDownload = true
                        break
                    }
                }
            }
        }

        // 存在未缓存的截图时先显示加载动画，在后台协程中处理后再渲染；
        // 否则直接渲染截图列表
        if (needDownload) {
            screenshotsScroll.visibility = View.GONE
            screenshotsLoading.visibility = View.VISIBLE
            // The work runs on the IO dispatcher in lifecycleScope, so it is cancelled when the
            // activity is destroyed.
            lifecycleScope.launch(Dispatchers.IO) {
                loadDetailStore(this@DetailActivity)
            }
        } else {
            screenshotsLoading.visibility = View.GONE
            screenshotsScroll.visibility = View.VISIBLE
            populateScreenshots()
        }

        // Runs once here so the button has its state before its click listener is attached;
        // onResume repeats it.
        refreshButtonState()

        // 按钮逻辑
        btnAction.setOnClickListener(
            ActionClickListener(this, 1)
        )

        // 绑定点击事件：点击进度条区域即可取消
        layoutProgress.setOnClickListener(
            ActionClickListener(this, 2)
        )

        val btnHistory = findViewById<android.widget.ImageView>(R.id.btn_history)
        val btnPhoneLink = findViewById<android.widget.ImageView>(R.id.btn_phone_link)

        // 初始化手机关联应用按钮：有字符串才显示
        if (currentApp.phoneLink.isNotEmpty()) {
            btnPhoneLink.visibility = View.VISIBLE
            btnPhoneLink.setOnClickListener(ActionClickListener(this, 3))
        }

        // This checks originalApp, which holds the history list exactly as received. currentApp
        // carries the same list through copy.
        if (originalApp.historyVersion.isNotEmpty()) {
            btnHistory.visibility = View.VISIBLE
            btnHistory.setOnClickListener(ActionClickListener(this, 4))
        }

        // 布局完成后执行滚动容器的后续处理
        scroll.post(ScrollFocusTask(this, 1))
    }

    override fun onPause() {
        super.onPause()
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and the catch stops that from ending onPause.
        try { unregisterReceiver(receiver) } catch (e: Exception) {}
    }

    /** 注册下载进度广播并刷新按钮状态 */
    override fun onResume() {
        super.onResume()
        // The receiver only gets broadcasts whose action equals this string.
        val filter = IntentFilter("com.dallera.wearstore.PROGRESS_UPDATE")
        if (Build.VERSION.SDK_INT >= 33) {
            // Android 13+ 需要显式声明导出标志
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(receiver, filter)
        }
        
        // 返回页面时刷新按钮与进度状态
        if (::currentApp.isInitialized) refreshButtonState()

        // Delayed by 100 ms so that the task runs after the resumed layout has settled.
        scroll.postDelayed(ScrollFocusTask(this, 0), 100)
    }

    /**
     * Hands the scroll container to ScalableActivity; it is assigned at the start of onCreate,
     * before any early return.
     */
    override fun getRootScroll(): NestedScrollView? = scroll

    /** 
     * 查看原图接口：跳转到全屏查看 Activity 
     */
    fun openImageViewer(images: ArrayList<String>, currentPos: Int, isIcon: Boolean) {
        // The image list, the start index and the icon flag are passed under the keys "images",
        // "pos" and "isIcon".
        val intent = Intent(this, ImageViewerActivity::class.java)
        intent.putStringArrayListExtra("images", images)
        intent.putExtra("pos", currentPos)
        intent.putExtra("isIcon", isIcon)
        startActivity(intent)
    }

    // --- 按钮状态 ---

    fun refreshButtonState() {
        // The checks run in a fixed order: download progress, then SDK compatibility, then
        // download link, then installed version. Each earlier match returns and decides the state.
        val displaySdkVer = Build.VERSION.SDK_INT
        
        // 提前检查下载进度：即便系统不兼容，如果已经在下载中则强制显示进度框
        val progressValue = DownloadService.progressMap[currentApp.id]
        // A value of -1 marks a queued download. For example, 42 shows 42% with cancel text, and
        // -1 shows 0 with the waiting text. No entry means no download.
        if (progressValue != null) {
            showProgress(if (progressValue == -1) 0 else progressValue, progressValue == -1)
            return
        }
        // No download runs (any more, e.g. it ended while the page was away), so the button
        // takes the progress box's place again.
        layoutProgress.visibility = View.GONE
        btnAction.visibility = View.VISIBLE

        // 不兼容检测
        if (currentApp.minSdk > displaySdkVer) {
            status = AppStatus.INCOMPATIBLE
            
            // 显示不兼容警告
            layoutWarning.visibility = View.VISIBLE
            tvWarningReason.text = getString(R.string.label_incompatible_full_msg, ViewUtils.sdkText(currentApp.minSdk), ViewUtils.sdkText(displaySdkVer))
            btnAction.text = "不兼容"
            btnAction.alpha = 0.4f
            btnAction.isEnabled = false
            return
        }

        // 检测下载链接是否有效：如果无效，禁用按钮
        val hasValidLink = !currentApp.downloadUrl.isNullOrBlank()
        if (!hasValidLink) {
            status = AppStatus.NO_LINK
            layoutWarning.visibility = View.GONE
            btnAction.text = "暂无下载链接"
            btnAction.alpha = 0.4f
            btnAction.isEnabled = false
            return
        }

        // 正常状态：移除警告，重置按钮状态
        layoutWarning.visibility = View.GONE
        btnAction.isEnabled = true
        btnAction.alpha = 1.0f
        
        try {
            val pm = packageManager
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // lands in the catch and gives DOWNLOAD. The catch takes any exception the same way.
            val pkgInfo = pm.getPackageInfo(currentApp.packageName, 0)
            // longVersionCode exists from API 28; below that the int versionCode is widened to
            // Long so both compare with currentApp.code.
            val installedVerCode = if (Build.VERSION.SDK_INT >= 28) {
                pkgInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pkgInfo.versionCode.toLong()
            }
            // Example: installed 20 and shown 25 gives UPDATE. Installed 25, or any higher code,
            // gives OPEN.
            if (installedVerCode < currentApp.code) {
                status = AppStatus.UPDATE
                btnAction.text = "更新"
            } else {
                status = AppStatus.OPEN
                btnAction.text = "打开"
            }
        } catch (e: Exception) {
            btnAction.text = "下载"
            status = AppStatus.DOWNLOAD
        }
    }

    // --- 截图渲染 ---

    /** 渲染截图列表。 */
    fun populateScreenshots() {
        // Clearing first means a second call rebuilds the row instead of appending duplicates.
        val screenshotContainer = findViewById<LinearLayout>(R.id.screenshot_container)
        screenshotContainer.removeAllViews()

        // 计算放大比例
        val baseMagnify = 1f
        val screenWidth = resources.displayMetrics.widthPixels
        // The scale grows with screen width around a 450px base, damped by 0.35. Example: 540px
        // gives 1 + 0.2 × 0.35 = 1.07, and 360px gives 0.93.
        val magnifyFactor = baseMagnify + (screenWidth / 450f - 1f) * 0.35f
        
        // 从 SharedPreferences 获取在此页面独立保存的缩放比例
        val prefs = getSharedPreferences("store_prefs", MODE_PRIVATE)
        // Defaults to 1, no extra zoom, when the preference was never saved. Example: 1.07 × 1.2
        // gives finalScale 1.284.
        val userZoom = prefs.getFloat("user_page_scale", 1f)
        
        // 最终缩放系数 = 软件自动比例 * 用户在此页面调整的比例
        val finalScale = magnifyFactor * userZoom

        val density = resources.displayMetrics.density
        val baseHeightDp = 150
        val marginDp = 9

        // Each screenshot gets its own FrameLayout stacking spinner, image and overlay in that
        // order. Later children draw on top, so the play overlay sits above the image.
        currentApp.screenshots.forEachIndexed { index, url ->
            // 根容器
            val container = FrameLayout(this)
            // The height is fixed at 150dp while the width wraps; at density 2 that is 300px high
            // with an 18px end margin.
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                (baseHeightDp * density).toInt()
            )
            lp.marginEnd = (marginDp * density).toInt()
            container.layoutParams = lp

            // 居中加载动画
            val loadingView = WearLoadingView(this, null).apply {
                val size = (30 * density).toInt()
                layoutParams = FrameLayout.LayoutParams(size, size).apply { 
                    gravity = Gravity.CENTER
                }
                visibility = View.VISIBLE
            }

            // GIF 播放控制层（默认隐藏）
            val overlay = FrameLayout(this).apply {
                val size = (36 * density).toInt()
                layoutParams = FrameLayout.LayoutParams(size, size).apply { 
                    gravity = Gravity.CENTER
                }
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.parseColor("#88000000"))
                }
                // Starts hidden. It is handed to loadImage together with the spinner, so its later
                // visibility is set there rather than in this method.
                visibility = View.GONE
            }

            // 播放/暂停按钮
            val btnControl = ImageView(this).apply {
                // Every screenshot's button shares this id, so a lookup by id has to start from
                // that screenshot's own overlay.
                id = R.id.btn_gif_control
                val size = (20 * density).toInt()
                layoutParams = FrameLayout.LayoutParams(size, size).apply { gravity = Gravity.CENTER }
                setImageResource(R.drawable.ic_play)
                contentDescription = null
            }
            overlay.addView(btnControl)

            // 截图 ImageView
            val ivScreenshot = ImageView(this).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, 
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // With a wrap_content width and fixed height, adjustViewBounds lets the width
                // follow the image's aspect ratio.
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_CENTER
            }

            // 执行图片加载逻辑
            ImageLoaderKt.loadImage(ivScreenshot,
                url,
                false, 0f,
                loadingView,
                overlay
            )

            // 点击打开原图（跳转到全屏查看器）
            ivScreenshot.setOnClickListener(
                ScreenshotClickListener(this, index, 1)
            )
            
            // 播放控制层点击
            overlay.setOnClickListener(
                ScreenshotClickListener(this, index, 0)
            )

            // 将加载层、图片、控制层加入根容器
            container.addView(loadingView)
            container.addView(ivScreenshot)
            container.addView(overlay)

            screenshotContainer.addView(container)

            // 应用缩放
            ViewUtils.applyScale(container, finalScale)
        }
    }

    /** 显示下载进度或排队状态。 */
    fun showProgress(percentage: Int, isQueued: Boolean) {
        // Marks the state as DOWNLOADING and puts the progress box in the button's place.
        // refreshButtonState brings the button back once progressMap has no entry for this app.
        status = AppStatus.DOWNLOADING
        btnAction.visibility = View.GONE
        layoutProgress.visibility = View.VISIBLE

        // When queued, the bar is held at 0 and the passed percentage is ignored. Otherwise the
        // value goes straight to the bar and into the text, for example 42 shows as "42%".
        if (isQueued) {
            progressBar.progress = 0
            tvProgressText.text = getString(R.string.label_waiting_queue)
        } else {
            progressBar.progress = percentage
            tvProgressText.text = getString(
                R.string.label_downloading_with_cancel, 
                "$percentage%"
            )
        }
    }
}
