// Part of the Fast Android Networking stand-in (see AndroidNetworking.kt): the builder that the
// library's post, upload and download return.
package com.androidnetworking

import com.androidnetworking.common.Priority
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import java.io.File
import java.net.URLConnection

class RequestBuilder internal constructor(
    private val url: String,
    multipart: Boolean = false,
    private val target: File? = null
) {
    private val form = FormBody.Builder()
    private val parts = if (multipart) MultipartBody.Builder().setType(MultipartBody.FORM) else null
    private var tag: Any? = null

    fun addBodyParameter(parameters: Map<String, String>) = apply {
        parameters.forEach { (name, value) -> form.add(name, value) }
    }

    fun addMultipartParameter(parameters: Map<String, String>) = apply {
        parameters.forEach { (name, value) -> parts!!.addFormDataPart(name, value) }
    }

    fun addMultipartFile(files: Map<String, File>) = apply {
        files.forEach { (name, file) ->
            val type = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
            parts!!.addFormDataPart(name, file.name, RequestBody.create(MediaType.parse(type), file))
        }
    }

    fun setTag(tag: Any) = apply { this.tag = tag }

    /** Every request runs on a thread of its own, so the priority changes nothing here. */
    fun setPriority(priority: Priority) = this

    fun build(): ANRequest {
        val request = Request.Builder().url(url).tag(tag)
        when {
            target != null -> request.get()
            parts != null -> request.post(parts.build())
            else -> request.post(form.build())
        }
        return ANRequest(request.build(), target)
    }
}
