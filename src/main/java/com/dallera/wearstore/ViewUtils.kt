/*
 * Gathers the static helpers used by the watch store's screens and by its install path. The view
 * helpers pad headers and pages for round screens, rescale whole view trees by the user page scale
 * kept in the shared preferences file, add focus and press feedback to cards, turn rotary or wheel
 * input into scrolling and build version and SDK labels. The install helpers read the install
 * method from that same preferences file. Methods 2 and 3 open PackageInstallerActivity with the
 * file path and an ADB flag. runInstall then does the session or ADB work on a background thread
 * and reports through InstallResultReceiver.
 */
package com.dallera.wearstore

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.core.view.InputDeviceCompat
import androidx.core.view.ViewConfigurationCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import app.ui2.AdbHelper
import app.ui2.ApkInstallTask
import app.ui2.PillSpan
import app.ui2.ScreenPaddingRunnable
import java.io.File
import java.util.Locale
import java.util.zip.ZipFile
import kotlin.math.roundToInt

object ViewUtils {

    /**
     * One preferences file holds both the page scale and the install method, so renaming it drops
     * both stored settings.
     */
    private const val PREFS = "store_prefs"
    private const val KEY_INSTALL_METHOD = "install_method"
    /**
     * versionText strips this prefix from the version string. The pill itself depends only on the
     * download URL ending in .zip, not on this mark.
     */
    private const val SPLIT_MARK = "[分包]"

    /**
     * Lookup for sdkText. Any level missing from this map, such as 19, falls back to the bare API
     * number.
     */
    private val androidNames = mapOf(
        20 to "4.4W", 21 to "5.0", 22 to "5.1", 23 to "6.0", 24 to "7.0", 25 to "7.1", 26 to "8.0",
        27 to "8.1", 28 to "9", 29 to "10", 30 to "11", 31 to "12", 32 to "12L", 33 to "13",
        34 to "14", 35 to "15", 36 to "16"
    )

    /** Centres the title in the app's green and keeps the header clear of a round screen's edge. */
    @JvmStatic
    fun formatGreenHeader(header: View, title: TextView) {
        title.setTextColor(0xFF00E676.toInt())
        title.gravity = Gravity.CENTER
        header.isFocusable = true
        if (header.resources.configuration.isScreenRound) {
            // Round screens lose their corners, so each side gets 15% of the screen width: a 454
            // px wide screen gives 68 px left and right. The top and bottom padding are kept as
            // they were.
            val side = (header.resources.displayMetrics.widthPixels * 0.15f).toInt()
            header.setPadding(side, header.paddingTop, side, header.paddingBottom)
        }
    }

    /** Posts the screen-shape padding (and page scale) of ScreenPaddingRunnable; bottom = designPadding dp. */
    @JvmStatic
    @JvmOverloads
    fun applyRoundEdgePadding(view: View, designPadding: Int = 60, includeVertical: Boolean = true, horizontal: Boolean = true) {
        // Posting defers the work until after the current layout pass, when the view has its size.
        // The horizontal reset runs after the runnable so that it overrides whatever side padding
        // the runnable set.
        view.post {
            ScreenPaddingRunnable(view, designPadding, !includeVertical).run()
            if (!horizontal) view.setPadding(0, view.paddingTop, 0, view.paddingBottom)
        }
    }

    @JvmStatic
    fun applyDialogScale(view: View, compact: Boolean) {
        // Compact dialogs skip the vertical part of the screen padding; the bottom design padding
        // stays at its default of 60.
        applyRoundEdgePadding(view, includeVertical = !compact)
    }

    /** The user page scale set in SettingsActivity (0.5..1.5). */
    @JvmStatic
    fun screenStyle(context: Context): Float =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getFloat("user_page_scale", 1f)

    /** Scales sizes, margins, padding and text of a view tree; list items are left to their adapters. */
    @JvmStatic
    fun applyScale(view: View, factor: Float) {
        // A factor of exactly 1 leaves the tree untouched. Scaling compounds, so calling this
        // twice with 0.8 shrinks a view to 0.64 of its size.
        if (factor == 1f) return
        // Rounds to the nearest pixel: 48 px at 0.8 is 38.4 and becomes 38, while 45 px at 0.9 is
        // 40.5 and becomes 41.
        fun px(v: Int) = (v * factor).roundToInt()
        view.layoutParams?.let { lp ->
            if (lp.width > 0) lp.width = px(lp.width)
            if (lp.height > 0) lp.height = px(lp.height)
            if (lp is ViewGroup.MarginLayoutParams) {
                // Start and end are read before setMargins so they are scaled from their own
                // values. When relative margins are set they win over left and right at
                // resolution, so they must be scaled too.
                val start = lp.marginStart
                val end = lp.marginEnd
                lp.setMargins(px(lp.leftMargin), px(lp.topMargin), px(lp.rightMargin), px(lp.bottomMargin))
                if (lp.isMarginRelative) {
                    lp.marginStart = px(start)
                    lp.marginEnd = px(end)
                }
            }
            // Assigning the params back makes the view request a new layout with the changed
            // sizes.
            view.layoutParams = lp
        }
        view.setPaddingRelative(px(view.paddingStart), px(view.paddingTop), px(view.paddingEnd), px(view.paddingBottom))
        // textSize is already in pixels, so the PX unit scales it once without applying density
        // again.
        if (view is TextView) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.textSize * factor)
        // RecyclerView children are created and recycled by their adapters, so scaling them here
        // would be lost or applied twice.
        if (view is ViewGroup && view !is RecyclerView) {
            for (i in 0 until view.childCount) applyScale(view.getChildAt(i), factor)
        }
    }

    /** Focus and press feedback; embedded = a row inside a card, which moves less. */
    @JvmStatic
    fun scaleCardAsUnit(view: View, embedded: Boolean) {
        // A standalone card grows to 105% when focused and shrinks to 95% when pressed. A row
        // embedded in a card uses 102% and 98%.
        val focused = if (embedded) 1.02f else 1.05f
        val pressed = if (embedded) 0.98f else 0.95f
        view.isFocusable = true
        // Losing focus returns the view to its natural size of 1.
        view.setOnFocusChangeListener { v, hasFocus -> animateScale(v, if (hasFocus) focused else 1f) }
        view.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> animateScale(v, pressed)
                // On release the view returns to its focused size if it still has focus; otherwise
                // it returns to natural size.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> animateScale(v, if (v.hasFocus()) focused else 1f)
            }
            // Returning false leaves the event unconsumed, so the view's click listener still
            // fires.
            false
        }
    }

    private fun animateScale(view: View, scale: Float) {
        // Every change animates for 120 ms from the current scale, so a press that interrupts a
        // focus animation continues from wherever the view is.
        view.animate().scaleX(scale).scaleY(scale).setDuration(120).start()
    }

    /** "version(code)", with a pill mark after it for a .zip split package. */
    @JvmStatic
    fun versionText(code: Int, context: Context, version: String, downloadUrl: String): CharSequence {
        // Version "2.1" with code 1 gives "2.1(1)"; if the version begins with SPLIT_MARK, that
        // prefix is removed first.
        val text = SpannableStringBuilder(version.removePrefix(SPLIT_MARK) + "(" + code + ")")
        // Locale.ROOT keeps the case fold independent of the device language, so ".ZIP" and ".zip"
        // match alike.
        if (downloadUrl.lowercase(Locale.ROOT).endsWith(".zip")) {
            // With SPAN_EXCLUSIVE_EXCLUSIVE, text appended after the mark does not take on the
            // pill style.
            text.append("分包", PillSpan(context), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return text
    }

    /**
     * 30 gives "Android 11", and 19 gives "API 19".
     */
    @JvmStatic
    fun sdkText(sdk: Int): String = androidNames[sdk]?.let { "Android $it" } ?: "API $sdk"

    /** Scrolls by rotary or wheel input; returns whether the event was used. */
    @JvmStatic
    fun handleVerticalScroll(event: MotionEvent, scrollView: NestedScrollView): Boolean {
        // Only scroll events are handled. Returning false lets the caller pass any other event on.
        if (event.action != MotionEvent.ACTION_SCROLL) return false
        // Rotary encoders report on AXIS_SCROLL and mouse wheels on AXIS_VSCROLL, so the axis is
        // chosen by the event's source.
        val axis = if (event.isFromSource(InputDeviceCompat.SOURCE_ROTARY_ENCODER)) MotionEvent.AXIS_SCROLL else MotionEvent.AXIS_VSCROLL
        // Negating the axis value turns a positive value, meaning a turn upward or away, into a
        // negative scroll, which moves the content back toward the top.
        val delta = -event.getAxisValue(axis)
        // A zero reading changes nothing, so the event is reported as unused.
        if (delta == 0f) return false
        val context = scrollView.context
        // The factor converts axis units into pixels for this device's display.
        val factor = ViewConfigurationCompat.getScaledVerticalScrollFactor(ViewConfiguration.get(context), context)
        // An axis value of -1 with a factor of 64 scrolls 64 px further down the page.
        scrollView.scrollBy(0, (delta * factor).roundToInt())
        return true
    }

    /** 0 system installer, 1 file manager (AnExplorer), 2 PackageInstaller session, 3 ADB. */
    @JvmStatic
    fun getInstallMethod(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_INSTALL_METHOD, 0)

    @JvmStatic
    fun setInstallMethod(context: Context, method: Int) {
        // apply() writes asynchronously, but getInstallMethod reads the in-memory value at once,
        // so the next read already sees the new method.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_INSTALL_METHOD, method).apply()
    }

    /** Installs a downloaded .apk or .zip split package by the stored install method. Call on the main thread. */
    @JvmStatic
    fun installApk(context: Context, file: File) {
        // The method is read on every call, so a change in settings takes effect on the next
        // install without a restart.
        val method = getInstallMethod(context)
        val isZip = file.name.lowercase(Locale.ROOT).endsWith(".zip")
        // Methods 0, 1 and any unknown value land here. Only 2 and 3 go through
        // PackageInstallerActivity.
        if (method != 2 && method != 3) {
            if (isZip) {
                // Split packages cannot go through a viewer intent, so on these methods the task
                // runs right here on the calling thread.
                ApkInstallTask(context, file, 0).run()
                return
            }
            // The authority must match the one the FileProvider is declared with, or getUriForFile
            // throws.
            val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
            // NEW_TASK allows starting from a non-activity context. The read grant lets the
            // installer app open the content URI.
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Method 1 pins the intent to a single package. If that package is absent,
            // startActivity throws and the toast below is shown.
            if (method == 1) intent.setPackage("dev.dworks.apps.anexplorer")
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, "未找到可用的安装程序", Toast.LENGTH_LONG).show()
            }
            return
        }
        // For methods 2 and 3 the file path and the ADB flag travel as extras. The activity then
        // performs the install itself.
        context.startActivity(
            Intent(context, PackageInstallerActivity::class.java)
                .putExtra("IS_ADB", method == 3)
                .putExtra("FILE", file.path)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** Installs by PackageInstaller session or ADB; PackageInstallerActivity calls it once its report receiver is registered. */
    @JvmStatic
    fun runInstall(context: Context, file: File, adb: Boolean) {
        // The zip check uses the file name, not the contents, so a renamed file is routed by its
        // extension.
        val isZip = file.name.lowercase(Locale.ROOT).endsWith(".zip")
        // A plain APK over ADB is handed whole to ApkInstallTask on a new thread, and nothing
        // further is sent from here.
        if (adb && !isZip) {
            Thread(ApkInstallTask(context, file, 1)).start()
            return
        }
        // The app id is the part of the file name before the first "+": "20+2.1+1.zip" gives 20. A
        // name with no numeric prefix, such as "app.apk", gives -1.
        val appId = file.name.substringBefore("+").toLongOrNull() ?: -1L
        Thread {
            // The try expression yields the error text. installSplits' return value is used as
            // that text, so null means success.
            val error = try {
                val apks = if (isZip) unpackApks(context, file) else listOf(file)
                if (adb) {
                    // A copy is passed as an ArrayList, since the helper takes that concrete type.
                    AdbHelper.installSplits(context, ArrayList(apks))
                } else {
                    commitSession(context, apks, appId)
                    // A session install reports through the PendingIntent given to commit, so this
                    // path skips the report below.
                    return@Thread
                }
            } catch (e: Exception) {
                // The whole stack trace becomes the failure reason, beginning with the exception
                // class and message, for example "java.io.IOException: Stream closed".
                Log.getStackTraceString(e)
            }
            // Sent for both outcomes. A null error counts as success and carries the fixed success
            // text as its reason.
            InstallResultReceiver.sendInstallReport(context, error == null, error ?: "安装成功")
            InstallResultReceiver.sendProgressUpdate(context, appId)
        }.start()
    }

    /** Writes the APKs into one PackageInstaller session; its status goes to InstallResultReceiver. */
    private fun commitSession(context: Context, apks: List<File>, appId: Long) {
        val installer = context.packageManager.packageInstaller
        // A single full-install session takes every APK, so a base APK and its splits are
        // committed together or not at all.
        val sessionId = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        // use closes the local session handle after commit; the committed install carries on in
        // the system.
        installer.openSession(sessionId).use { session ->
            for (apk in apks) {
                // Each APK is written under its own file name with its exact length. Two APKs with
                // the same name would clash within one session.
                apk.inputStream().use { input ->
                    session.openWrite(apk.name, 0, apk.length()).use { output ->
                        input.copyTo(output)
                        // fsync flushes the written bytes to the system before the stream closes
                        // and the session is committed.
                        session.fsync(output)
                    }
                }
            }
            // The app id rides on the status intent so the receiver can tell which download the
            // result belongs to.
            val status = Intent(context, InstallResultReceiver::class.java).putExtra("appId", appId)
            // On API 31 and later a PendingIntent must declare its mutability. It must be mutable
            // here because the installer adds the status extras to it.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
            // Using the session id as the request code keeps each session's PendingIntent
            // separate, even with FLAG_UPDATE_CURRENT.
            session.commit(PendingIntent.getBroadcast(context, sessionId, status, flags).intentSender)
        }
    }

    /** Extracts the .apk entries of a split package into cache/splits/<name>/. */
    private fun unpackApks(context: Context, zip: File): List<File> {
        // The target folder is named after the zip without its extension: "20+2.1+1.zip" unpacks
        // into cache/splits/20+2.1+1/.
        val dir = File(File(context.cacheDir, "splits"), zip.nameWithoutExtension)
        // The folder is cleared first, so APKs left over from an earlier unpack of the same name
        // never join this install.
        dir.deleteRecursively()
        dir.mkdirs()
        val apks = ArrayList<File>()
        ZipFile(zip).use { zf ->
            for (entry in zf.entries()) {
                // Only the last path segment is kept, so APKs in nested folders all land flat in
                // the target folder.
                val name = File(entry.name).name
                if (entry.isDirectory || !name.lowercase(Locale.ROOT).endsWith(".apk")) continue
                val out = File(dir, name)
                zf.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
                apks.add(out)
            }
        }
        // A zip with no .apk entries throws here. runInstall catches the exception and reports it
        // as the failure reason.
        if (apks.isEmpty()) throw IllegalArgumentException("分包中没有 APK: " + zip.name)
        return apks
    }
}
