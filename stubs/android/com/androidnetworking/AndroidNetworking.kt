// Stand-in for Fast Android Networking, which no registry reached here serves: only the members
// that WebServiceHandler calls. The requests are real HTTP through OkHttp (see ANRequest).
package com.androidnetworking

import android.content.Context
import okhttp3.OkHttpClient

object AndroidNetworking {
    internal var client = OkHttpClient()

    fun initialize(context: Context, okHttpClient: OkHttpClient?) {
        client = okHttpClient ?: OkHttpClient()
    }

    /** A url-encoded form POST. */
    fun post(url: String) = RequestBuilder(url)

    /** A multipart POST. */
    fun upload(url: String) = RequestBuilder(url, multipart = true)

    /** A GET whose body is written to dirPath/fileName. */
    fun download(url: String, dirPath: String?, fileName: String?) =
        RequestBuilder(url, target = java.io.File(dirPath, fileName))
}
