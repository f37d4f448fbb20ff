package app.ui2

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.graphics.drawable.IconCompat
import com.dallera.wearstore.AdbPairingMethodActivity
import com.dallera.wearstore.AdbPairingReceiver
import com.dallera.wearstore.R
import compat.ActionSpec
import compat.BuilderWrapper
import compat.NotificationBuilder
import compat.RemoteInputSpec

/**
 * Invoked with the pairing address and port. The connect port is read from the activity's
 * discovery helper at call time.
 */
class PairingNotifier(val activity: AdbPairingMethodActivity) : (String, Int) -> Unit {
    override fun invoke(ip: String, pairPort: Int) {
        // Posts at most one notification per discovery run, because the flag is cleared once the
        // notification is shown.
        if (activity.discoveryRunning) {
            val port = activity.discoveryHelper.connectPort
            val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channelId = "adb_pairing_channel_v2"
            // Android keeps a channel's importance and vibration once it is created, so edits here
            // only apply under a new channel id.
            if (nm.getNotificationChannel(channelId) == null) {
                nm.createNotificationChannel(NotificationChannel(channelId, "ADB 配对服务", NotificationManager.IMPORTANCE_HIGH).apply {
                    enableVibration(true)
                    vibrationPattern = longArrayOf(0, 250, 250, 250)
                })
            }
            val remoteInput = RemoteInputSpec(Bundle(), HashSet<String>())
            val sendIntent = Intent(activity, AdbPairingReceiver::class.java)
            sendIntent.putExtra("IP", ip)
            sendIntent.putExtra("P_PORT", pairPort)
            sendIntent.putExtra("C_PORT", port)
            // Mutable so the system can add the typed reply to this intent. Request code 0 with
            // FLAG_UPDATE_CURRENT means each new post overwrites the extras of the earlier pending
            // intent.
            val sendPending = PendingIntent.getBroadcast(activity, 0, sendIntent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val sendIcon = IconCompat.a(android.R.drawable.ic_menu_send)
            val actionExtras = Bundle()
            val sendTitle = NotificationBuilder.limitLength("发送")

            // 远程输入全部归为文本输入，数据专用输入保持为空
            val remoteInputs = ArrayList<RemoteInputSpec>()
            remoteInputs.add(remoteInput)
            val dataOnlyInputs = ArrayList<RemoteInputSpec>()
            val textInputs = ArrayList<RemoteInputSpec>()
            for (input in remoteInputs) {
                textInputs.add(input)
            }
            // Empty input lists are passed on as null rather than as empty arrays.
            val dataOnlyArray = if (dataOnlyInputs.isEmpty()) null else dataOnlyInputs.toTypedArray()
            val textArray = if (textInputs.isEmpty()) null else textInputs.toTypedArray()
            val actionSpec = ActionSpec(sendIcon, sendTitle, sendPending, actionExtras, textArray, dataOnlyArray)

            val builder = NotificationBuilder(activity, channelId).apply {
                notification.icon = R.mipmap.ic_launcher
                contentTitle = NotificationBuilder.limitLength("发现配对信号")
                contentText = NotificationBuilder.limitLength("请在此输入手表显示的配对码")
                priority = Notification.PRIORITY_MAX
                category = Notification.CATEGORY_MESSAGE
                notification.defaults = Notification.DEFAULT_ALL
                notification.flags = notification.flags or Notification.FLAG_SHOW_LIGHTS
                notification.vibrate = longArrayOf(0L, 250L, 250L, 250L)
                actions.add(actionSpec)
                setFlag(Notification.FLAG_AUTO_CANCEL)
            }
            // The fixed id 1002 used when posting replaces any earlier pairing notification
            // instead of stacking a new one.
            val notification = (BuilderWrapper(builder).platformBuilder as Notification.Builder).build()
            (activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(1002, notification)
            activity.discoveryRunning = false
        }
    }
}
