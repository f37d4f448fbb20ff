/*
 * Downloads one file over HTTP inside a suspend call, then updates views on the main dispatcher. A
 * non-200 response runs ViewVisibilityCoroutine on statusView with mode 1, and any exception runs
 * it with mode 2. When a download completes, ImageLoadLambda receives target to show in imageView.
 * The body goes to a sibling .tmp file that is renamed into place, so target is never written
 * while the copy is in progress. The network work itself runs on the caller's dispatcher.
 */
package app.ui2

import android.view.View
import android.widget.ImageView
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

// Downloads url into target through a temporary file, then shows the result on the main thread
class FileDownloadCoroutine(private val rootView: View?, private val statusView: View?, private val imageView: ImageView, private val target: File, private val url: String, private val label: Any?, private val circular: Boolean) {
    suspend operator fun invoke() {
        try {
            val address = URL(url)
            val conn = address.openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            // HttpURLConnection does not follow redirects that change protocol, e.g. http to
            // https, so such a redirect arrives here as a non-200 code.
            conn.instanceFollowRedirects = true
            if (conn.responseCode != 200) {
                conn.disconnect()
                val dispatcher: CoroutineDispatcher = (
                    Dispatchers.Main
                )
                withContext(dispatcher) {
                    ViewVisibilityCoroutine(statusView, null, 1).invokeSuspend(Unit)
                }
                return
            }
            val tmp = File("${target.absolutePath}.tmp")
            val input = conn.inputStream
            // Both streams are closed even if copyTo throws, and the exception then reaches the
            // catch below.
            input.use {
                FileOutputStream(tmp).use { out ->
                    input.copyTo(out)
                }
            }
            if (tmp.renameTo(target)) {
                val dispatcher: CoroutineDispatcher = (
                    Dispatchers.Main
                )
                withContext(dispatcher) {
                    ImageLoadLambda(rootView, statusView, imageView, target, url, null, circular).invokeSuspend(Unit)
                }
            }
        } catch (err: Exception) {
            val dispatcher: CoroutineDispatcher = (
                Dispatchers.Main
            )
            withContext(dispatcher) {
                ViewVisibilityCoroutine(statusView, null, 2).invokeSuspend(Unit)
            }
        }
    }
}
