/*
 * Sends form posts, multipart uploads and file downloads through AndroidNetworking, showing a
 * progress dialog while each runs and passing the result text to one WebServiceListner. The
 * constructor checks connectivity first. Only when the device is online does it build an HTTP/1.1
 * OkHttpClient with long timeouts and hand it to AndroidNetworking; offline, NetworkCheck's dialog
 * appears instead. setServiceListener must be called before any request succeeds, because the
 * success paths dereference the listener with !! and throw NullPointerException when none is set.
 */
package com.beldevan.pgms.utils

import android.content.Context
import android.util.Log
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.DownloadListener
import com.androidnetworking.interfaces.StringRequestListener
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import java.io.File
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.TimeUnit

class WebServiceHandler(context: Context) {
    private val MEDIA_TYPE_PNG = MediaType.parse("image/png")
    val JSON = MediaType.parse("application/json; charset=utf-8")
    var progressDialog: android.app.ProgressDialog
    private var request: Request? = null
    private var requestBody: RequestBody? = null
    lateinit var mContext: Context
    private var okHttpClient: OkHttpClient? = null
    private var serviceListener: WebServiceListner? = null
    fun setServiceListener(listener: WebServiceListner?) { serviceListener = listener }
    init {
        progressDialog = android.app.ProgressDialog(context)
        mContext = context

        // When offline, isConnected returns false after showing its dialog, so this constructor
        // builds no client and does not initialize AndroidNetworking.
        if (NetworkCheck.isConnected(context)) {

            okHttpClient = OkHttpClient
                .Builder()
                .connectTimeout(40, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .build()

            AndroidNetworking.initialize(context, okHttpClient)

            try {
                progressDialog.setMessage("Please Wait...")
                progressDialog = android.app.ProgressDialog(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }


    fun postRequest(
        hashMap: HashMap<String, String>,
        url: String
    ) {
        try {
            // A failure to show the dialog is only logged, and the request is still sent.
            progressDialog.setMessage("Please Wait...")

            progressDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Log.w("tesss", hashMap.keys.toString());
        // Each map entry becomes a form body field, and the handler itself is the request tag.
        AndroidNetworking.post(url)
            .addBodyParameter(hashMap)
            .setTag(this)
            .setPriority(Priority.MEDIUM)
            .build()
            .setAnalyticsListener { timeTakenInMillis, bytesSent, bytesReceived, isFromCache ->
            }
            .getAsString(object : StringRequestListener {
                override fun onResponse(s: String) {
                    Log.e("Response Success11", "" + s.length)
                    if (progressDialog.isShowing) progressDialog.dismiss()
                    serviceListener!!.onResponse(s)
                }

                // Errors are only logged; the listener is not called, so a caller waiting on
                // onResponse receives nothing on failure.
                override fun onError(anError: ANError) {
                    Log.w("errorr", "**" + anError.getErrorBody());
                    Log.w("errorrDetails", "**" + anError.getErrorDetail());
                    if (progressDialog.isShowing) progressDialog.dismiss()
                    anError.printStackTrace()

                }

            })


    }


    fun postRequestMultipart(hashMap: HashMap<String, String>,
        hashMapFile: HashMap<String, File>,
        url: String
    ) {
        try {
            progressDialog.setMessage("Please Wait...")

            progressDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Log.w("tesss", hashMap.keys.toString());
        Log.w("tesss", hashMapFile.keys.toString());
        // Text fields and files share one multipart body, and each file goes under its map key as
        // the part name.
        AndroidNetworking.upload(url)

            .addMultipartParameter(hashMap).addMultipartFile(hashMapFile)
            .setTag(this)
            .setPriority(Priority.MEDIUM)
            .build()
            .setAnalyticsListener { timeTakenInMillis, bytesSent, bytesReceived, isFromCache ->
            }
            .getAsString(object : StringRequestListener {
                override fun onResponse(s: String) {
                    Log.e("Response Success11", "" + s.length)
                    if (progressDialog.isShowing) progressDialog.dismiss()
                    serviceListener!!.onResponse(s)
                }

                // As in postRequest, a failure reaches only the log.
                override fun onError(anError: ANError) {
                    Log.w("errorr", "**" + anError.getResponse());
                    Log.w("errorr", "**" + anError.getErrorBody());
                    Log.w("errorrDetails", "**" + anError.getErrorDetail());
                    if (progressDialog.isShowing) progressDialog.dismiss()
                    anError.printStackTrace()

                }

            })


    }

    fun downloadFile(path: String?, filename: String?, url: String) {
        Log.w("DownloadURL", url)
        // The dialog is shown from the analytics and progress callbacks rather than before the
        // call, so it appears only once one of them fires.
        AndroidNetworking.download(url, path, filename)
            .setTag("downloadTest")
            .setPriority(Priority.MEDIUM)
            .build()
            .setAnalyticsListener { timeTakenInMillis, bytesSent, bytesReceived, isFromCache ->
                progressDialog.show()
                progressDialog.setMessage("Please Wait")
            }
            .setDownloadProgressListener { bytesDownloaded, totalBytes ->
                progressDialog.show()
                Log.w("progressss","$bytesDownloaded/$totalBytes")

                progressDialog.setMessage("Please Wait")
            }
            .startDownload(object : DownloadListener {
                // Unlike the post methods, the download reports both outcomes to the listener: "1"
                // on success, or "0" followed by the error text on failure, so callers branch on
                // the first character.
                override fun onDownloadComplete() {
                    progressDialog.dismiss()
                    serviceListener!!.onResponse("1")
                }

                override fun onError(error: ANError) {
                    progressDialog.dismiss()
                    serviceListener!!.onResponse("0$error")

                    Log.w("ErrorReceiptAdapter", error)
                }
            })
    }
}
