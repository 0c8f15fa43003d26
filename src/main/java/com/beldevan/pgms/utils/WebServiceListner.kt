/*
 * Callback that receives response text from WebServiceHandler's requests and downloads.
 */
package com.beldevan.pgms.utils

interface WebServiceListner {
    fun onResponse(response: String)
}
