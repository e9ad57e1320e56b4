/*
 * Robolectric tests of the subscription gate in front of WifiScanActivity's connect button. Each
 * test builds a fresh activity, sets ANDROID_ID, clicks connect, and looks at the last BaseDialog
 * and at whether any activity was started. PlayBillingStore.unavailable switches billing off, and
 * tearDown resets it so later tests start with billing on. With billing on and no subscription,
 * the payment dialog leads to the activation dialog, which checks email and code locally before
 * asking the licence server.
 */
package com.dalnonia.transfer.line.android.ui.send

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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import unnamed.LoginManager

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WifiScanGateTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own activity, already through
     * setup's create, start and resume.
     */
    private val activity = Robolectric.buildActivity(WifiScanActivity::class.java).setup().get()

    init {
        // a phone has an ANDROID_ID; Robolectric's settings start without one
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c21d07e4b18")
    }

    @After
    fun tearDown() {
        // Without this reset, a billing-off state set by one test would carry into the next.
        PlayBillingStore.reset()
    }

    private fun connect() {
        activity.findViewById<View>(R.id.btn_connect_next).performClick()
        // Idling the main looper lets the work posted by the click run, so the dialog is attached
        // before it is looked up.
        HomeRun.idle()
    }

    /** The view of the dialog shown last, or null when none is showing. */
    private fun dialogView(): View? =
        activity.supportFragmentManager.fragments.filterIsInstance<BaseDialog>().lastOrNull()?.view

    private fun startedActivity() = HomeRun.started(activity)

    @Test
    fun withoutPlayBillingConnectShowsTheDisconnectDialog() {
        PlayBillingStore.unavailable()
        connect()
        // With billing off, the disconnect dialog is shown and no activity is started.
        assertNotNull(dialogView()!!.findViewById(R.id.disconnect_google_ok))
        assertNull(startedActivity())
    }

    @Test
    fun noSubscriptionShowsPriceThenActivationRefusesBadInputAndRefusedCode() {
        connect()
        val pay = dialogView()!!
        assertEquals("$14.99 / year", pay.findViewById<TextView>(R.id.pay_dialog_price_tv).text.toString())
        HomeRun.screenshot(pay.rootView, "gate_subscribe")

        pay.findViewById<View>(R.id.pay_have_code).performClick()
        HomeRun.idle()
        val reg = dialogView()!!
        val email = reg.findViewById<EditText>(R.id.active_email_et)
        val code = reg.findViewById<EditText>(R.id.active_code_et)
        val activate = reg.findViewById<View>(R.id.active_now_btn)
        email.setText("not-an-email")
        code.setText("C0DE")
        activate.performClick()
        // A malformed email is refused with a toast before the code is checked.
        assertEquals(activity.getString(R.string.register_please_email_text), ShadowToast.getTextOfLatestToast())

        email.setText("user@example.com")
        code.setText("   ")
        activate.performClick()
        // A code made only of spaces counts as missing.
        assertEquals(activity.getString(R.string.register_please_code_text), ShadowToast.getTextOfLatestToast())

        code.setText("C0DE")
        HomeRun.screenshot(reg.rootView, "gate_register")
        activate.performClick()
        val invalid = activity.getString(R.string.register_code_invalid_text)
        // The server's refusal arrives asynchronously, so the toast is awaited rather than read at
        // once.
        HomeRun.await { ShadowToast.getTextOfLatestToast() == invalid }
        // After a refusal the same registration dialog stays on top, no email is saved and nothing
        // is started.
        assertEquals(reg, dialogView())
        assertTrue(LoginManager.email(activity).isNullOrEmpty())
        assertNull(startedActivity())
    }
}
