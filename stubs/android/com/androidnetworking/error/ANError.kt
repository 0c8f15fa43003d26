// Part of the Fast Android Networking stand-in (see AndroidNetworking.kt): the failure of a request,
// an HTTP error answer or an I/O failure.
package com.androidnetworking.error

import okhttp3.Response

class ANError(
    private val response: Response?,
    private val errorBody: String?,
    private val errorDetail: String,
    cause: Throwable? = null
) : Exception(errorDetail, cause) {
    fun getResponse() = response

    fun getErrorBody() = errorBody

    fun getErrorDetail() = errorDetail
}
