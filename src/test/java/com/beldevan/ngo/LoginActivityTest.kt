/*
 * Drives LoginActivity against the backend from BackendRule. The tests cover empty fields, a good
 * sign-in that stores the profile and opens MainActivity, a wrong password, and a missing network.
 * signIn builds a fresh activity, fills both fields and clicks login without waiting for a reply,
 * so tests that need the reply call waitFor.
 */
package com.beldevan.ngo

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.beldevan.ngo.utils.SharedPreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    companion object {
        @ClassRule
        @JvmField
        val backend = BackendRule()
    }

    private fun signIn(user: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.username).setText(user)
        activity.findViewById<EditText>(R.id.password).setText(password)
        activity.findViewById<Button>(R.id.login).performClick()
        return activity
    }

    @Test
    fun emptyFieldShowsToastAndSendsNothing() {
        // The password is checked second, so the user name must be present to reach that toast.
        // Neither case opens any dialog.
        signIn("asha", "")
        assertEquals("Please enter the password", ShadowToast.getTextOfLatestToast())
        signIn("", "asha@123")
        assertEquals("Please enter the user name", ShadowToast.getTextOfLatestToast())
        assertNull(latestDialog())
    }

    @Test
    fun signInStoresTheUserAndOpensTheDonationForm() {
        val activity = signIn("asha", "asha@123")
        // isFinishing is the sign that openMain ran after a successful reply.
        waitFor { activity.isFinishing }
        val prefs = SharedPreferenceUtils(activity)
        assertTrue(prefs.loginFlag)
        assertEquals("7", prefs.userId)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // MainActivity is built from the intent LoginActivity started, and its form is expected to
        // be prefilled from the profile just stored.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals("Asha Verma", main.findViewById<EditText>(R.id.name).text.toString())
        assertEquals("9876543210", main.findViewById<EditText>(R.id.mobile).text.toString())
        assertEquals("ABCDE1234F", main.findViewById<EditText>(R.id.pan).text.toString())
        assertEquals("asha@example.org", main.findViewById<EditText>(R.id.email).text.toString())

        // With the flag now stored, a new LoginActivity finishes in onCreate and starts
        // MainActivity without showing the form.
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(again.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongPasswordShowsTheReasonAndStays() {
        val activity = signIn("asha", "wrong")
        waitFor { latestAlert() != null }
        assertEquals("Invalid user name or password", latestAlert()!!.message())
        assertFalse(activity.isFinishing)
        assertFalse(SharedPreferenceUtils(activity).loginFlag)
    }

    @Test
    fun noNetworkShowsTheDialogAndRetryChecksAgain() {
        val connectivity = RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the login click show the no-connection alert instead of a
        // reply alert.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val activity = signIn("asha", "asha@123")
        val dialog = latestAlert()!!
        assertEquals("No Internet Connection",
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals("Settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        // The negative button is Retry. While still offline, pressing it shows a new alert with
        // the same buttons.
        dialog.press(DialogInterface.BUTTON_NEGATIVE)
        assertNotSame(dialog, latestAlert())
        assertEquals("Retry", latestAlert()!!.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        waitFor { activity.isFinishing }
    }
}
