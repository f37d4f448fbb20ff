/*
 * Acts as a (String, Int) callback that, while the pairing activity's discovery flag is set, posts
 * a high-priority notification carrying an inline reply field for the pairing code. Sending the
 * reply broadcasts to AdbPairingReceiver with the IP, pairing port and connect port as extras. The
 * discovery flag is cleared after posting, so later calls do nothing until the activity sets it
 * again.
 */
package app.ui2

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import com.dallera.wearstore.AdbPairingMethodActivity
import com.dallera.wearstore.AdbPairingReceiver
import com.dallera.wearstore.R

class PairingNotifier(val activity: AdbPairingMethodActivity) : (String, Int) -> Unit {
    override fun invoke(ip: String, pairPort: Int) {
        if (activity.discoveryRunning) {
            // The connect port is read when the call happens, so it reflects the helper's current
            // value.
            val port = activity.discoveryHelper.connectPort
            val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channelId = "adb_pairing_channel_v2"
            // The channel is created only once; afterwards its stored settings, not the values
            // here, control vibration and importance.
            if (nm.getNotificationChannel(channelId) == null) {
                nm.createNotificationChannel(NotificationChannel(channelId, "ADB 配对服务", NotificationManager.IMPORTANCE_HIGH).apply {
                    enableVibration(true)
                    vibrationPattern = longArrayOf(0, 250, 250, 250)
                })
            }
            // The typed reply is delivered in the broadcast under the key "extra_pairing_code".
            val remoteInput = RemoteInput.Builder("extra_pairing_code").setLabel("输入6位配对码").build()
            val sendIntent = Intent(activity, AdbPairingReceiver::class.java)
            sendIntent.putExtra("IP", ip)
            sendIntent.putExtra("P_PORT", pairPort)
            sendIntent.putExtra("C_PORT", port)
            // FLAG_MUTABLE lets the system add the reply text to the intent; with request code 0
            // and FLAG_UPDATE_CURRENT, a later call overwrites the earlier extras.
            val sendPending = PendingIntent.getBroadcast(activity, 0, sendIntent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val actionSpec = NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send, "发送", sendPending).addRemoteInput(remoteInput).build()

            val builder = NotificationCompat.Builder(activity, channelId).apply {
                setSmallIcon(R.mipmap.ic_launcher)
                setContentTitle("发现配对信号")
                setContentText("请在此输入手表显示的配对码")
                setPriority(NotificationCompat.PRIORITY_MAX)
                setCategory(Notification.CATEGORY_MESSAGE)
                setDefaults(Notification.DEFAULT_ALL)
                setVibrate(longArrayOf(0L, 250L, 250L, 250L))
                addAction(actionSpec)
                setAutoCancel(true)
            }
            val notification = builder.build()
            (activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(1002, notification)
            activity.discoveryRunning = false
        }
    }
}
