/*
 * Holds a nested callback for reporting a string result with two integers.
 */
package com.beldevan.ngo.utils

class InterfaceClass {
    interface OnClickResult {
        fun onResultReceived(response: String, position: Int, type: Int)
    }
}
