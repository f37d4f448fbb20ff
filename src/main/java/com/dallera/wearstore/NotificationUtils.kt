/*
 * Posts and removes the app's notifications, all on one high-importance channel.
 * sendPairingRequest shows a notification with a direct-reply action that broadcasts the typed
 * code, together with the IP and two ports, to AdbPairingReceiver. sendSimpleNotice shows a plain
 * status message, and cancelPairingNotification removes the pairing notification. Both senders
 * first make sure the channel exists, and fixed notification ids mean each new post replaces the
 * previous one of its kind.
 */
package com.dallera.wearstore

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput

object NotificationUtils {
    private const val CHANNEL_ID = "adb_pairing_channel"
    private const val PAIRING_NOTIF_ID = 1002
    private const val SUCCESS_NOTIF_ID = 1003

    /**
     * The check makes repeat calls no-ops; an app cannot change a channel's importance after
     * creating it, so IMPORTANCE_HIGH stays fixed for the install.
     */
    private fun createChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "ADB 配对服务",
                NotificationManager.IMPORTANCE_HIGH
            )
            manager.createNotificationChannel(channel)
        }
    }

    // 发送可输入的配对通知
    fun sendPairingRequest(context: Context, ip: String, pPort: Int, cPort: Int) {
        createChannel(context)

        // 1. 创建直接回复的操作
        val remoteInput = RemoteInput.Builder("extra_pairing_code")
            .setLabel("输入6位配对码")
            .build()

        val intent = Intent(context, AdbPairingReceiver::class.java).apply {
            putExtra("IP", ip)
            putExtra("P_PORT", pPort)
            putExtra("C_PORT", cPort)
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes repeat calls reuse one PendingIntent and
        // overwrite its IP and port extras with the newest values. FLAG_MUTABLE lets the system
        // insert the reply text into the intent.
        val pendingIntent = PendingIntent.getBroadcast(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

        val action = NotificationCompat.Action.Builder(
            android.R.drawable.ic_menu_send,
            "发送",
            pendingIntent
        ).addRemoteInput(remoteInput).build()

        // 2. 构建通知
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("发现配对信号")
            .setContentText("请在此输入手表显示的配对码")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .addAction(action)
            .setAutoCancel(true)
            .build()

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Because the id is fixed, this replaces any pairing notification already showing.
        manager.notify(PAIRING_NOTIF_ID, notification)
    }

    // 发送简单的成功/失败通知
    fun sendSimpleNotice(context: Context, title: String, msg: String) {
        createChannel(context)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(msg)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Success and failure notices share one id, so a new notice replaces the last instead of
        // stacking.
        manager.notify(SUCCESS_NOTIF_ID, notification)
    }

    fun cancelPairingNotification(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Removes only the pairing notification; the status notice has its own id and is left
        // alone.
        manager.cancel(PAIRING_NOTIF_ID)
    }
}
