/*
 * Pairs with a device over ADB and then connects to it, treating a null return from each AdbHelper
 * call as success and any other value as the error text. On success it posts a high-priority
 * notification and broadcasts a status change inside the app. A failure at either step goes to
 * AdbPairingReceiver.showErrorActivity with a step-specific title. Thread.sleep blocks whichever
 * thread runs run(), so it belongs on a worker thread rather than the main thread.
 */
package app.ui2

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.dallera.wearstore.AdbPairingReceiver
import com.dallera.wearstore.R

// Pairs with the device over ADB, connects to it and reports the outcome
class AdbPairingNotifier(private val host: String, private val pairingPort: Int, private val pairingCode: String, private val context: Context, private val connectPort: Int, receiver: AdbPairingReceiver) : Runnable {
    override fun run() {
        val resolvedPortArg = connectPort
        val pairError = AdbHelper.pairDevice(pairingPort, context, host, pairingCode)
        if (pairError == null) {
            // Waits 1.5 seconds after pairing succeeds and before connecting, blocking the running
            // thread for that time.
            Thread.sleep(1500L)
            // A connectPort of -1 means no port was supplied, so the standard ADB TCP port 5555 is
            // used; any other value, e.g. 37123, is passed through unchanged.
            val connectErr = AdbHelper.connectDirect(if (resolvedPortArg == -1) 5555 else resolvedPortArg, context, host)
            if (connectErr == null) {
                val notifMgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // The channel is created only when it is absent, so later runs reuse it; Android
                // keeps an existing channel's importance and vibration, so editing them here won't
                // change installs where the channel already exists.
                if (notifMgr.getNotificationChannel("adb_pairing_channel_v2") == null) {
                    val channel = NotificationChannel("adb_pairing_channel_v2", "ADB 配对服务", NotificationManager.IMPORTANCE_HIGH)
                    channel.enableVibration(true)
                    channel.setVibrationPattern(longArrayOf(0L, 250L, 250L, 250L))
                    notifMgr.createNotificationChannel(channel)
                }
                val builder = NotificationCompat.Builder(context, "adb_pairing_channel_v2")
                val notification = builder
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("ADB 连接成功")
                    .setContentText("现在您可以通过ADB 安装应用了")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .build()
                val mgr2 = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // The fixed id 1003 makes a later success replace the earlier notification instead
                // of adding another one.
                mgr2.notify(1003, notification)
                val refreshIntent = Intent("com.dallera.wearstore.ADB_STATUS_CHANGED")
                // Limiting the broadcast to this app's own package keeps other apps from receiving
                // the status-changed action.
                refreshIntent.setPackage(context.packageName)
                context.sendBroadcast(refreshIntent)
            } else {
                AdbPairingReceiver.showErrorActivity(context, "Connect Failed", connectErr)
            }
        } else {
            AdbPairingReceiver.showErrorActivity(context, "Pair Failed", pairError)
        }
    }
}
