package com.beldevan.ngo

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.material.textfield.TextInputEditText
import com.beldevan.ngo.utils.SharedPreferenceUtils
import com.beldevan.pgms.utils.ServiceUtils
import com.beldevan.pgms.utils.WebServiceHandler
import com.beldevan.pgms.utils.WebServiceListner
import kotlinx.android.synthetic.main.activity_main.*
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.regex.Pattern
import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    var imageFlag = 0
    var toolbar: Toolbar? = null
    var type_doc = false
    var pdfPath = ""
    lateinit var serviceUtils: ServiceUtils
    lateinit var dialog: Dialog
    var pdfFilePath = ""
    lateinit var file: File
    var uri = arrayOfNulls<Uri>(2)
    var compressedImage = arrayOfNulls<File>(2)
    var path = ""
    var path_name = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        serviceUtils = ServiceUtils(this@MainActivity)

        history.setOnClickListener {

            val p = Intent(this@MainActivity, CollectionSummaryActivity::class.java)
            startActivity(p)
        }
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        upload.setOnClickListener {
            dialogChooser()
        }
        name.setText(SharedPreferenceUtils(this@MainActivity).userName)
        mobile.setText(SharedPreferenceUtils(this@MainActivity).userContact)
        pan.setText(SharedPreferenceUtils(this@MainActivity).userPanNumber)
        email.setText(SharedPreferenceUtils(this@MainActivity).userEmail)
        proceed.setOnClickListener {
            submitAPI()
        }
        path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path + File.separator + getString(R.string.app_name) + File.separator
        if (!File(path).exists()) {
            File(path).mkdirs()
        }
    }

    private fun dialogChooser() {
        dialog = Dialog(this@MainActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_image_chooser)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)

        val image = dialog.findViewById<ImageView>(R.id.image)
        val pdf = dialog.findViewById<ImageView>(R.id.pdf)
        pdf.setOnClickListener {
            dialog.dismiss()
            uploadPDF()
        }
        image.setOnClickListener {
            imageFlag = 1
            dialog.dismiss()
            ImagePicker.with(this)
                .crop()
                .compress(2048)
                .maxResultSize(
                    1080,
                    1080
                )
                .start(101)

        }
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog.getWindow()!!.setGravity(Gravity.CENTER)

        dialog.window!!.setBackgroundDrawableResource(R.color.transparent)
        dialog.show()
    }

    private fun uploadPDF() {
        val intent = Intent()
        intent.type = "application/pdf"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, "Select Pdf"), 102)

    }

    private fun submitAPI() {
        val regex = "[A-Z]{5}[0-9]{4}[A-Z]{1}"
        val pattern = Pattern.compile(regex)
        val stringToBeMatched: String = pan.getText().toString()
        val matcher = pattern.matcher(stringToBeMatched)
        var panVerify = true
        if (!TextUtils.isEmpty(pan.text.toString())) {
            panVerify = matcher.matches()
        }
        if (TextUtils.isEmpty(name.text.toString())) {
            Toast.makeText(this@MainActivity, "Please enter the name", Toast.LENGTH_SHORT).show()
        } else if (TextUtils.isEmpty(mobile.text.toString())) {
            Toast.makeText(this@MainActivity, "Please enter the mobile", Toast.LENGTH_SHORT).show()
        } else if (TextUtils.isEmpty(amount.text.toString())) {
            Toast.makeText(this@MainActivity, "Please enter the amount", Toast.LENGTH_SHORT).show()
        } else if (TextUtils.isEmpty(et_addhar_no.text.toString())) {
            Toast.makeText(
                this@MainActivity,
                "Please enter the Aadhaar Number",
                Toast.LENGTH_SHORT
            ).show()
        } else if (et_addhar_no.text.toString().length < 12) {
            Toast.makeText(
                this@MainActivity,
                "Enter Valid Aadhaar Number",
                Toast.LENGTH_SHORT
            ).show()
        } else if (TextUtils.isEmpty(et_address.text.toString())) {
            Toast.makeText(
                this@MainActivity,
                "Enter Valid Address",
                Toast.LENGTH_SHORT
            ).show()
        } else if (!panVerify) {
            Toast.makeText(
                this@MainActivity,
                "Please enter the PAN in valid Format",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            AlertDialog.Builder(this)
                .setMessage("Are you sure to Submit?")
                .setPositiveButton(
                    "OK"
                ) { dialogInterface, i ->
                    dialogInterface.dismiss()
                    executeAPI()
                }.setNegativeButton(
                    "Cancel"
                ) { dialogInterface, i -> dialogInterface.dismiss() }.show()
        }
    }

    private fun executeAPI() {
        val hashMap = HashMap<String, String>()
        val hashMapFile = HashMap<String, File>()
        try {
            if (type_doc) {
                hashMapFile["pdf_doc"] =file
                Log.e(
                    "pdf_docpdf_doc",
                    "####" + file.toString() + "type_doctype_doc" + type_doc
                )
            } else {
                hashMapFile["image_doc"] = file
                Log.e(
                    "image_docimage_doc",
                    "####" + file.toString() + "type_doctype_doc" + type_doc
                )
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        hashMap["user_id"] = SharedPreferenceUtils(this@MainActivity).userId!!
        hashMap["name"] = name.text.toString().trim()
        hashMap["pan"] = pan.text.toString().trim()
        hashMap["mobile"] = mobile.text.toString().trim()
        hashMap["email"] = email.text.toString().trim()
        hashMap["amount"] = amount.text.toString().trim()
        hashMap["remark"] = remark.text.toString().trim()
        hashMap["user_address"] = et_address.text.toString().trim()
        hashMap["txn_id"] = txn_id.text.toString().trim()
        hashMap["aadhar_no"] = et_addhar_no.text.toString().trim()
        hashMap["paymode"] = spin_mode.selectedItem.toString()

        val webServiceHandler = WebServiceHandler(this@MainActivity)
        webServiceHandler.setServiceListener(object : WebServiceListner {
            override fun onResponse(response: String) {
                try {
                    val jsonObject = JSONObject(response)
                    if (jsonObject.getString("success") == "1") {
                        amount.setText("")
                        remark.setText("")
                        txn_id.setText("")
                        et_addhar_no.setText("")
                        path_url.setText("")
                        imageView.setImageResource(0)
                        setDataViewShare(jsonObject.getString("url"),mobile.text.toString().trim())
                        Toast.makeText(
                            this@MainActivity,
                            jsonObject.getString("details"),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
        Log.e("hashmap", "###" + hashMap.keys)
        Log.e("hashMapFilehashMapFile", "###" + hashMapFile.keys)
        webServiceHandler.postRequestMultipart(
            hashMap,
            hashMapFile,
            serviceUtils.add_payment
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.bt_logout) {
            AlertDialog.Builder(this)
                .setMessage("Are you sure to logout").setPositiveButton(
                    "Yes"

                ) { dialogInterface, i ->
                    dialogInterface.dismiss()
                    SharedPreferenceUtils(this@MainActivity).setLoginFlag(false)
                    val p = Intent(this@MainActivity, LoginActivity::class.java)
                    p.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(p)
                    finish()
                }.setNegativeButton("Cancel")
                    { dialogInterface, i -> dialogInterface.dismiss() }
                .show()
        }
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.menu_home_icon, menu)
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 101 && resultCode == RESULT_OK) {
            val uri: Uri? = data!!.data
            imageView.setImageURI(uri)
            var getPath  = uri.toString()
            getPath = getPath.replace("file://", "")
            path_name =getPath.replace(Environment.getExternalStorageDirectory().absolutePath+"/Android/data/com.beldevan.ngo/files/DCIM/", "")
            file = File(getPath)
            path_url.text = path_name
            type_doc = false
            Log.e("path_name", "$$$$$" + path_name + "#####file" + file.toString())
        }
        if (requestCode == 102 && resultCode == RESULT_OK) {
            try {
                imageView.setImageResource(R.drawable.ic_pdf)
                val getPath = createPdfPath(data!!.data)
                file = File(getPath)
                val getPath1 = createPdfPath(data.data)
                path_name = getPath1!!.replace(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()+"/","")
                Log.e("path_name", "$$$$$" + path_name + "#####file" + file.toString())
                path_url.text = path_name
                type_doc = true
            } catch (e: Exception) {
            }

        }
    }

    fun createPdfPath(uri: Uri?): String? {
        var absolutePath: String? = ""
        try {
            val pdfContentResolver = contentResolver
            val inputStream = pdfContentResolver.openInputStream(uri!!)
            val pdfInBytes = inputStream!!.use { it.readBytes() }
            val timeStamp: String =
                SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            val filename = "$timeStamp.pdf"
            val mPath =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + filename

            //PDF FILE PATH
            val pdfFile = File(mPath)
            val op: OutputStream = FileOutputStream(pdfFile)
            op.use { it.write(pdfInBytes) }
            absolutePath = pdfFile.path
            Log.e("absolutePath", "#####" + absolutePath)
            return absolutePath
        } catch (ae: Exception) {
            ae.printStackTrace()
        }
        return absolutePath
    }
    private fun setDataViewShare(url:String,number: String) {
        if (url != ""){
        dialog = Dialog(this@MainActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dailog_share_view_details)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)

        val whatsapp_number = dialog.findViewById<TextInputEditText>(R.id.whatsapp_number)
        val img_close = dialog.findViewById<ImageView>(R.id.img_close)
        val view_pdf = dialog.findViewById<TextView>(R.id.view_pdf)
        val share_pdf = dialog.findViewById<TextView>(R.id.share_pdf)
        whatsapp_number.setText(number)
        val time = System.currentTimeMillis()

        img_close.setOnClickListener {
            dialog.dismiss()
            val p = Intent(this@MainActivity, MainActivity::class.java)
            startActivity(p)
            finish()
        }
        view_pdf.setOnClickListener {
            val file_name = "Receipt_" + time + ".pdf"
            val webServiceHandler = WebServiceHandler(this@MainActivity)
            webServiceHandler.setServiceListener(object : WebServiceListner {
                override fun onResponse(response: String) {
                    Log.e("Login Response", response)
                    if (response == "1") {

                        val receiptFile =
                            File(
                               path,
                                file_name
                            )
                        val receiptUri: Uri = FileProvider.getUriForFile(this@MainActivity, "com.beldevan.ngo.fileprovider", receiptFile)
                        val pdfOpenintent = Intent(Intent.ACTION_VIEW)
                        pdfOpenintent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        pdfOpenintent.setDataAndType(receiptUri, "application/pdf")
                        dialog.dismiss()
                        val p = Intent(this@MainActivity, MainActivity::class.java)
                        startActivity(p)
                        finish()
                        try {
                            startActivity(pdfOpenintent)
                        } catch (e: ActivityNotFoundException) {
                            Toast.makeText(
                                this@MainActivity,
                                resources.getString(R.string.install_pdf_viewer),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }

            })
            webServiceHandler.downloadFile(this@MainActivity.path,
                file_name, url)
        }
        share_pdf.setOnClickListener {
            if (whatsapp_number.text.toString() != "") {
                if (whatsapp_number.text.toString().length == 10){
                    val file_name = "Receipt_" + time + ".pdf"
                    val webServiceHandler = WebServiceHandler(this@MainActivity)
                    webServiceHandler.setServiceListener(object : WebServiceListner {
                        override fun onResponse(response: String) {
                            Log.e("Login Response", response)
                            if (response == "1") {

                                val file =
                                    File(path, file_name)
                                val receiptUri = FileProvider.getUriForFile(this@MainActivity, "com.beldevan.ngo.fileprovider", file)

                                val share = Intent()
                                share.action = Intent.ACTION_SEND
                                share.type = "application/pdf"
                                share.putExtra(Intent.EXTRA_STREAM, receiptUri)
                                share.setPackage("com.whatsapp");
                                startActivity(share)
                                dialog.dismiss()
                            }
                        }


                    })
                    webServiceHandler.downloadFile(this@MainActivity.path, file_name, url)

                }else{
                    Toast.makeText(this, "Enter Valid Whatsapp number", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "Enter Whatsapp number", Toast.LENGTH_SHORT).show()
            }

        }

        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog.getWindow()?.setGravity(Gravity.CENTER)

        dialog.window?.setBackgroundDrawableResource(R.color.transparent)

        dialog.show()
    }
    }

}
