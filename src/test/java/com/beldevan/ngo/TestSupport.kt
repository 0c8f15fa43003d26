package com.beldevan.ngo

import android.app.Dialog
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import java.nio.file.Files

/** Starts the backend stand-in (stubs/backend) for a test class and points the app at it. */
class BackendRule : ExternalResource() {
    private lateinit var process: Process
    lateinit var baseUrl: String

    override fun before() {
        val java = ProcessHandle.current().info().command().get()
        process = ProcessBuilder(java, "stubs/backend/Backend.java", "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        baseUrl = process.inputStream.bufferedReader().readLine().substringAfter(" on ")
        System.setProperty("ngo.baseURL", baseUrl)
    }

    override fun after() {
        process.destroy()
    }

    /** Posts a form straight to the stand-in, as test data or to read back what the app sent. */
    fun post(endpoint: String, fields: Map<String, String>, multipart: Boolean = false): JSONObject {
        val body = if (multipart) {
            MultipartBody.Builder().setType(MultipartBody.FORM)
                .apply { fields.forEach { (k, v) -> addFormDataPart(k, v) } }.build()
        } else {
            FormBody.Builder().apply { fields.forEach { (k, v) -> add(k, v) } }.build()
        }
        val request = Request.Builder().url(baseUrl + endpoint).post(body).build()
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body()!!.string()) }
    }

    fun get(url: String): ByteArray =
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body()!!.bytes() }
}

/** Runs the main looper until [condition] holds, while the stand-ins answer on their threads. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** The log messages written so far that hold any of [values]. */
fun logLinesHolding(vararg values: String) = ShadowLog.getLogs().map { it.msg }.filter { msg -> values.any { it in msg } }

fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

/** The last alert shown; the progress dialog may have come after it. */
fun latestAlert(): AlertDialog? = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull()

/** Presses a button of the dialog; its listener runs from the main looper. */
fun AlertDialog.press(which: Int) {
    getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

private val storage = Files.createTempDirectory("storage")

/**
 * Robolectric keeps the public Downloads folder outside external storage, and gives each test other
 * folders, while FileProvider keeps the roots it saw first: one folder for all tests serves both.
 */
fun downloadsInsideExternalStorage() {
    ShadowEnvironment.setExternalStorageDirectory(storage)
    ShadowEnvironment.setExternalStoragePublicDirectory(storage)
}
