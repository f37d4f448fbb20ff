/*
 * Builds the store's menu screen: a header, a group of fixed shortcut cards and a group of
 * category cards. Each card opens either a category list or a full-screen QR dialog. onCreateView
 * loads the app list once, and every card's click lambda captures that same snapshot, so the lists
 * passed on reflect the data as it was when the view was created. addMenuCard inflates one card,
 * styles its icon with the symbol font and appends it to the given container. The QR dialog
 * forwards generic motion events from its window to its scroll view.
 */
package com.dallera.wearstore

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.NestedScrollView
import app.ui2.ViewSizeRunnable

class MenuFragment : BaseFragment() {

    /**
     * Set in onCreateView; calling getRootScrollView before the view exists throws, because the
     * lateinit property is still uninitialized.
     */
    private lateinit var rootScroll: NestedScrollView

    override fun getRootScrollView(): NestedScrollView = rootScroll

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_menu, container, false)
        rootScroll = view.findViewById(R.id.menu_root_scroll)
        val menuContainer = view.findViewById<LinearLayout>(R.id.menu_container)
        val containerTop = view.findViewById<LinearLayout>(R.id.container_top)
        val containerCats = view.findViewById<LinearLayout>(R.id.container_categories)
        val headerLayout = view.findViewById<View>(R.id.menu_header)
        val titleTv = view.findViewById<TextView>(R.id.tv_mine_title)
        ViewUtils.formatGreenHeader(headerLayout, titleTv)
        ViewUtils.applyRoundEdgePadding(menuContainer, designPadding = 80, includeVertical = true)

        val ctx = requireContext()
        val localData = JsonUtils.loadAppsFromJson(ctx, true)

        // 高频功能
        addMenuCard(containerTop, "最新上架", getString(R.string.icon_new_releases), "#f59e0b") {
            // Sorts descending by addedTime, then take(15) keeps at most 15: with 40 apps only the
            // 15 newest are passed on, and with 8 apps all 8 are.
            startCategory("最新上架", localData.sortedByDescending { it.addedTime }.take(15))
        }
        addMenuCard(containerTop, "最近更新", getString(R.string.icon_update), "#3b82f6") {
            // Same cut of 15, ordered by updateTime, so an old app updated recently can rank ahead
            // of a newer one.
            startCategory("最近更新", localData.sortedByDescending { it.updateTime }.take(15))
        }
        addMenuCard(containerTop, "综合服务", getString(R.string.icon_rate_review), "#8b5cf6") {
            showServiceQrDialog("https://feedback.example/s2/survey/")
        }

        // 分类
        val cats = listOf(
            Triple("系统工具", getString(R.string.icon_build), "#64748b"),
            Triple("效率办公", getString(R.string.icon_work), "#3b82f6"),
            Triple("健康运动", getString(R.string.icon_fitness), "#ef4444"),
            Triple("通讯社交", getString(R.string.icon_forum), "#10b981"),
            Triple("影音娱乐", getString(R.string.icon_movie), "#8b5cf6"),
            Triple("学习充电", getString(R.string.icon_school), "#f59e0b"),
            Triple("生活服务", getString(R.string.icon_storefront), "#06b6d4"),
            Triple("休闲游戏", getString(R.string.icon_esports), "#ec4899"),
            Triple("表盘美化", getString(R.string.icon_watch), "#6366f1")
        )
        for ((name, icon, color) in cats) {
            addMenuCard(containerCats, name, icon, color) {
                // Matching is an exact string comparison between the card label and each app's
                // category, so an app whose category differs in any character appears under no
                // card. A category with no apps still opens, with an empty list.
                startCategory(name, localData.filter { it.category == name })
            }
        }

        // Focus is requested only after all cards are added, so it ends on the header rather than
        // on a card.
        headerLayout.requestFocus()
        return view
    }

    /**
     * Inflates with attachToRoot false, so the card gets the parent's layout params but is added
     * only by the addView at the end, after styling and the click listener are in place.
     */
    private fun addMenuCard(parent: LinearLayout, name: String, icon: String, color: String, action: () -> Unit) {
        val card = layoutInflater.inflate(R.layout.item_menu_card, parent, false)
        val tvIcon = card.findViewById<TextView>(R.id.tv_menu_icon)
        card.findViewById<TextView>(R.id.tv_menu_name).text = name
        tvIcon.text = icon
        // parseColor accepts "#RRGGBB" or "#AARRGGBB". A malformed string throws
        // IllegalArgumentException, which is not caught here and would fail the whole
        // onCreateView.
        tvIcon.setTextColor(Color.parseColor(color))

        // A failure to load the symbol font is only logged, and the icon keeps its default
        // typeface, showing the raw icon string as text.
        try {
            val typeface = ResourcesCompat.getFont(requireContext(), R.font.material_symbols_rounded)
            tvIcon.typeface = typeface
            tvIcon.paint.isFakeBoldText = false
        } catch (e: Exception) { e.printStackTrace() }
        // Sets the fill axis to 1 and the weight axis to 400; these take effect only if the
        // current typeface is a variable font with those axes.
        tvIcon.setFontVariationSettings("'FILL' 1, 'wght' 400")

        ViewUtils.scaleCardAsUnit(card, false)
        card.setOnClickListener { action() }
        parent.addView(card)
    }

    private fun startCategory(title: String, list: List<AppInfo>) {
        val intent = Intent(context, CategoryActivity::class.java)
        intent.putExtra("title", title)
        // Copying into an ArrayList gives putExtra a Serializable value, which CategoryActivity
        // reads back under the "list" key. Each AppInfo must itself be serializable for the Intent
        // to be delivered.
        intent.putExtra("list", ArrayList(list))
        startActivity(intent)
    }

    // 构建专用二维码弹窗
    private fun showServiceQrDialog(url: String) {
        val dialog = Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen)

        // 加载布局
        val dialogView = layoutInflater.inflate(R.layout.dialog_qrcode, null)
        // Inflating with a null parent drops the root's own layout params, so the window size is
        // set explicitly below.
        dialog.setContentView(dialogView)

        // 1. 获取基础控件
        val scrollRoot = dialogView.findViewById<NestedScrollView>(R.id.qr_scroll_root)
        val containerLayout = dialogView.findViewById<LinearLayout>(R.id.qr_container)
        val scalingContainer = dialogView.findViewById<View>(R.id.layout_qr_white_box)

        val ivQrCode = dialogView.findViewById<ImageView>(R.id.iv_qrcode)
        val loadingAnim = dialogView.findViewById<View>(R.id.qr_loading_anim)

        val topHint = dialogView.findViewById<TextView>(R.id.tv_qr_hint_top)
        topHint.text = "在手机上继续"

        // 2. 构建 WearStore 专用标题
        val tvTitle = dialogView.findViewById<TextView>(R.id.tv_qr_main_title)
        tvTitle.visibility = View.VISIBLE
        tvTitle.text = "WearStore综合服务"

        // 3. 描述文字
        val tvDesc = dialogView.findViewById<TextView>(R.id.tv_qr_sub_info)
        tvDesc.visibility = View.VISIBLE
        tvDesc.text = "软件提交/举报侵权/意见反馈"

        // 4. 应用缩放和尺寸适配
        ViewUtils.applyDialogScale(containerLayout, false)
        // post queues the runnable to run on the UI thread once the view is attached, after the
        // dialog has been shown.
        scalingContainer.post(ViewSizeRunnable(scalingContainer, 0))

        // 5. 加载图片
        val pngUrl = "https://api.qrserver.com/v1/create-qr-code/?size=400x400&data=" + Uri.encode(url)
        // Uri.encode escapes characters such as ':', '/', '?' and '&', so the whole address stays
        // inside the data parameter instead of breaking the generator's query string.
        ivQrCode.loadFromAssets(pngUrl, false, 0f, loadingAnim)

        // 6. 滚动穿透与交互
        dialog.window?.let { window ->
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            window.setBackgroundDrawableResource(android.R.color.black)
            // The listener sits on the window's decor view, so generic motion events anywhere in
            // the dialog reach handleVerticalScroll. Its Boolean result tells the framework
            // whether the event was consumed.
            window.decorView.setOnGenericMotionListener { _, event ->
                ViewUtils.handleVerticalScroll(event, scrollRoot)
            }
        }

        // This is the same container found earlier as containerLayout; tapping anywhere on it
        // dismisses the dialog.
        dialogView.findViewById<LinearLayout>(R.id.qr_container).setOnClickListener { dialog.dismiss() }

        dialog.show()
        // Posted so that it runs after show() has attached the dialog's window.
        scrollRoot.post { scrollRoot.requestFocus() }
    }
}
