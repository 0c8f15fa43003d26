/*
 * Checks CollectionSummaryActivity against the backend started by BackendRule. It covers the
 * signed-in user's donation list, its date range and pickers, the details dialog with its receipt
 * PDF, and the Excel export. Three payments are posted once for the whole class: two for user 7
 * and one for user 8. Every test therefore opens the screen as user 7 and waits until exactly two
 * rows are listed. Background replies are awaited with waitFor or by idling the main looper.
 */
package com.beldevan.ngo

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beldevan.ngo.utils.SharedPreferenceUtils
import com.sun.net.httpserver.HttpServer
import jxl.Workbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CollectionSummaryActivityTest {
    companion object {
        @ClassRule
        @JvmField
        val backend = BackendRule()

        /**
         * This is lazy so the payments are posted only once per class, on first use in open(),
         * after the class rule has started the backend. The user 8 payment shows that the list
         * filters by user.
         */
        private val seeded by lazy {
            for ((user, name, amount) in listOf(
                Triple("7", "Meena Rao", "1500"), Triple("8", "Other Donor", "900"), Triple("7", "Karan Shah", "700")
            )) {
                backend.post("add_payment.php", mapOf("user_id" to user, "name" to name, "amount" to amount,
                    "mobile" to "9000000001", "pan" to "ABCDE1234F", "paymode" to "UPI", "aadhar_no" to "123412341234"), true)
            }
        }
    }

    private val day = SimpleDateFormat("dd-MM-yyyy")
    private val today = day.format(Date())
    private lateinit var activity: CollectionSummaryActivity

    @Before
    fun open() {
        seeded
        downloadsInsideExternalStorage()
        // The user id is stored before the activity is built, because the two-row wait right after
        // building depends on it.
        SharedPreferenceUtils(RuntimeEnvironment.getApplication()).setUserId("7")
        activity = Robolectric.buildActivity(CollectionSummaryActivity::class.java).setup().get()
        waitFor { list().adapter?.itemCount == 2 }
    }

    private fun list(): RecyclerView = activity.findViewById<RecyclerView>(R.id.recyclerView)!!

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * RecyclerView creates no child rows until it is measured and laid out. A fixed 1080 by 1920
     * size gives room for every row, so getChildAt(position) matches the adapter position.
     */
    private fun laidOut() = list().apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    private fun row(position: Int): View = laidOut().getChildAt(position)

    private fun setDates(from: String, to: String) {
        activity.findViewById<TextView>(R.id.fromDateSet).text = from
        activity.findViewById<TextView>(R.id.toDateSet).text = to
        activity.findViewById<View>(R.id.submit).performClick()
    }

    @Test
    fun listShowsTheUsersDonationsOfTheLastTwoWeeksOnly() {
        // The default range runs from 14 days ago to today, and both seeded user 7 rows are dated
        // today.
        val twoWeeksAgo = Calendar.getInstance().apply { add(Calendar.DATE, -14) }.time
        assertEquals(day.format(twoWeeksAgo), text(activity.window.decorView, R.id.fromDateSet))
        assertEquals(today, text(activity.window.decorView, R.id.toDateSet))
        assertEquals("1|$today|Meena Rao|1500", listOf(R.id.sno, R.id.date, R.id.name, R.id.amount).joinToString("|") { text(row(0), it) })
        assertEquals("Karan Shah", text(row(1), R.id.name))
        val excel = activity.findViewById<View>(R.id.excel)
        assertTrue(excel.isEnabled)

        // A range with no payments empties the list and disables the Excel button, which is drawn
        // at half alpha.
        setDates("01-01-2020", "31-01-2020")
        waitFor { !excel.isEnabled }
        assertEquals(0, list().adapter!!.itemCount)
        assertEquals(0, laidOut().childCount)
        assertEquals(0.5f, excel.alpha)

        // A from date in yyyy-MM-dd form ends in an alert with the format message.
        setDates("2020-01-01", today)
        waitFor { latestAlert() != null }
        assertEquals("Dates must be given as dd-MM-yyyy", latestAlert()!!.message())

        // A page that is not JSON, as a proxy's error page, after the list was filled again.
        setDates(today, today)
        waitFor { list().adapter!!.itemCount == 2 }
        // Port 0 picks a free port for a local server that answers every path with HTML. Pointing
        // donationData at it checks that an unparsable reply still closes the progress dialog and
        // leaves no rows.
        val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        page.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write("<html>Error</html>".toByteArray()) } }
        page.start()
        activity.serviceUtils.donationData = "http://127.0.0.1:${page.address.port}/donationData.php"
        activity.findViewById<View>(R.id.submit).performClick()
        waitFor { !latestDialog()!!.isShowing }
        page.stop(0)
        assertEquals(0, laidOut().childCount)

        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun datePickersAreBoundedByEachOtherAndToday() {
        activity.findViewById<View>(R.id.fromDateSet).performClick()
        val from = latestDialog() as DatePickerDialog
        // The from picker cannot go past today. Month 0 is January, so choosing 2026, 0, 5 makes
        // the field read 05-01-2026.
        assertEquals(day.parse(today)!!.time, from.datePicker.maxDate)
        from.updateDate(2026, 0, 5)
        from.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("05-01-2026", text(activity.window.decorView, R.id.fromDateSet))

        activity.findViewById<View>(R.id.toDateSet).performClick()
        val to = latestDialog() as DatePickerDialog
        // The to picker then starts at the chosen from date and still reaches at least today.
        assertEquals(day.parse("05-01-2026")!!.time, to.datePicker.minDate)
        assertTrue(to.datePicker.maxDate >= day.parse(today)!!.time)
    }

    @Test
    fun detailsDialogShowsTheDonationAndOpensOrSharesItsReceipt() {
        row(1).findViewById<View>(R.id.view_pdf).performClick()
        val details = latestDialog()!!
        // Row 1 is the second user 7 payment. 1003 here, and 1001 in the export test, are the
        // receipt numbers the backend gave this user's seeded payments.
        assertEquals("Karan Shah|ABCDE1234F|9000000001|700|1003|123412341234|UPI",
            listOf(R.id.name, R.id.pan, R.id.contact, R.id.amount, R.id.receipt, R.id.tv_addhar_no, R.id.paymode)
                .joinToString("|") { text(details.window!!.decorView, it) })
        assertTrue(text(details.window!!.decorView, R.id.paydate).startsWith(today))
        // Neither the Aadhaar nor the PAN value may appear in any log message written so far.
        assertEquals(listOf<String>(), logLinesHolding("123412341234", "ABCDE1234F"))

        details.findViewById<View>(R.id.view_pdf).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        // Viewing writes Receipt_1.pdf into the activity's path folder; only its %PDF header is
        // checked.
        assertEquals("%PDF", File(activity.path, "Receipt_1.pdf").readText().take(4))

        details.findViewById<View>(R.id.share_pdf).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
    }

    @Test
    fun excelExportWritesTheListAndOpensIt() {
        val from = text(activity.window.decorView, R.id.fromDateSet)
        activity.findViewById<View>(R.id.excel).performClick()
        // The looper is advanced by 500 ms of scheduled time, so the export and the intent that
        // opens the file have both run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val file = File(activity.path, "ExcelSummaries_${from}_$today.xls")
        val sheet = Workbook.getWorkbook(file).getSheet(0)
        // getCell takes column then row, both counted from 0. The title sits at column 2 row 1,
        // the range at row 3, the headers on row 6, and data starts on row 7 across columns 1 to
        // 14.
        assertEquals("Summary Report", sheet.getCell(2, 1).contents)
        assertEquals("$from --> $today", sheet.getCell(1, 3).contents)
        assertEquals("S. No.", sheet.getCell(1, 6).contents)
        assertEquals("PDF URL", sheet.getCell(14, 6).contents)
        val first = (1..14).joinToString("|") { sheet.getCell(it, 7).contents }
        // Adjacent pipes mark empty columns; only the known cells and their positions are pinned.
        assertTrue(first, first.startsWith("1.|Meena Rao|ABCDE1234F|9000000001||1500|1001|||$today|"))
        assertTrue(first.endsWith("|UPI||"))
        assertEquals("2.", sheet.getCell(1, 8).contents)
        // Row 9 is empty, so only the two user 7 payments were written.
        assertEquals("", sheet.getCell(1, 9).contents)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("com.beldevan.ngo.fileprovider", opened.data!!.authority)

        // checkActivities(true) makes starting an activity with no handler throw. The screen is
        // expected to turn that into the suitable_excel alert and close its progress dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        activity.findViewById<View>(R.id.excel).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(activity.getString(R.string.suitable_excel), latestAlert()!!.message())
        assertFalse(activity.progressDialog!!.isShowing)
    }
}
