/*
 * Checks for a network connection and, when there is none, shows a non-cancelable dialog.
 * isConnected returns true at once when online; otherwise it shows the dialog and returns false
 * without waiting for the user's choice.
 */
package com.beldevan.pgms.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import androidx.appcompat.app.AlertDialog

class NetworkCheck {
    companion object{
        private fun isOnline(mContext: Context?): Boolean {
            if (mContext != null) {
                val cm = mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // A network counts as available while it is still connecting, not only once it is
                // connected.
                return cm.activeNetworkInfo != null && cm.activeNetworkInfo!!
                    .isConnectedOrConnecting
            }
            return false
        }

        fun isConnected(context: Context): Boolean {
            if (isOnline(context)) {
                return true
            }
            val builder = AlertDialog.Builder(context)
            builder.setMessage("Please enable WiFi or Mobile Data to continue")
            builder.setCancelable(false)
            builder.setTitle("No Internet Connection")
            builder.setPositiveButton(
                "Settings"
            ) { dialog, _ ->
                dialog.cancel()
                // Finishing the caller means the context must be an Activity, or the cast throws
                // ClassCastException.
                context.startActivity(Intent(Settings.ACTION_SETTINGS))

                (context as Activity).finish()
            }
            builder.setNegativeButton("Retry") { _, _ -> isConnected(context) }
            builder.create().show()
            return false
        }
    }
}
