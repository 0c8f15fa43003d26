// Part of the Fast Android Networking stand-in (see AndroidNetworking.kt): the listeners that
// WebServiceHandler passes, all called on the main thread.
package com.androidnetworking.interfaces

import com.androidnetworking.error.ANError

interface StringRequestListener {
    fun onResponse(response: String)
    fun onError(anError: ANError)
}

interface DownloadListener {
    fun onDownloadComplete()
    fun onError(error: ANError)
}

fun interface AnalyticsListener {
    fun onReceived(timeTakenInMillis: Long, bytesSent: Long, bytesReceived: Long, isFromCache: Boolean)
}

fun interface DownloadProgressListener {
    fun onProgress(bytesDownloaded: Long, totalBytes: Long)
}
