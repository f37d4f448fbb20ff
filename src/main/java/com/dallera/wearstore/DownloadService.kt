/*
 * Runs app package downloads as a foreground service, queueing requests and reporting their state
 * by broadcast. onStartCommand either handles a cancel action or builds a DownloadTask, records it
 * in the shared companion list and progress map, and puts it on the blocking queue. It then starts
 * one DispatchTask thread, guarded by running under a lock. download streams one task's URL into
 * the app's external "apk" directory and broadcasts each change of whole percent. On success,
 * failure or cancellation it removes the task from the shared list and map before a final
 * broadcast. The task whose id is in currentAppId is cancelled by setting cancelRequested, which
 * the read loop polls; other tasks are simply dropped from the queue.
 */
package com.dallera.wearstore

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import android.content.pm.ServiceInfo
import app.tasks.DispatchTask
import app.ui2.DownloadTask
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue

class DownloadService : Service() {
    companion object {
        // 全局下载任务列表和进度
        @JvmField val downloadTasks = ArrayList<DownloadTask>()
        val progressMap = mutableMapOf<Long, Int>() // appId -> 百分比，-1 表示等待中
    }

    @Volatile
    var running = false
    @Volatile
    var cancelRequested = false
    val channelId = "wearstore_download_channel"
    val notificationId = 1
    val downloadQueue = LinkedBlockingQueue<DownloadTask>()
    @Volatile
    var currentAppId: Long = -1L

    /**
     * Sends the task's display fields along with its state, so receivers can show an entry without
     * the shared list; the flags combine, e.g. a cancel sends progress 0 with both isDone and
     * isCancelled true.
     */
    fun sendProgress(task: DownloadTask, progress: Int, completed: Boolean = false, waiting: Boolean = false, failed: Boolean = false, cancelled: Boolean = false) {
        val intent = Intent("com.dallera.wearstore.PROGRESS_UPDATE").apply {
            putExtra("appId", task.taskId)
            putExtra("progress", progress)
            putExtra("isDone", completed)
            putExtra("isWaiting", waiting)
            putExtra("isError", failed)
            putExtra("isCancelled", cancelled)
            putExtra("pkgName", task.pkgName)
            putExtra("name", task.name)
            putExtra("version", task.version)
            putExtra("icon", task.icon)
        }
        sendBroadcast(intent)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val appId = intent?.getLongExtra("appId", -1L) ?: -1L
        if (intent?.action == "com.dallera.wearstore.ACTION_CANCEL") {
            // A running task is no longer in the queue, so it can only be stopped through the flag
            // that download checks after each read.
            if (currentAppId == appId) {
                cancelRequested = true
            } else {
                val task = downloadTasks.find { it.taskId == appId }
                downloadQueue.removeAll { it.taskId == appId }
                downloadTasks.removeAll { it.taskId == appId }
                progressMap.remove(appId)
                task?.let { sendProgress(it, 0, completed = true, cancelled = true) }
            }
            return START_NOT_STICKY
        }
        val url = intent?.getStringExtra("url") ?: ""
        val version = intent?.getStringExtra("version") ?: ""
        val code = intent?.getIntExtra("code", 0) ?: 0
        val name = intent?.getStringExtra("name") ?: "应用"

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(channelId, "下载服务", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle("磨损市场")
            .setContentText("处理中: $name")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .build()
        // From Android Q the foreground type is passed explicitly as data sync; this runs on every
        // start command, even when no task is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(notificationId, notification)
        }

        if (url.isNotEmpty() && appId != -1L) {
            val pkgName = intent?.getStringExtra("pkgName") ?: ""
            val icon = intent?.getStringExtra("icon") ?: ""

            val task = DownloadTask(appId, url, version, code, pkgName, name, icon)
            // Duplicate requests are ignored, so two taps on the same app queue it once, and an
            // app that is downloading now is not queued again.
            if (downloadTasks.none { it.taskId == appId } && currentAppId != appId) {
                downloadTasks.add(task)
                progressMap[appId] = -1
                downloadQueue.put(task)
                sendProgress(task, 0, waiting = true)
            }
        }
        // The lock makes the check and set of running one step, so concurrent start commands
        // launch a single dispatcher thread.
        synchronized(this) {
            if (!running) {
                running = true
                Thread(DispatchTask(12, this)).start()
            }
        }
        return START_NOT_STICKY
    }

    fun download(item: DownloadTask) {
        var connection: HttpURLConnection? = null
        var input: InputStream? = null
        var output: FileOutputStream? = null
        val url = item.url
        val id = item.taskId
        val apkDir = File(getExternalFilesDir(null), "apk")
        if (!apkDir.exists()) apkDir.mkdirs()
        val urlLower = url.lowercase(Locale.ROOT)
        // A ".zip" anywhere in the URL, including its query, selects .zip; every other URL gets
        // .apk.
        val ext = if (urlLower.contains(".zip")) ".zip" else ".apk"
        // For example, id 42, version "1.2" and code 7 give "42+1.2+7.apk".
        val filename = "$id+${item.version}+${item.code}" + ext
        val file = File(apkDir, filename)
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = true
            connection.connectTimeout = 30000
            connection.readTimeout = 30000

            // Any status but 200 fails the task before a file is opened, so no partial file is
            // left.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                progressMap.remove(id)
                downloadTasks.removeAll { it.taskId == id }
                sendProgress(item, 0, failed = true)
                return
            }

            // This is -1 when the server sends no length; progress then stays 0 until the final
            // 100.
            val fileLength = connection.contentLength
            input = connection.inputStream
            output = FileOutputStream(file)
            val data = ByteArray(8192)
            var total: Long = 0
            var count: Int
            var lastProgress = -1

            while (input.read(data).also { count = it } != -1) {
                // Checked after each read, so a cancel takes effect within one 8 KB chunk or one
                // read timeout.
                if (cancelRequested) {
                    output.close(); input.close()
                    if (file.exists()) file.delete()
                    downloadTasks.removeAll { it.taskId == id }
                    progressMap.remove(id)
                    sendProgress(item, 0, completed = true, cancelled = true)
                    return
                }
                output.write(data, 0, count)
                total += count
                // For example, 4,096 of 8,192 bytes gives 50; a chunk that leaves the percent
                // unchanged sends no broadcast.
                val progress = if (fileLength > 0) (total * 100 / fileLength).toInt() else 0
                if (progress != lastProgress) {
                    progressMap[id] = progress
                    sendProgress(item, progress)
                    lastProgress = progress
                }
            }

            output.flush()
            output.close()
            input.close()
            downloadTasks.removeAll { it.taskId == id }
            progressMap.remove(id)
            sendProgress(item, 100, completed = true)
            // The install call is posted to the main looper after the completion broadcast, with
            // the finished file.
            Handler(Looper.getMainLooper()).post { ViewUtils.installApk(this, file) }
        } catch (e: Exception) {
            // The partial file is closed and removed, so it is never listed as downloaded.
            runCatching { output?.close(); input?.close() }
            // output is set only once the file has been opened, so a failure before that leaves an
            // older file with the same name in place.
            if (output != null) file.delete()
            progressMap.remove(id)
            downloadTasks.removeAll { it.taskId == id }
            sendProgress(item, 0, failed = true)
        } finally {
            connection?.disconnect()
        }
    }
}
