/*
 * Tests MainActivity, the donation form a signed-in user sees. It covers attaching a PDF or an
 * image, the order of field checks, the confirm step, the receipt dialog and logout. Each test
 * signs in by writing user 7's profile and the login flag into preferences before building the
 * activity. Stored results are read back by listing today's payments for user 7 from the backend,
 * with the last one taken as the one just sent.
 */
package com.beldevan.ngo

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.beldevan.ngo.utils.SharedPreferenceUtils
import com.github.dhaval2404.imagepicker.ImagePickerActivity
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.SequenceInputStream
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        @ClassRule
        @JvmField
        val backend = BackendRule()
    }

    private lateinit var activity: MainActivity
    private lateinit var prefs: SharedPreferenceUtils

    @Before
    fun signedIn() {
        downloadsInsideExternalStorage()
        prefs = SharedPreferenceUtils(RuntimeEnvironment.getApplication())
        // User 7 matches the user that todaysPayments lists. No PAN is stored, so tests that need
        // one fill it.
        prefs.setUserId("7")
        prefs.setUserName("Asha Verma")
        prefs.setUserContact("9876543210")
        prefs.setLoginFlag(true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun fill(id: Int, value: String) = activity.findViewById<EditText>(id).setText(value)

    private fun fillDonation() {
        fill(R.id.amount, "2500")
        fill(R.id.remark, "School books")
        fill(R.id.txn_id, "TXN42")
        fill(R.id.et_addhar_no, "123412341234")
        fill(R.id.et_address, "12 Park Road")
    }

    /** Proceeds, confirms, and waits for the receipt dialog. */
    private fun submit(): android.app.Dialog {
        // Proceed shows a confirm alert, and its positive button sends the donation. The receipt
        // dialog is recognised by its whatsapp_number field.
        activity.findViewById<View>(R.id.proceed).performClick()
        latestAlert()!!.press(DialogInterface.BUTTON_POSITIVE)
        waitFor { latestDialog()?.findViewById<View>(R.id.whatsapp_number) != null }
        return latestDialog()!!
    }

    /**
     * Payments dated today in dd-MM-yyyy form are read straight from the backend rather than
     * through the app.
     */
    private fun todaysPayments() = SimpleDateFormat("dd-MM-yyyy").format(Date()).let { today ->
        backend.post("donationData.php", mapOf("user_id" to "7", "from_dt" to today, "to_dt" to today))
            .getJSONArray("payments")
    }

    private fun lastPayment(): JSONObject = todaysPayments().let { it.getJSONObject(it.length() - 1) }

    @Test
    fun donationWithAttachedPdfReachesTheBackendAndOpensTheReceipt() {
        activity.findViewById<View>(R.id.upload).performClick()
        latestDialog()!!.findViewById<View>(R.id.pdf).performClick()
        val chooser = shadowOf(activity).nextStartedActivityForResult
        val ask = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Request code 102 is the PDF pick; 101 further down is the image pick.
        assertEquals(102, chooser.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, ask.action)
        assertEquals("application/pdf", ask.type)
        val pdf = "%PDF-1.4 gift deed".toByteArray()
        val picked = Uri.parse("content://com.example.documents/gift.pdf")
        // A provider that streams in parts, so available() is less than the document's size.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(picked) {
            // Splitting at byte 5 makes the first read stop short of the whole document. The later
            // assertArrayEquals checks that the backend still received every byte.
            SequenceInputStream(pdf.inputStream(0, 5), pdf.inputStream(5, pdf.size - 5))
        }
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertTrue(text(R.id.path_url).endsWith(".pdf"))

        fill(R.id.pan, "ABCDE1234F")
        fillDonation()
        val receipt = submit()
        assertEquals("9876543210", receipt.findViewById<TextView>(R.id.whatsapp_number).text.toString())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Donation saved"))
        // After a saved donation, the amount, remark, transaction, Aadhaar and attachment fields
        // are cleared.
        assertEquals("", text(R.id.amount) + text(R.id.remark) + text(R.id.txn_id) + text(R.id.et_addhar_no) + text(R.id.path_url))
        assertEquals(listOf<String>(), logLinesHolding("123412341234", "ABCDE1234F"))

        val payment = lastPayment()
        assertEquals("Asha Verma|ABCDE1234F|9876543210|2500|School books|TXN42|123412341234|12 Park Road|Cash",
            listOf("name", "pan", "contact", "amount", "remark", "txn_id", "aadhar_no", "user_address", "paymode")
                .joinToString("|") { payment.getString(it) })
        // pdf_doc is a URL whose bytes must equal the whole picked document. image_doc stays
        // empty, and url points to the generated receipt PDF.
        assertArrayEquals(pdf, backend.get(payment.getString("pdf_doc")))
        assertEquals("", payment.getString("image_doc"))
        assertEquals("%PDF", String(backend.get(payment.getString("url"))).take(4))
    }

    @Test
    fun formChecksEachFieldInOrderAndCancelSendsNothing() {
        // Every checked field starts empty, so each click of proceed fails at exactly one step.
        // Filling that step's field moves the failure to the next.
        for (id in listOf(R.id.name, R.id.mobile, R.id.amount, R.id.et_addhar_no, R.id.et_address)) fill(id, "")
        // A lowercase PAN fails the last check. The final triple then clears the field, and
        // submission succeeds, so an empty PAN passes where a malformed one does not.
        fill(R.id.pan, "abcde1234f")
        // Each triple holds the toast expected on this click, then the value that clears it. The
        // Aadhaar field appears twice because eight digits pass the empty check but fail the
        // validity check.
        for ((id, value, message) in listOf(
            Triple(R.id.name, "Asha Verma", "Please enter the name"),
            Triple(R.id.mobile, "9876543210", "Please enter the mobile"),
            Triple(R.id.amount, "100", "Please enter the amount"),
            Triple(R.id.et_addhar_no, "12341234", "Please enter the Aadhaar Number"),
            Triple(R.id.et_addhar_no, "123412341234", "Enter Valid Aadhaar Number"),
            Triple(R.id.et_address, "12 Park Road", "Enter Valid Address"),
            Triple(R.id.pan, "", "Please enter the PAN in valid Format")
        )) {
            activity.findViewById<View>(R.id.proceed).performClick()
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            fill(id, value)
        }
        assertNull(latestAlert())
        val sent = todaysPayments().length()
        activity.findViewById<View>(R.id.proceed).performClick()
        assertEquals("Are you sure to Submit?", latestAlert()!!.message())
        // Cancel closes the alert, and the payment count stays the same.
        latestAlert()!!.press(DialogInterface.BUTTON_NEGATIVE)
        assertNull(latestDialog()!!.takeIf { it.isShowing })
        assertEquals(sent, todaysPayments().length())

        // Without an attachment, image_doc and pdf_doc are both stored empty.
        submit()
        assertEquals("|", lastPayment().let { it.getString("image_doc") + "|" + it.getString("pdf_doc") })
    }

    @Test
    @Config(shadows = [ShadowFileImageDecoder::class])
    fun attachedImageShowsAndIsSentAsImageDoc() {
        activity.findViewById<View>(R.id.upload).performClick()
        latestDialog()!!.findViewById<View>(R.id.image).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(101, pick.requestCode)
        // The picker library's activity runs for real with the intent MainActivity sent. Its own
        // result is handed back as if the user chose the PNG.
        val picker = Robolectric.buildActivity(ImagePickerActivity::class.java, pick.intent).setup().get()
        val ask = shadowOf(picker).nextStartedActivityForResult
        val photo = File.createTempFile("photo", ".png")
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(picker).receiveResult(ask.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertTrue(text(R.id.path_url).endsWith(".jpg"))
        assertNotNull(activity.findViewById<ImageView>(R.id.imageView).drawable)

        fillDonation()
        submit()
        val jpeg = backend.get(lastPayment().getString("image_doc"))
        // The PNG given to the picker reaches the backend as JPEG, recognised by the first two
        // bytes of its start marker.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
        // The preview is cleared once the donation is saved.
        assertNull(activity.findViewById<ImageView>(R.id.imageView).drawable)
    }

    @Test
    fun receiptDialogChecksTheNumberThenSharesAndViewsTheReceipt() {
        fillDonation()
        val receipt = submit()

        val number = receipt.findViewById<EditText>(R.id.whatsapp_number)
        val share = receipt.findViewById<View>(R.id.share_pdf)
        // An empty number and then an 11-digit one are refused with toasts before a 10-digit
        // number is accepted.
        number.setText("")
        share.performClick()
        assertEquals("Enter Whatsapp number", ShadowToast.getTextOfLatestToast())
        number.setText("98765432101")
        share.performClick()
        assertEquals("Enter Valid Whatsapp number", ShadowToast.getTextOfLatestToast())
        number.setText("9876543210")
        share.performClick()
        waitFor { !receipt.isShowing }
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        // The share intent names that package directly and passes the receipt as a FileProvider
        // content Uri.
        assertEquals("com.whatsapp", sent.`package`)
        assertEquals("com.beldevan.ngo.fileprovider", sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)

        receipt.findViewById<View>(R.id.view_pdf).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        // Viewing starts two activities, a fresh MainActivity and the PDF viewer, in no fixed
        // order, so they are told apart by whether a component is set.
        val started = listOf(shadowOf(activity).nextStartedActivity, shadowOf(activity).nextStartedActivity)
        assertEquals(MainActivity::class.java.name, started.mapNotNull { it.component }.single().className)
        val view = started.single { it.component == null }
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        // The viewed file is found in activity.path by the last path segment of its Uri.
        val saved = File(activity.path, view.data!!.lastPathSegment!!)
        assertEquals("%PDF", saved.readText().take(4))

        // Closing the receipt dialog starts MainActivity again.
        receipt.findViewById<View>(R.id.img_close).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun logoutAsksFirstThenOpensTheSignInScreen() {
        shadowOf(activity).clickMenuItem(R.id.bt_logout)
        assertEquals("Are you sure to logout", latestAlert()!!.message())
        // Declining keeps the login flag and the screen.
        latestAlert()!!.press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(prefs.loginFlag)
        assertFalse(activity.isFinishing)

        shadowOf(activity).clickMenuItem(R.id.bt_logout)
        latestAlert()!!.press(DialogInterface.BUTTON_POSITIVE)
        // Confirming clears the flag, finishes the activity and opens LoginActivity, which will
        // then show its form.
        assertFalse(prefs.loginFlag)
        assertTrue(activity.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
