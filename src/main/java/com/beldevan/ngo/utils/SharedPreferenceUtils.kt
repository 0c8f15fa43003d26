/*
 * Wraps one private SharedPreferences file with typed accessors for user and NGO string values and
 * a login flag. Each getter checks contains first and falls back to "" or false when the key is
 * absent, so callers get a default rather than null for missing keys. Each setter opens an editor,
 * puts one value and commits synchronously, while clearPref wipes the whole file through apply.
 */
package com.beldevan.ngo.utils

import android.content.Context
import android.content.SharedPreferences

class SharedPreferenceUtils(context: Context) {

    var prefs: SharedPreferences? = null

    /**
     * prefs is filled here from the constructor's context; the !! calls below rely on it staying
     * non-null, since the property is a public var.
     */
    init {
        prefs = context.getSharedPreferences(
            "FindFriends", Context.MODE_PRIVATE
        )
    }

    private var _context: Context = context

    fun clearPref() {
        // clear plus apply removes all keys in memory at once and writes to disk in the
        // background, so getters called right after already see the defaults.
        val prefedit = prefs!!.edit()
        prefedit.clear()
        prefedit.apply()
    }

    //User Name
    val userName: String?
        get() = if (prefs!!.contains("userName")) prefs!!.getString(
            "userName",
            ""
        ) else ""

    /**
     * A null value removes the key, so the getter then returns "". commit writes before returning,
     * unlike clearPref.
     */
    fun setUserName(value: String?) {
        val prefsEditor = prefs!!.edit()
        prefsEditor.putString("userName", value)
        prefsEditor.commit()
    }

    //userPanNumber
    val userPanNumber: String?
        get() = if (prefs!!.contains("userPanNumber")) prefs!!.getString(
            "userPanNumber",
            ""
        ) else ""

    fun setUserPanNumber(value: String?) {
        val prefsEditor = prefs!!.edit()
        prefsEditor.putString("userPanNumber", value)
        prefsEditor.commit()
    }

    //User Email
    val userEmail: String?
        get() = if (prefs!!.contains("userEmail")) prefs!!.getString(
            "userEmail",
            ""
        ) else ""

    fun setUserEmail(value: String?) {
        val prefsEditor = prefs!!.edit()
        prefsEditor.putString("userEmail", value)
        prefsEditor.commit()
    }

    //User Contact
    val userContact: String?
        get() = if (prefs!!.contains("userContact")) prefs!!.getString(
            "userContact",
            ""
        ) else ""

    fun setUserContact(value: String?) {
        val prefsEditor = prefs!!.edit()
        prefsEditor.putString("userContact", value)
        prefsEditor.commit()
    }

    //NGO NAME
    val ngo_name: String?
        get() = if (prefs!!.contains("ngo_name")) prefs!!.getString(
            "ngo_name",
            ""
        ) else ""

    /**
     * The key string must stay identical to the one in the ngo_name getter, otherwise reads keep
     * returning "" after a write.
     */
    fun setNgo_name(value: String?) {
        val prefsEditor = prefs!!.edit()
        prefsEditor.putString("ngo_name", value)
        prefsEditor.commit()
    }

    //NGO Pan
    val ngo_pan: String?
        get() =  if (prefs!!.contains("ngo_pan")) prefs!!.getString(
            "ngo_pan",
            ""
        ) else ""

    fun setNgo_pan(value: String?) {
        val prefsEditor = prefs!!.edit()
        prefsEditor.putString("ngo_pan", value)
        prefsEditor.commit()
    }

    //User ID
    val userId: String?
        get() = if (prefs!!.contains("userId")) prefs!!.getString(
            "userId",
            ""
        ) else ""

    fun setUserId(value: String?) {
        val prefsEditor = prefs!!.edit()
        prefsEditor.putString("userId", value)
        prefsEditor.commit()
    }



    //User Login
    val loginFlag: Boolean
        get() = if (prefs!!.contains("loginFlag")) prefs!!.getBoolean(
            "loginFlag",
            false
        ) else false

    /**
     * Unlike the string keys, a missing loginFlag reads as false, which is also what it reads
     * after clearPref.
     */
    fun setLoginFlag(isLogin: Boolean) {
        val prefsEditor = prefs!!.edit()
        prefsEditor.putBoolean("loginFlag", isLogin)
        prefsEditor.commit()
    }
}
