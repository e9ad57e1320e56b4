package com.dalnonia.transfer.line.mine

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import com.dalnonia.stubs.SupportDeskServer
import com.dalnonia.transfer.line.HomeRun
import com.dalnonia.transfer.line.R
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FeedbackTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var server: SupportDeskServer
    private val feedback by lazy { Robolectric.buildActivity(FeedbackActivity::class.java).setup().get() }

    @Before
    fun startServer() {
        server = SupportDeskServer(0, tmp.root.toPath())
        System.setProperty("support.baseUrl", server.baseUrl())
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("support.baseUrl")
    }

    private fun submit(email: String, content: String) {
        feedback.findViewById<EditText>(R.id.feedback_email_et).setText(email)
        feedback.findViewById<EditText>(R.id.feedback_content_et).setText(content)
        feedback.findViewById<View>(R.id.feedback_submit_btn).performClick()
        HomeRun.idle()
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun checksRunInOrderEachWithItsOwnMessage() {
        val cm = feedback.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        submit("bad", "")
        assertEquals(feedback.getString(R.string.qr_net_error_text), toast())
        shadowOf(cm).setActiveNetworkInfo(network)
        submit("bad", "")
        assertEquals(feedback.getString(R.string.recover_way1_input_email), toast())
        submit("user@mail.example", "   ")
        assertEquals(feedback.getString(R.string.feedback_content_empty), toast())
        submit("user@mail.example", "too short")
        assertEquals(View.VISIBLE, feedback.findViewById<View>(R.id.feedback_count_tv).visibility)
        HomeRun.screenshot(feedback, "feedback")
        assertTrue(server.tickets().isEmpty())
    }

    @Test
    fun ticketAndPackedLogArePostedThenThanksAndClose() {
        submit("user@mail.example", "The transfer stops at half way.")
        assertTrue(feedback.isLoadingShowing())
        HomeRun.await { toast() != null }
        assertEquals(feedback.getString(R.string.thanks_feed_back), toast())
        assertTrue(feedback.isFinishing)
        val ticket = server.tickets().single()
        assertEquals("user@mail.example", ticket["useremail"])
        assertEquals("The transfer stops at half way.", ticket["content"])
        assertEquals("4655", ticket["product_id"])
        assertTrue(ticket["subject"]!!.endsWith("-LINE-1"))
        val upload = server.uploads().single()
        assertEquals("user@mail.example", upload["useremail"])
        assertTrue(File(upload["file"]!!).readText().contains("-crash-"))
    }

    @Test
    fun refusedTicketShowsTheFailureAndStays() {
        System.setProperty("support.baseUrl", server.baseUrl() + "/v0")
        submit("user@mail.example", "The transfer stops at half way.")
        HomeRun.await { toast() != null }
        assertEquals(feedback.getString(R.string.failed_text), toast())
        assertFalse(feedback.isFinishing)
        assertFalse(feedback.isLoadingShowing())
        assertTrue(server.tickets().isEmpty())
    }
}
