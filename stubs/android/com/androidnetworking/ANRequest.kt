// Part of the Fast Android Networking stand-in (see AndroidNetworking.kt): a built request. The
// call runs off the main thread; every listener is called on the main thread.
package com.androidnetworking

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.AnalyticsListener
import com.androidnetworking.interfaces.DownloadListener
import com.androidnetworking.interfaces.DownloadProgressListener
import com.androidnetworking.interfaces.StringRequestListener
import okhttp3.ResponseBody
import java.io.File
import java.io.IOException

class ANRequest internal constructor(private val request: okhttp3.Request, private val target: File?) {
    private var analyticsListener: AnalyticsListener? = null
    private var progressListener: DownloadProgressListener? = null

    fun setAnalyticsListener(listener: AnalyticsListener) = apply { analyticsListener = listener }

    fun setDownloadProgressListener(listener: DownloadProgressListener) =
        apply { progressListener = listener }

    fun getAsString(listener: StringRequestListener) {
        var text = ""
        execute(listener::onError, { listener.onResponse(text) }) { body ->
            text = body.string()
            text.toByteArray().size.toLong()
        }
    }

    fun startDownload(listener: DownloadListener) {
        execute(listener::onError, listener::onDownloadComplete) { body ->
            val total = body.contentLength()
            var done = 0L
            target!!.parentFile?.mkdirs()
            target.outputStream().use { out ->
                val buffer = ByteArray(8192)
                body.byteStream().use { input ->
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        done += n
                        val sofar = done
                        onMain { progressListener?.onProgress(sofar, total) }
                    }
                }
            }
            done
        }
    }

    /** Reads the body with [read], which returns the bytes received, then calls [onSuccess]. */
    private fun execute(onError: (ANError) -> Unit, onSuccess: () -> Unit, read: (ResponseBody) -> Long) {
        val start = SystemClock.elapsedRealtime()
        Thread {
            val outcome: () -> Unit = try {
                AndroidNetworking.client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw ANError(response, response.body()?.string(), "HTTP " + response.code())
                    }
                    val received = read(response.body()!!)
                    val sent = request.body()?.contentLength() ?: 0L
                    val took = SystemClock.elapsedRealtime() - start
                    ({
                        analyticsListener?.onReceived(took, sent, received, false)
                        onSuccess()
                    })
                }
            } catch (e: ANError) {
                { onError(e) }
            } catch (e: IOException) {
                { onError(ANError(null, null, e.toString(), e)) }
            }
            onMain(outcome)
        }.start()
    }

    private fun onMain(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }
}
