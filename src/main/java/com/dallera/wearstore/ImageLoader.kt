/*
 * Shows an image in an ImageView from a web address, a disk cache file or the app's bundled
 * assets, trying an in-memory bitmap cache first. loadFromAssets builds the full address, stores
 * it as the view's tag and applies the clip shape. It then tries memory, then the disk file, and
 * otherwise starts a download on a shared pool of four threads; paths that are not web addresses
 * are read from assets at once. A finished download is handed back to the view's thread with
 * view.post, where the tag check keeps a reused view from showing an image it no longer wants. The
 * memory cache holds at most 100 bitmaps, counted by entry rather than by byte size.
 */
package com.dallera.wearstore

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Outline
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import android.util.LruCache
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// 图片加载工具
// 逻辑：基于 LruCache 的内存缓存 + 文件缓存 + 异步加载
private val memCache = LruCache<String, Bitmap>(100)
/**
 * Shared by every call; when all four threads are busy, further downloads wait in the queue.
 */
private val imageExecutor: ExecutorService = Executors.newFixedThreadPool(4)
// 图片资源基础地址
private const val IMAGE_BASE_URL = "https://www.store-host.example/"

/**
 * Touches the view directly before any background work, so it has to be called on the view's UI
 * thread.
 */
fun ImageView.loadFromAssets(
    path: String,
    isCircle: Boolean = false,
    cornerRadius: Float = 0f,
    loadingView: View? = null
) {
    val view = this
    // An empty path only hides the loading view; the current image, tag and shape are left as they
    // were.
    if (path.isEmpty()) {
        loadingView?.visibility = View.GONE
        return
    }

    // 对相对路径进行补全
    val fullUrl = if (path.startsWith("assets/images/")) IMAGE_BASE_URL + path else path

    // The tag is set before any lookup so that a later download callback can compare against the
    // newest request; for example, if the view asks for A and then B, A's callback finds tag B and
    // does nothing.
    view.setTag(R.id.image_url_tag, fullUrl)
    setupShape(view, isCircle, cornerRadius)

    // 1. 优先检查内存缓存
    val bitmap = memCache.get(fullUrl)
    // Cache keys are the full address, so "assets/images/x.png" and the same path with the base
    // address in front share one entry.
    if (bitmap != null) {
        view.setImageBitmap(bitmap)
        loadingView?.visibility = View.GONE
        return
    }

    // 2. 检查文件缓存（识别网络地址）
    if (fullUrl.startsWith("http")) {
        val cacheFile = DiskCacheHelper.getCacheFile(view.context, fullUrl)
        if (cacheFile.exists()) {
            // A cached GIF goes through displayImage, so it animates again.
            if (fullUrl.lowercase().endsWith(".gif")) {
                // GIFs are not put in the memory cache here, so a cached GIF is decoded from its
                // file each time it is shown.
                displayImage(view, fullUrl, cacheFile, true)
                loadingView?.visibility = View.GONE
                return
            }
            // If the file cannot be decoded it is deleted, and control falls through to a fresh
            // download.
            val fileBitmap = BitmapFactory.decodeFile(cacheFile.absolutePath)
            if (fileBitmap != null) {
                memCache.put(fullUrl, fileBitmap)
                view.setImageBitmap(fileBitmap)
                loadingView?.visibility = View.GONE
                return
            } else {
                // 删除损坏的文件
                cacheFile.delete()
            }
        }

        // 3. 执行异步网络下载
        loadingView?.visibility = View.VISIBLE
        imageExecutor.execute {
            try {
                val connection = URL(fullUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.instanceFollowRedirects = true
                if (connection.responseCode == 200) {
                    // The data is written to a ".tmp" file and then renamed, so that a
                    // half-finished download never sits at the cache path, where the exists()
                    // check above would treat it as complete.
                    val tempFile = File(cacheFile.absolutePath + ".tmp")
                    connection.inputStream.use { input ->
                        FileOutputStream(tempFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                    if (tempFile.renameTo(cacheFile)) {
                        val isGif = fullUrl.lowercase().endsWith(".gif")
                        view.post {
                            // Skips the display if the view was given another address while the
                            // download ran.
                            if (view.getTag(R.id.image_url_tag) == fullUrl) {
                                displayImage(view, fullUrl, cacheFile, isGif)
                                loadingView?.visibility = View.GONE
                            }
                        }
                    }
                } else {
                    // A reply other than 200 only hides the loading view; nothing is written to
                    // disk.
                    view.post { loadingView?.visibility = View.GONE }
                }
            } catch (e: Exception) {
                // 下载失败
                view.post { loadingView?.visibility = View.GONE }
            }
        }
    } else {
        // 4. 读取本地图片
        loadLocalAsset(view, fullUrl)
        // Assets are decoded synchronously on the calling thread.
        loadingView?.visibility = View.GONE
    }
}

// 设置图片形状遮罩
private fun setupShape(view: ImageView, isCircle: Boolean, cornerRadius: Float) {
    // Clears any shape left from an earlier use of the view before the new one is applied.
    view.outlineProvider = null
    view.clipToOutline = false
    if (isCircle) {
        view.outlineProvider = object : ViewOutlineProvider() {
            // The outline is read from the view's current width and height each time it is
            // computed, so it follows later size changes.
            override fun getOutline(view: View, outline: Outline) = outline.setOval(0, 0, view.width, view.height)
        }
        view.clipToOutline = true
    } else if (cornerRadius > 0f) {
        view.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
            }
        }
        view.clipToOutline = true
    }
}

// 加载本地 Asset 目录下的图片
private fun loadLocalAsset(view: ImageView, path: String) {
    // AssetManager paths are relative to the assets root, so the 7-character "assets/" prefix is
    // removed; "assets/icons/a.png" becomes "icons/a.png". The cache key keeps the unstripped
    // path.
    val assetPath = if (path.startsWith("assets/")) path.substring(7) else path
    try {
        view.context.assets.open(assetPath).use { inputStream ->
            val b = BitmapFactory.decodeStream(inputStream)
            if (b != null) {
                memCache.put(path, b)
                view.setImageBitmap(b)
            }
        }
    } catch (e: Exception) {
        // Used only when opening or decoding throws; a decode that returns null leaves the image
        // unchanged.
        view.setImageResource(android.R.drawable.sym_def_app_icon)
    }
}

// 将文件数据显示到视图中（支持 GIF 动画）
private fun displayImage(view: ImageView, pathKey: String, file: File, isGif: Boolean) {
    // ImageDecoder and AnimatedImageDrawable need API 28. Below that, a GIF takes the else branch
    // as a still bitmap and is cached like any other image.
    if (isGif && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        try {
            val source = ImageDecoder.createSource(file)
            val drawable = ImageDecoder.decodeDrawable(source)
            view.setImageDrawable(drawable)
            // An AnimatedImageDrawable does not play until start() is called.
            if (drawable is AnimatedImageDrawable) drawable.start()
        } catch (e: Exception) {
            val b = BitmapFactory.decodeFile(file.absolutePath)
            view.setImageBitmap(b)
        }
    } else {
        val b = BitmapFactory.decodeFile(file.absolutePath)
        if (b != null) {
            memCache.put(pathKey, b)
            view.setImageBitmap(b)
        }
    }
}
