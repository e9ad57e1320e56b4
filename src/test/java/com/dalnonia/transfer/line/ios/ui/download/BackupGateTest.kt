/*
 * Robolectric tests that BackupActivity's next button and the opening of DownLoadActivity are
 * gated by billing and subscription. With PlayBillingStore.unavailable, both show the disconnect
 * dialog. With billing on and no subscription, next shows the payment dialog, and a code entered
 * in the activation dialog is refused by the licence server. tearDown resets the billing state
 * shared between tests.
 */
package com.dalnonia.transfer.line.ios.ui.download

import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.stubs.PlayBillingStore
import com.dalnonia.transfer.line.HomeRun
import com.dalnonia.transfer.line.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import unnamed.LoginManager

@RunWith(RobolectricTestRunner::class)
class BackupGateTest {
    /**
     * A new instance per test gives each test its own BackupActivity.
     */
    private val activity = Robolectric.buildActivity(BackupActivity::class.java).setup().get()

    init {
        // a phone has an ANDROID_ID; Robolectric's settings start without one
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c21d07e4b18")
    }

    @After
    fun tearDown() {
        PlayBillingStore.reset()
    }

    private fun next(): View? {
        activity.findViewById<View>(R.id.backup_guide_next_btn).performClick()
        HomeRun.idle()
        // Returns the view of the last BaseDialog after the click has run, or null when none is
        // showing.
        return activity.supportFragmentManager.fragments.filterIsInstance<BaseDialog>().lastOrNull()?.view
    }

    @Test
    fun withoutPlayBillingNextShowsTheDisconnectDialog() {
        PlayBillingStore.unavailable()
        assertNotNull(next()!!.findViewById(R.id.disconnect_google_ok))
    }

    @Test
    fun withoutPlayBillingDownloadShowsTheDisconnectDialog() {
        PlayBillingStore.unavailable()
        val download = Robolectric.buildActivity(DownLoadActivity::class.java).setup().get()
        // DownLoadActivity checks billing on its own when opened, so idling is enough to show the
        // dialog without any click.
        HomeRun.idle()
        // last() throws when no dialog is showing, which fails the test.
        val shown = download.supportFragmentManager.fragments.filterIsInstance<BaseDialog>().last().view!!
        assertNotNull(shown.findViewById(R.id.disconnect_google_ok))
    }

    @Test
    fun noSubscriptionShowsPriceAndTheLicenceServerRefusesTheCode() {
        val pay = next()!!
        assertEquals("$14.99 / year", pay.findViewById<TextView>(R.id.pay_dialog_price_tv).text.toString())
        pay.findViewById<View>(R.id.pay_have_code).performClick()
        HomeRun.idle()
        val reg = activity.supportFragmentManager.fragments.filterIsInstance<BaseDialog>().last().view!!
        reg.findViewById<EditText>(R.id.active_email_et).setText("user@example.com")
        reg.findViewById<EditText>(R.id.active_code_et).setText("C0DE")
        reg.findViewById<View>(R.id.active_now_btn).performClick()
        val invalid = activity.getString(R.string.register_code_invalid_text)
        // The refusal is asynchronous, so the toast is awaited; afterwards no email has been
        // saved.
        HomeRun.await { ShadowToast.getTextOfLatestToast() == invalid }
        assertTrue(LoginManager.email(activity).isNullOrEmpty())
    }
}
