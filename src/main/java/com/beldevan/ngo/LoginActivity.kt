/*
 * Signs a user in. If the stored login flag is set, it goes straight to MainActivity. Otherwise it
 * shows the form, checks that both fields are filled and posts them to the login endpoint. A JSON
 * reply whose success field is "1" stores the returned profile and sets the flag before
 * MainActivity opens. Any other reply shows its details text in an alert. The flag set here is
 * what lets later launches skip the form.
 */
package com.beldevan.ngo

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.beldevan.ngo.utils.SharedPreferenceUtils
import com.beldevan.pgms.utils.ServiceUtils
import com.beldevan.pgms.utils.WebServiceHandler
import com.beldevan.pgms.utils.WebServiceListner
import kotlinx.android.synthetic.main.activity_login.*
import org.json.JSONException
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    var toolbar: Toolbar? = null
    lateinit var serviceUtils: ServiceUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This check runs before setContentView, so a returning user never inflates the layout.
        // Returning right after openMain also leaves serviceUtils unset on that path.
        if (SharedPreferenceUtils(this@LoginActivity).loginFlag) {
            openMain()
            return
        }
        setContentView(R.layout.activity_login)
        serviceUtils = ServiceUtils(this@LoginActivity)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        login.setOnClickListener {
            loginAPI()
        }
    }

    private fun loginAPI() {
        if (TextUtils.isEmpty(username.text.toString())) {
            Toast.makeText(this@LoginActivity, "Please enter the user name", Toast.LENGTH_SHORT).show()
        } else if (TextUtils.isEmpty(password.text.toString())) {
            Toast.makeText(this@LoginActivity, "Please enter the password", Toast.LENGTH_SHORT).show()
        } else {
            val hashMap = HashMap<String, String>()
            // Only the user name is trimmed. The password is sent exactly as typed, so spaces in
            // it count.
            hashMap["username"] = username.text.toString().trim()
            hashMap["password"] = password.text.toString()
            val webServiceHandler = WebServiceHandler(this@LoginActivity)
            webServiceHandler.setServiceListener(object : WebServiceListner {
                override fun onResponse(response: String) {
                    try {
                        val jsonObject = JSONObject(response)
                        if (jsonObject.getString("success") == "1") {
                            val prefs = SharedPreferenceUtils(this@LoginActivity)
                            prefs.setUserId(jsonObject.getString("user_id"))
                            prefs.setUserName(jsonObject.getString("name"))
                            prefs.setUserContact(jsonObject.getString("contact"))
                            prefs.setUserPanNumber(jsonObject.getString("pan"))
                            prefs.setUserEmail(jsonObject.getString("email"))
                            // The flag is written after every profile field. A reply missing any
                            // of those keys throws from getString before this line, so the next
                            // launch still shows the form.
                            prefs.setLoginFlag(true)
                            openMain()
                        } else {
                            serviceUtils.loginAlert(jsonObject.getString("details"))
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            })
            webServiceHandler.postRequest(hashMap, serviceUtils.login)
        }
    }

    private fun openMain() {
        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
        // Finishing removes the login screen, so Back from MainActivity does not return to it.
        finish()
    }
}
