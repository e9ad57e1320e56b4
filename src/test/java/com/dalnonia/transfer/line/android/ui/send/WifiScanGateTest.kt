package com.dalnonia.transfer.line.android.ui.send

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.line.R
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import unnamed.LoginManager
import unnamed.SubscriptionChecker

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WifiScanGateTest {
    private val activity = Robolectric.buildActivity(WifiScanActivity::class.java).setup().get()

    init {
        // a phone has an ANDROID_ID; Robolectric's settings start without one
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c21d07e4b18")
    }

    @After
    fun tearDown() {
        SubscriptionChecker.billingAnswer = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun connect() {
        activity.findViewById<View>(R.id.btn_connect_next).performClick()
        idle()
    }

    /** The view of the dialog shown last, or null when none is showing. */
    private fun dialogView(): View? =
        activity.supportFragmentManager.fragments.filterIsInstance<BaseDialog>().lastOrNull()?.view

    private fun startedActivity() = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun withoutPlayBillingConnectShowsTheDisconnectDialog() {
        connect()
        assertNotNull(dialogView()!!.findViewById(R.id.disconnect_google_ok))
        assertNull(startedActivity())
    }

    @Test
    fun activeSubscriptionOrStoredRegistrationStartsTheTransfer() {
        SubscriptionChecker.billingAnswer = 1
        connect()
        assertEquals(TransferActivity::class.java.name, startedActivity())

        SubscriptionChecker.billingAnswer = 3
        LoginManager.saveEmail(activity, "a@b.co")
        LoginManager.saveCode(activity, "C0DE")
        connect()
        assertEquals(TransferActivity::class.java.name, startedActivity())
    }

    @Test
    fun noSubscriptionShowsPriceThenActivationRefusesBadInputAndRefusedCode() {
        SubscriptionChecker.billingAnswer = 3
        connect()
        val pay = dialogView()!!
        assertEquals("$14.99 / year", pay.findViewById<TextView>(R.id.pay_dialog_price_tv).text.toString())
        screenshot(pay, "gate_subscribe")

        pay.findViewById<View>(R.id.pay_have_code).performClick()
        idle()
        val reg = dialogView()!!
        val email = reg.findViewById<EditText>(R.id.active_email_et)
        val code = reg.findViewById<EditText>(R.id.active_code_et)
        val activate = reg.findViewById<View>(R.id.active_now_btn)
        email.setText("not-an-email")
        code.setText("C0DE")
        activate.performClick()
        assertEquals(activity.getString(R.string.register_please_email_text), ShadowToast.getTextOfLatestToast())

        email.setText("user@example.com")
        code.setText("   ")
        activate.performClick()
        assertEquals(activity.getString(R.string.register_please_code_text), ShadowToast.getTextOfLatestToast())

        code.setText("C0DE")
        screenshot(reg, "gate_register")
        activate.performClick()
        val invalid = activity.getString(R.string.register_code_invalid_text)
        for (i in 0 until 250) {
            if (ShadowToast.getTextOfLatestToast() == invalid) break
            Thread.sleep(20)
            idle()
        }
        assertEquals(invalid, ShadowToast.getTextOfLatestToast())
        assertEquals(reg, dialogView())
        assertTrue(LoginManager.email(activity).isNullOrEmpty())
        assertNull(startedActivity())
    }

    private fun screenshot(view: View, name: String) {
        val root = view.rootView
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
