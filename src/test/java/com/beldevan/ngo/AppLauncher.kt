package com.beldevan.ngo

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app here: the backend stand-in, then the launcher activity under Robolectric, printing
 * the texts that its screen shows. Given -Dlogin.user and -Dlogin.password, it signs in and prints
 * the screen that follows. Not a test: the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    companion object {
        @ClassRule
        @JvmField
        val backend = BackendRule()
    }

    @Test
    fun start() {
        downloadsInsideExternalStorage()
        val launcher = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        show(launcher)
        val user = System.getProperty("login.user") ?: return
        launcher.findViewById<EditText>(R.id.username).setText(user)
        launcher.findViewById<EditText>(R.id.password).setText(System.getProperty("login.password", ""))
        launcher.findViewById<View>(R.id.login).performClick()
        waitFor { launcher.isFinishing || latestAlert() != null }
        if (launcher.isFinishing) {
            show(Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get())
        } else {
            println("Alert: " + latestAlert()!!.message())
        }
    }

    private fun show(activity: Activity) {
        shadowOf(Looper.getMainLooper()).idle()
        println("== " + activity.javaClass.simpleName + " (backend " + backend.baseUrl + ")")
        texts(activity.window.decorView)
    }

    /** Each shown text, or the hint of an empty field in brackets. */
    private fun texts(view: View) {
        if (view is TextView && view.isShown && (view.text.isNotEmpty() || view.hint != null)) {
            println(if (view.text.isNotEmpty()) view.text else "[" + view.hint + "]")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i))
    }
}
