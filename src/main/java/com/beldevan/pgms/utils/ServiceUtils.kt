/*
 * Holds shared helpers: endpoint URLs and clock readings fixed when an instance is built,
 * converters from date text to epoch-millisecond text, and message dialogs shown on the stored
 * context. The constructor does all the setup, so the date and time fields are a snapshot of
 * construction time; only getCurrentTimeActual refreshes one of them. Parsing and formatting use
 * the default locale and time zone.
 */
package com.beldevan.pgms.utils

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.beldevan.ngo.utils.InterfaceClass
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class ServiceUtils(context: Context) {

    var currentDate = ""
    var currentDateShort = ""
    var currentTimeShort = ""
    var currentTime = ""
    var currentTime12Hr = ""
    var baseURL = ""
    lateinit var donationData: String
    lateinit var add_payment: String
    var dbName = ""
    var timeStamp = ""
    var timeStampFull = ""
    lateinit var mContext: Context
    lateinit var login: String
    lateinit var register: String
    lateinit var logout: String

    // Removes the characters at indices 10 until 18
    fun getActualToken(duplicate: String): String {
        // The input needs at least 18 characters or substring throws; a 20-character input returns
        // its first 10 plus its last 2, which is 12 characters.
        val part1 = duplicate.substring(0, 10)
        val part2 = duplicate.substring(18, duplicate.length)
        return part1 + part2
    }

    /**
     * Parses dd/MM/yyyy as local midnight and returns the epoch milliseconds as text; unparsable
     * input is logged and yields "0", which callers cannot tell apart from the epoch itself.
     */
    fun dateToTimeStamp(string_date: String): String {
        val f =
            SimpleDateFormat("dd/MM/yyyy")
        var milliseconds: Long = 0
        try {
            val d = f.parse(string_date)
            milliseconds = d.time
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return milliseconds.toString()
    }

    /**
     * Works like dateToTimeStamp but takes yyyy-MM-dd input, with the same "0" result on failure.
     */
    fun dateToTimeStampYMD(string_date: String): String {
        val f =
            SimpleDateFormat("yyyy-MM-dd")
        var milliseconds: Long = 0
        try {
            val d = f.parse(string_date)
            milliseconds = d.time
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return milliseconds.toString()
    }
    /**
     * Turns a date with a month name, read in the default locale, into an all-digit dd-MM-yyyy;
     * unlike the other converters it lets ParseException reach the caller.
     */
    @Throws(ParseException::class)
    fun dateTodMY(string_date: String): String {
        val sdf = SimpleDateFormat("dd-MMM-yyyy")
        val d: Date? = sdf.parse(string_date)
        return SimpleDateFormat("dd-MM-yyyy").format(d)

    }

    fun fullDateToTimeStamp(string_date: String): String {
        val f: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        var milliseconds: Long = 0
        try {
            val d = f.parse(string_date)
            milliseconds = d.time
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return milliseconds.toString()
    }

    fun loginAlert(messsage: String) {
        AlertDialog.Builder(mContext)
            .setMessage(messsage)
            .setPositiveButton(
                "OK"
            ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
            .show()
    }

    /**
     * The callback runs only after OK, with the fixed arguments ("", 0, 0), which carry no data.
     */
    fun loginAlertInterface(
        messsage: String,
        onClickResult: InterfaceClass.OnClickResult
    ) {
        AlertDialog.Builder(mContext)
            .setMessage(messsage)
            .setPositiveButton(
                "OK"
            ) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
                onClickResult.onResultReceived("", 0, 0)
            }
            .show()
    }


    fun loginAlertPNInterface(
        messsage: String,
        onClickResult: InterfaceClass.OnClickResult
    ) {
        // Cancel only closes the dialog; the callback fires only on OK, so callers learn of a
        // confirmation but never of a refusal.
        AlertDialog.Builder(mContext)
            .setMessage(messsage)

            .setNegativeButton(
                "Cancel"
            ) { dialog: DialogInterface, _: Int ->

                dialog.dismiss()

            }
            .setPositiveButton(
                "OK"
            ) { dialog: DialogInterface, _: Int ->

                dialog.dismiss()
                onClickResult.onResultReceived("", 0, 0)

            }
            .show()
    }

    /**
     * The pattern has no year, so SimpleDateFormat uses 1970 and the result is the offset of that
     * day within 1970.
     */
    fun dateToTimeStampTemp(string_date: String): String {
        val f =
            SimpleDateFormat("dd-MM")
        var milliseconds: Long = 0
        try {
            val d = f.parse(string_date)
            milliseconds = d.time
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return milliseconds.toString()
    }

    fun print(): Boolean {
        return true
    }

    fun getCurrentDateStamp(): String {
        return timeStamp
    }

    fun getCurrentDateStampFull(): String {
        return timeStampFull
    }

    val currentTime12Hrs: String
        get() = currentTime12Hr

    /**
     * Reading this property also overwrites dbName with the fixed file name.
     */
    val dbNameOriginal: String
        get() {
            dbName = "posSystem.db"
            return dbName
        }

    /**
     * Unlike the other getters, this reads the clock on every call and stores the result back into
     * currentTime.
     */
    fun getCurrentTimeActual(): String {
        val date = Date()
        val hms = SimpleDateFormat("HH:mm:ss")
        currentTime = hms.format(date)
        return currentTime
    }

    fun getCurrentDateActual(): String {
        return currentDate
    }

    val currentDtShort: String
        get() = currentDateShort

    val currentTmeDtShort: String
        get() = currentTimeShort

    init {
        // Endpoint strings are built from baseURL only here. Changing baseURL later leaves them
        // unchanged. The setting ngo.baseURL (a system property) points it at another backend.
        baseURL = System.getProperty("ngo.baseURL", "https://backend.example/api/")
        donationData = baseURL + "donationData.php"
        add_payment = baseURL + "add_payment.php"

        register = baseURL + "register.php"
        login = baseURL + "user_login.php"
        logout = baseURL + "logout"


        val date = Date()
        val hm = SimpleDateFormat("HH:mm")
        val dm = SimpleDateFormat("dd MMM")
        val sdf = SimpleDateFormat("dd/MM/yyyy")
        val hms = SimpleDateFormat("HH:mm:ss")
        val fullDt = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
        val ampm = SimpleDateFormat("hh:mm:ss a")
        currentDateShort = dm.format(date)
        currentTimeShort = hm.format(date)
        currentDate = sdf.format(date)
        currentTime = hms.format(date)
        currentTime12Hr = ampm.format(date)
        mContext = context
        // These first hold formatted text. The parse below replaces them with millisecond strings:
        // timeStamp for local midnight today, timeStampFull for the current instant. The text
        // stays only if parsing fails.
        timeStamp = hms.format(date)
        timeStampFull = fullDt.format(date)
        try {
            val mDate = sdf.parse(currentDate)
            timeStamp = mDate.time.toString()
            timeStampFull = System.currentTimeMillis().toString()
        } catch (e: ParseException) {
            e.printStackTrace()
        }
    }
}
