/*
 * Shows a donation collection history for a chosen date range, lets the user open or share each
 * receipt PDF, and exports the range to an .xls spreadsheet. getAPIData posts the two date fields
 * and the stored user id, then fills responseJSONArray and paymentArrayList from the reply.
 * setData binds that list to AdapterProducts, whose row clicks open a detail dialog built from
 * each record's stored JSON. generateExcel reads responseJSONArray rather than the list, so it
 * exports whatever the last successful reply held. onResume relies on onCreate having set sdf and
 * the views, and the export and the receipt downloads share the path and fileName fields.
 */
package com.beldevan.ngo

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.beldevan.ngo.utils.InterfaceClass
import com.beldevan.ngo.utils.RsfModel
import com.beldevan.ngo.utils.SharedPreferenceUtils
import com.beldevan.pgms.utils.ServiceUtils
import com.beldevan.pgms.utils.WebServiceHandler
import com.beldevan.pgms.utils.WebServiceListner

import java.io.File
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import jxl.Workbook
import jxl.WorkbookSettings
import jxl.format.Colour
import jxl.format.UnderlineStyle
import jxl.write.Label
import jxl.write.WritableCellFormat
import jxl.write.WritableFont
import jxl.write.WritableSheet
import jxl.write.WritableWorkbook
import jxl.write.WriteException
import jxl.write.biff.RowsExceededException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Owns the date range controls, the record list, the detail dialog and the export, and keeps all
 * mutable state in the fields below.
 */
class CollectionSummaryActivity : AppCompatActivity() {

    /**
     * Pattern dd-MM-yyyy, shared by the pickers, onResume and the request parameters. The date
     * text views must keep this format, or the parse calls throw ParseException and the picker
     * limits are skipped.
     */
    var sdf: SimpleDateFormat? = null
    var toolbar: Toolbar? = null
    /**
     * Recreated by every setData call that has records. getAPIData only notifies it, so it stays
     * null until the first non-empty reply.
     */
    var adapterPaymentDetails: AdapterProducts? = null
    /**
     * The adapter is given this same instance, so clearing or filling it changes what the rows
     * read without passing a new list.
     */
    var paymentArrayList: ArrayList<RsfModel> = ArrayList()
    /**
     * Folder under the public Downloads directory named after the app, with a trailing separator.
     * Both the spreadsheet and the downloaded receipts are written here.
     */
    var path = ""
    /**
     * Content URI of the last exported workbook, set only after the workbook has been closed.
     */
    var uriExcel: Uri? = null

    /**
     * Assigned anew on each row click, so it refers to the most recently opened detail dialog.
     */
    lateinit var dialog: Dialog

    /**
     * Payments array of the last reply whose success flag was "1". The export walks this array,
     * not paymentArrayList.
     */
    var responseJSONArray = JSONArray()

    lateinit var serviceUtils: ServiceUtils

    /**
     * Created once and reused across exports.
     */
    var progressDialog: ProgressDialog? = null

    /**
     * Holds the spreadsheet name after an export, or "Receipt_<position>.pdf" after a receipt
     * download. openPdf and the share callback read it back when the download reply arrives.
     */
    var fileName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.collection_activity)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Needs the activity context; its loginAlert shows every error message on this screen.
        serviceUtils = ServiceUtils(this)

        // Replaced before any adapter exists, so the adapter created later in setData receives
        // this instance.
        paymentArrayList = ArrayList()

        sdf = SimpleDateFormat("dd-MM-yyyy")

        // The export shows it before posting the work, and generateExcel dismisses it in its
        // finally block.
        progressDialog = ProgressDialog(this)
        progressDialog!!.setMessage("Please Wait\nGenerating Excel..")


        val ab = supportActionBar // this refers to app compat
        // Resolves to Downloads/<app_name>/. mkdirs also creates missing parent folders, and its
        // result is not checked, so a failure only surfaces when a file is written there.
        path =
            (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path
                    + File.separator + getString(R.string.app_name) + File.separator)


        val ff = File(path)
        if (!ff.exists()) ff.mkdirs()

        // The up arrow is handled in onOptionsItemSelected as a back press.
        ab?.setDisplayHomeAsUpEnabled(true)

        // Reloads the list for whatever range the two text views currently show.
        findViewById<ImageView>(R.id.submit).setOnClickListener {
            getAPIData()
        }

        // The picker opens on today's date, not on the shown from date. When the to text parses,
        // the latest selectable day is the current to date, so from cannot be set after to.
        findViewById<TextView>(R.id.fromDateSet).setOnClickListener {
            val cal = Calendar.getInstance()
            val y = cal[Calendar.YEAR]
            val m = cal[Calendar.MONTH]
            val d = cal[Calendar.DATE]
            val datep = DatePickerDialog(
                this,
                { _, year, monthOfYear, dayOfMonth ->
                    val mon = monthOfYear + 1
                    // monthOfYear is zero-based, hence the +1. For example, day 5 with monthOfYear
                    // 2 gives "05-03-" followed by the year, which matches the sdf pattern used
                    // when the text is parsed back.
                    findViewById<TextView>(R.id.fromDateSet).text = String.format(
                        "%02d",
                        dayOfMonth
                    ) + "-" + String.format("%02d", mon) + "-" + year
                }, y, m, d
            )
            datep.getWindow()!!
                .setBackgroundDrawable(ColorDrawable(Color.WHITE))
            // If the to text does not parse, no maximum is set and the picker still opens without
            // a limit.
            try {
                datep.datePicker.maxDate =
                    sdf!!.parse(findViewById<TextView>(R.id.toDateSet).text.toString().trim()).time
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            datep.show()
        }

        // The to picker is bounded below by the from date and above by the current moment, so no
        // future to date can be picked.
        findViewById<TextView>(R.id.toDateSet).setOnClickListener {
            val cal = Calendar.getInstance()
            val y = cal[Calendar.YEAR]
            val m = cal[Calendar.MONTH]
            val d = cal[Calendar.DATE]
            val datep = DatePickerDialog(
                this,
                { _, year, monthOfYear, dayOfMonth ->
                    val mon = monthOfYear + 1
                    findViewById<TextView>(R.id.toDateSet).text = String.format(
                        "%02d",
                        dayOfMonth
                    ) + "-" + String.format("%02d", mon) + "-" + year
                }, y, m, d
            )
            datep.window!!.setBackgroundDrawable(ColorDrawable(Color.WHITE))

            // Both limits share one try, so a failed parse of the from text also skips the upper
            // bound of today.
            try {
                datep.datePicker.minDate =
                    sdf!!.parse(findViewById<TextView>(R.id.fromDateSet).text.toString()).time
                datep.datePicker.maxDate = Date().time
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            datep.show()
        }

        // getAPIData enables this button only when the last successful reply held at least one
        // payment, and dims it to half alpha otherwise.
        findViewById<TextView>(R.id.excel).setOnClickListener {
            progressDialog!!.show()
            // Handler() binds to the main looper here, so generateExcel still runs on the main
            // thread. The 500 ms delay lets the progress dialog draw before the blocking file work
            // starts.
            val handler = Handler()
            handler.postDelayed({ generateExcel() }, 500)
        }
    }

    /**
     * Builds the workbook synchronously: it names the file after the range, writes the title, a
     * name line, the period and a header row, then adds one row per entry of responseJSONArray. It
     * then closes the workbook and opens it with an app that handles its MIME type. An IO failure
     * and a missing viewer app end in the same suitable_excel alert.
     */
    private fun generateExcel() {

        // Embeds both date texts, e.g. "ExcelSummaries_<from>_<to>.xls", so exporting the same
        // range again targets the same file name.
        fileName =
            "ExcelSummaries_" + findViewById<TextView>(R.id.fromDateSet).text + "_" +
                    findViewById<TextView>(R.id.toDateSet).text + ".xls"

        val file: File = File(path, fileName)

        // Three Times 10-point formats: bold for titles and headers, plain for values, and a red
        // plain variant.
        var boldStyle: WritableCellFormat = WritableCellFormat()
        var boldFont = WritableFont(
            WritableFont.TIMES,
            10,
            WritableFont.BOLD
        )
        boldStyle.setFont(boldFont)

        var nomralStyle: WritableCellFormat = WritableCellFormat()
        var nomralFont = WritableFont(
            WritableFont.TIMES,
            10,
            WritableFont.NO_BOLD
        )
        nomralStyle.setFont(nomralFont)

        var nomralActiveStyle: WritableCellFormat = WritableCellFormat()
        var activeFont = WritableFont(
            WritableFont.TIMES,
            10,
            WritableFont.NO_BOLD,
            false,
            UnderlineStyle.NO_UNDERLINE,
            Colour.RED
        )
        nomralActiveStyle.setFont(activeFont)

        val wbSettings = WorkbookSettings()
        wbSettings.locale = Locale("en", "EN")
        try {
            // Creates the file at once; if the folder cannot be written, the IOException skips
            // straight to the outer catch.
            val workbook: WritableWorkbook = Workbook.createWorkbook(file, wbSettings)
            //Excel sheet name. 0 represents first sheet

            val sheet: WritableSheet = workbook.createSheet("Summary", 0)


            // Column indexes are zero-based: 0 holds side labels, 1 starts the table, and 2 holds
            // the title.
            val column: Int = 2
            val columnA: Int = 0
            val columnB: Int = 1


            // row jumps around: the title goes at row 1 and "Period" at row 6 in column 0. row
            // then moves back to 2 for the bold name line and 3 for the range, and finally to 6
            // for the header in columns 1 to 14.
            var row = 1

            // Heading
            sheet.addCell(Label(column, row, "Summary Report", boldStyle))
            row += 5
            sheet.addCell(Label(columnA, row, "Period", boldStyle))
            row = 2
            sheet.addCell(Label(columnB, row, "Example Learning Trust", boldStyle))
            row = 3

            // The range text is the two date fields joined by " --> ", with "Dates: " beside it in
            // column 0.
            sheet.addCell(
                Label(
                    columnB, row, findViewById<TextView>(R.id.fromDateSet).text.toString() +
                            " --> " + findViewById<TextView>(R.id.toDateSet).text.toString(),
                    nomralStyle
                )
            )
            sheet.addCell(Label(columnA, row, "Dates: ", nomralStyle))

            // 3 + 3 gives row 6, the header row, which is free in columns 1 and up because
            // "Period" sits in column 0.
            row += 3
            // Cell write failures inside this block are only logged; the workbook is still written
            // and opened with whichever cells were added.
            try {

                sheet.addCell(Label(columnB, row, "S. No.", boldStyle))
                sheet.addCell(Label(columnB + 1, row, "Name", boldStyle))
                sheet.addCell(Label(columnB + 2, row, "Pan", boldStyle))
                sheet.addCell(Label(columnB + 3, row, "Contact", boldStyle))
                sheet.addCell(Label(columnB + 4, row, "email", boldStyle))
                sheet.addCell(Label(columnB + 5, row, "Amount", boldStyle))
                sheet.addCell(Label(columnB + 6, row, "Receipt Number", boldStyle))
                sheet.addCell(Label(columnB + 7, row, "Transcation Id", boldStyle))
                sheet.addCell(Label(columnB + 8, row, "Remark", boldStyle))
                sheet.addCell(Label(columnB + 9, row, "Pay Date", boldStyle))
                sheet.addCell(Label(columnB + 10, row, "Pay Time", boldStyle))
                sheet.addCell(Label(columnB + 11, row, "Pay Mode", boldStyle))
                sheet.addCell(Label(columnB + 12, row, "Image URL", boldStyle))
                sheet.addCell(Label(columnB + 13, row, "PDF URL", boldStyle))





                row += 1

                // For an empty array, 0..-1 is an empty range, so only the headers and the footer
                // are written. Every key read below must be present, since getString throws
                // JSONException for a missing key.
                for (i in 0..responseJSONArray.length() - 1) {
                    var dataObject = responseJSONArray.getJSONObject(i)
                    // Serial number in column 1 with no cell format; record i = 0 becomes "1.".
                    sheet.addCell(
                        Label(
                            columnB, row, (i + 1).toString() + ".",
                        )
                    )
                    sheet.addCell(
                        Label(
                            columnB + 1,
                            row,
                            dataObject.getString("name"),
                            nomralStyle
                        )
                    )
                    sheet.addCell(
                        Label(
                            columnB + 2,
                            row,
                            dataObject.getString("pan"),
                            nomralStyle
                        )
                    )
                    sheet.addCell(
                        Label(
                            columnB + 3,
                            row,
                            dataObject.getString("contact"),
                            nomralStyle
                        )
                    )
                    sheet.addCell(
                        Label(
                            columnB + 4,
                            row,
                            dataObject.getString("email"),
                            nomralStyle
                        )
                    )
                    sheet.addCell(
                        Label(
                            columnB + 5,
                            row,
                            dataObject.getString("amount"),
                            nomralStyle
                        )
                    )
                    sheet.addCell(
                        Label(
                            columnB + 6,
                            row,
                            dataObject.getString("receipt"),
                            nomralStyle
                        )
                    )
                    sheet.addCell(
                        Label(
                            columnB + 7,
                            row,
                            dataObject.getString("txn_id"),
                            nomralStyle
                        )
                    )
                    sheet.addCell(
                        Label(
                            columnB + 8,
                            row,
                            dataObject.getString("remark"),
                            nomralStyle
                        )
                    )
                    sheet.addCell(
                        Label(
                            columnB + 9,
                            row,
                            dataObject.getString("paydate"),
                            nomralStyle
                        )
                    )
                    sheet.addCell(
                        Label(
                            columnB + 10,
                            row,
                            dataObject.getString("paytime"),
                            nomralStyle
                        )
                    )
                    sheet.addCell(
                        Label(
                            columnB + 11,
                            row,
                            dataObject.getString("paymode"),
                            nomralStyle
                        )
                    )
                    sheet.addCell(
                        Label(
                            columnB + 12,
                            row,
                            dataObject.getString("image_doc"),
                            nomralStyle
                        )
                    )
                    sheet.addCell(
                        Label(
                            columnB + 13,
                            row,
                            dataObject.getString("pdf_doc"),
                            nomralStyle
                        )
                    )
                    // After n records, row equals 7 + n.
                    row++
                }

                // After the loop row already points one past the last record; with 4 records the
                // header sits on row 6, data on rows 7 to 10, row is 11 after the loop, and the
                // footer lands on row 14.
                row = row + 3
                sheet.addCell(Label(columnB, row, "Powered by Acme Labs", nomralStyle))


            } catch (e: RowsExceededException) {
                e.printStackTrace()
            } catch (e: WriteException) {
                e.printStackTrace()
            }


            // The data is written before close, and the file is handed to a viewer only after
            // close succeeds.
            workbook.write()
            try {
                workbook.close()


                // The authority must match a FileProvider declared for the app, and the file must
                // lie under a path that provider exposes; otherwise getUriForFile throws
                // IllegalArgumentException.
                uriExcel = FileProvider.getUriForFile(this, "com.beldevan.ngo.fileprovider", file)

                val viewIntent: Intent = Intent(Intent.ACTION_VIEW)
                val myMime = MimeTypeMap.getSingleton()
                // The MIME type comes from the URI's extension, "xls" here; if MimeTypeMap has no
                // mapping, the type is null.
                val mimeType =
                    myMime?.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uriExcel.toString()))
                viewIntent.setDataAndType(uriExcel, mimeType)
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The read grant lets the receiving app open this content URI.
                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(viewIntent)

            } catch (e: WriteException) {
                e.printStackTrace()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            var message = resources.getString(R.string.suitable_excel)
            serviceUtils.loginAlert(message)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            var message = resources.getString(R.string.suitable_excel)
            serviceUtils.loginAlert(message)

        } finally {
            // Runs on success and on every failure, caught or not, so the spinner does not stay
            // up.
            if (progressDialog!!.isShowing)
                progressDialog!!.dismiss()
        }
    }

    /**
     * Every item is reported as handled, including items other than home.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                super.onBackPressed()
                return true
            }
        }
        return true
    }

    /**
     * Opens path/fileName as a PDF. view_pdf sets fileName just before the download whose success
     * triggers this call. Without a PDF viewer, a toast is shown instead.
     */
    fun openPdf() {
        var file: File = File(path, fileName)
        var pdfUri = FileProvider.getUriForFile(
            this, "com.beldevan.ngo.fileprovider",
            file
        )
        val pdfOpenintent = Intent(Intent.ACTION_VIEW)
        pdfOpenintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        pdfOpenintent.setDataAndType(pdfUri, "application/pdf")
        try {
            startActivity(pdfOpenintent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                this,
                resources.getString(R.string.install_pdf_viewer),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Runs after onCreate and on each return to the screen. It resets the range to the last 14
     * days and reloads, discarding any range picked before leaving.
     */
    override fun onResume() {
        super.onResume()

        toolbar?.title = "Donations History"

        // The to date is formatted and parsed back, giving a Calendar at midnight of today.
        val c = Calendar.getInstance().time
        val formattedDate: String = sdf!!.format(c)
        findViewById<TextView>(R.id.toDateSet).text = formattedDate
        val cal = Calendar.getInstance()
        try {
            cal.time = sdf!!.parse(findViewById<TextView>(R.id.toDateSet).text.toString())
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // Calendar.add rolls across month and year boundaries, so the from date is 14 days before
        // the to date.
        cal.add(Calendar.DATE, -14)
        findViewById<TextView>(R.id.fromDateSet).text = sdf!!.format(cal.time)
        getAPIData()

    }


    /**
     * Sends the range and user id to serviceUtils.donationData through WebServiceHandler, then
     * rebuilds responseJSONArray and the list from the reply. The list is emptied before the
     * request, so no rows show until setData runs.
     */
    private fun getAPIData() {

        // The adapter holds this same list instance, so clearing it here also clears what the rows
        // read; the adapter is told at once.
        paymentArrayList.clear()
        adapterPaymentDetails?.notifyDataSetChanged()
        val params = java.util.HashMap<String, String>()
        params["from_dt"] = findViewById<TextView>(R.id.fromDateSet).text.toString()
        params["to_dt"] = findViewById<TextView>(R.id.toDateSet).text.toString()
        // !! throws if no user id is stored, so this screen needs a stored login.
        val user_id = SharedPreferenceUtils(this).userId!!
        params["user_id"] = user_id

        val webServiceHandler = WebServiceHandler(this)
        webServiceHandler.setServiceListener(object : WebServiceListner {
            // A success flag other than "1" shows the server's details text and leaves
            // responseJSONArray as it was.
            override fun onResponse(response: String) {
                try {
                    val jsonObject = JSONObject(response)

                    if (jsonObject.getString("success") == "1") {
                        responseJSONArray = jsonObject.getJSONArray("payments")
                        Log.w("responseJSONArray", "" + responseJSONArray.length())

                        if (responseJSONArray.length() > 0) {
                            findViewById<TextView>(R.id.excel).setEnabled(true)
                            findViewById<TextView>(R.id.excel).setAlpha(1.0f)
                        } else {
                            findViewById<TextView>(R.id.excel).setEnabled(false)
                            findViewById<TextView>(R.id.excel).setAlpha(.5f)

                        }

                        // id is the 1-based position. The whole record is kept as a JSON string,
                        // so the dialog can read fields not copied into the model, such as pan or
                        // receipt.
                        for (i in 0..responseJSONArray.length() - 1) {
                            val paymentModel = RsfModel()
                            var paymentObject = responseJSONArray.getJSONObject(i)
                            paymentModel.id = (i + 1).toString()
                            paymentModel.date1 = paymentObject.getString("paydate")
                            // The record's url goes into whatsAppUrl; the dialog buttons read url
                            // from the stored JSON instead.
                            paymentModel.whatsAppUrl = paymentObject.getString("url")
                            paymentModel.name = paymentObject.getString("name")
                            paymentModel.paymentAmount = paymentObject.getString("amount")

                            paymentModel.json = paymentObject.toString()

                            paymentArrayList.add(paymentModel)
                        }

                    } else {
                        serviceUtils.loginAlert(jsonObject.getString("details"))
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // Called after every reply, even after an error, so the list shows whatever was
                // parsed.
                setData()
            }
        })
        Log.e("hashMap", "####$params")
        webServiceHandler.postRequest(params, serviceUtils.donationData)

    }

    /**
     * Binds only when the list has entries; for an empty reply, the clear and notify in getAPIData
     * already left the view blank. Each call builds a new adapter and attaches it with a fresh
     * layout manager on the UI thread.
     */
    private fun setData() {
        if (paymentArrayList.size > 0) {
            runOnUiThread {
                adapterPaymentDetails = AdapterProducts(
                    paymentArrayList,
                    object : InterfaceClass.OnClickResult {
                        // response and type are not read; position selects the record whose stored
                        // JSON fills the dialog.
                        override fun onResultReceived(response: String, position: Int, type: Int) {
                            dialog = Dialog(this@CollectionSummaryActivity)

                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                            dialog.setContentView(R.layout.dialog_student_info)
                            dialog.setCanceledOnTouchOutside(true)
                            dialog.setCancelable(true)

                            val name = dialog.findViewById(R.id.name) as TextView
                            val pan = dialog.findViewById(R.id.pan) as TextView
                            val contact = dialog.findViewById(R.id.contact) as TextView
                            val email = dialog.findViewById(R.id.email) as TextView
                            val amount = dialog.findViewById(R.id.amount) as TextView
                            val receipt = dialog.findViewById(R.id.receipt) as TextView
                            val txn_id = dialog.findViewById(R.id.txn_id) as TextView
                            val remark = dialog.findViewById(R.id.remark) as TextView
                            val paydate = dialog.findViewById(R.id.paydate) as TextView
                            val paymode = dialog.findViewById(R.id.paymode) as TextView
                            val view_pdf = dialog.findViewById(R.id.view_pdf) as TextView
                            val share_pdf = dialog.findViewById(R.id.share_pdf) as TextView
                            val tv_addhar_no = dialog.findViewById(R.id.tv_addhar_no) as TextView
                            val tv_address = dialog.findViewById(R.id.tv_address) as TextView


                            // Parsed afresh from the stored string on each click, so every key
                            // read below must exist in that record.
                            var json =
                                JSONObject(paymentArrayList.get(position).json)

                            name.setText(json.getString("name"))
                            pan.setText(json.getString("pan"))
                            contact.setText(json.getString("contact"))
                            email.setText(json.getString("email"))
                            amount.setText(json.getString("amount"))
                            receipt.setText(json.getString("receipt"))
                            txn_id.setText(json.getString("txn_id"))
                            remark.setText(json.getString("remark"))

                            tv_addhar_no.setText(json.getString("aadhar_no"))
                            tv_address.setText(json.getString("user_address"))

                            // Date and time are joined by two spaces.
                            paydate.setText(
                                json.getString("paydate") +
                                        "  " + json.getString("paytime")
                            )

                            paymode.setText(json.getString("paymode"))


                            // Both buttons close the dialog first. An empty url shows a toast;
                            // otherwise the file is downloaded to path as Receipt_<position>.pdf,
                            // so the third row gives Receipt_2.pdf.
                            view_pdf.setOnClickListener {
                                dialog.dismiss()
                                if (json.getString("url").equals(""))
                                    Toast.makeText(
                                        this@CollectionSummaryActivity,
                                        "PDF Not generated",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                else {

                                    // Must be set before downloadFile, because openPdf reads the
                                    // field when the reply arrives.
                                    fileName = "Receipt_$position.pdf"

                                    val webServiceHandler =
                                        WebServiceHandler(this@CollectionSummaryActivity)
                                    webServiceHandler.setServiceListener(object :
                                        WebServiceListner {
                                        override fun onResponse(response: String) {
                                            Log.e("Login Response", response)
                                            // Acts only when the handler reports "1"; any other
                                            // reply is only logged.
                                            if (response.equals("1")) {
                                                openPdf()
                                            }
                                        }
                                    })
                                    webServiceHandler.downloadFile(
                                        path,
                                        fileName,
                                        json.getString("url")
                                    )
                                }
                            }


                            // Same download as view_pdf, but on success the file is sent through a
                            // chooser as ACTION_SEND, with its URI in EXTRA_STREAM.
                            share_pdf.setOnClickListener {
                                dialog.dismiss()
                                if (json.getString("url").equals(""))
                                    Toast.makeText(
                                        this@CollectionSummaryActivity,
                                        "PDF Not generated",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                else {

                                    fileName = "Receipt_$position.pdf"

                                    val webServiceHandler =
                                        WebServiceHandler(this@CollectionSummaryActivity)
                                    webServiceHandler.setServiceListener(object :
                                        WebServiceListner {
                                        override fun onResponse(response: String) {
                                            Log.e("Login Response", response)
                                            if (response.equals("1")) {
                                                val file = File(path, fileName)
                                                var pdfUri = FileProvider.getUriForFile(
                                                    this@CollectionSummaryActivity,
                                                    "com.beldevan.ngo.fileprovider",
                                                    file
                                                )
                                                var shareIntent = Intent(Intent.ACTION_SEND)
                                                shareIntent.type = "application/pdf"
                                                shareIntent.putExtra(Intent.EXTRA_STREAM, pdfUri)
                                                startActivity(Intent.createChooser(shareIntent, "PDF:"))
                                            }
                                        }
                                    })
                                    webServiceHandler.downloadFile(
                                        path,
                                        fileName,
                                        json.getString("url")
                                    )
                                }
                            }

                            // Keeps the keyboard hidden, then sizes the window to full width and
                            // content height, centred, on a transparent background.
                            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                            dialog.getWindow()
                                ?.setLayout(
                                    WindowManager.LayoutParams.MATCH_PARENT,
                                    WindowManager.LayoutParams.WRAP_CONTENT
                                )
                            dialog.getWindow()?.setGravity(Gravity.CENTER)

                            dialog.getWindow()?.setBackgroundDrawableResource(R.color.transparent)
                            dialog.show()
                        }
                    })
                findViewById<RecyclerView>(R.id.recyclerView).setLayoutManager(LinearLayoutManager(this@CollectionSummaryActivity))
                findViewById<RecyclerView>(R.id.recyclerView).setAdapter(adapterPaymentDetails)
                adapterPaymentDetails!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * Inner class so it can reach the activity's types. Its list is the paymentArrayList instance,
     * shown one row per record with a 1-based serial, date, name and amount.
     */
    inner class AdapterProducts(var list: ArrayList<RsfModel>, var onClickResult: InterfaceClass.OnClickResult) :
        RecyclerView.Adapter<PaymentsViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaymentsViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return PaymentsViewHolder(inflater, parent)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: PaymentsViewHolder, position: Int) {
            // Holders are never recycled, so each keeps the click listener that captured its own
            // position.
            holder.setIsRecyclable(false)

            holder.sno?.tag = position
            holder.name?.tag = position
            holder.name?.tag = position
            holder.amount?.tag = position
            holder.viewData?.tag = position

            holder.sno?.text = (position + 1).toString()
            holder.date?.text = list.get(position).date1
            holder.name?.text = list.get(position).name
            holder.amount?.text = list.get(position).paymentAmount

            // Passes the row's date, its position and type 1 to the callback; setData's callback
            // uses only position.
            holder.viewData?.setOnClickListener { v: View? ->
                onClickResult.onResultReceived(
                    list.get(
                        position
                    ).date1, position, 1
                )
            }
        }
    }

    /**
     * Inflates info_row_collection without attaching it to parent, because RecyclerView attaches
     * rows itself.
     */
    inner class PaymentsViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(
        inflater.inflate(
            R.layout.info_row_collection, parent, false
        )
    ) {
        /**
         * Nullable because findViewById returns null when an id is absent from the row layout.
         * viewData is the row's view_pdf view, used to open the details dialog.
         */
        var sno: TextView?
        var date: TextView?
        var name: TextView?
        var amount: TextView?
        var viewData: TextView?

        init {
            sno = itemView.findViewById(R.id.sno)
            date = itemView.findViewById(R.id.date)
            name = itemView.findViewById(R.id.name)
            amount = itemView.findViewById(R.id.amount)
            viewData = itemView.findViewById(R.id.view_pdf)
        }
    }
}
