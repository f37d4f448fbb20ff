/*
 * Handles the inline reply to a pairing notification: it reads a typed code, and when it has
 * exactly six characters it cancels notification 1002 and starts AdbPairingNotifier on a new
 * thread with the target address and ports. The companion opens AdbConsoleActivity in its error
 * mode.
 */
package com.dallera.wearstore

import android.app.NotificationManager
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.ui2.AdbPairingNotifier

class AdbPairingReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val resultsFromIntent = RemoteInput.getResultsFromIntent(intent)
        var code: String? = null
        if (resultsFromIntent != null) {
            val codeText = resultsFromIntent.getCharSequence("extra_pairing_code")
            if (codeText != null) {
                code = codeText.toString()
            }
        }

        // Only the length is checked, not whether the characters are digits; a missing reply or
        // any other length is silently ignored.
        if (code != null && code.length == 6) {
            // With no IP extra the loopback address is used; missing ports stay -1 and are passed
            // on as is.
            val ip = intent.getStringExtra("IP") ?: "127.0.0.1"
            val pairingPort = intent.getIntExtra("P_PORT", -1)
            val connectPort = intent.getIntExtra("C_PORT", -1)
            
            val notifyManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notifyManager.cancel(1002)
            
            // onReceive runs on the main thread, so the pairing work goes to a separate thread.
            Thread(AdbPairingNotifier(ip, pairingPort, code, context, connectPort, this)).start()
        }
    }

    companion object {
        fun showErrorActivity(context: Context, currentModeName: String, errorStack: String) {
            val intent = Intent(context, AdbConsoleActivity::class.java)
            // NEW_TASK is required because the given context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("MODE", "SHOW_ERROR")
            intent.putExtra("ERROR_STACK", errorStack)
            intent.putExtra("CURRENT_MODE_NAME", currentModeName)
            context.startActivity(intent)
        }
    }
}
