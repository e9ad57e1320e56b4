/*
 * Robolectric tests of the path from the home screen to QrLoginActivity and of what that screen
 * shows. The path runs through ChooseActivity and PcGuideActivity. loginScreen builds
 * QrLoginActivity and waits until it has finished itself after starting BackupActivity; its views
 * stay readable afterwards. shown returns the first child of the qr_login_contain container, which
 * is a PinLoadView on a first sign-in and a QrFinishView when login.txt already holds a session.
 * The last test checks how QrLogin maps server status numbers to LoginState and how QrLoadView
 * shows each state.
 */
package com.dalnonia.transfer.line.ios.ui.download

import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.dalnonia.transfer.line.HomeRun
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.ios.ui.ChooseActivity
import com.dalnonia.transfer.line.ios.ui.PcGuideActivity
import com.dalnonia.transfer.line.ios.widget.PinLoadView
import com.dalnonia.transfer.line.ios.widget.QrFinishView
import com.dalnonia.transfer.line.ios.widget.QrLoadView
import com.dalnonia.transfer.line.jni.QrLogin
import com.dalnonia.transfer.line.main.MainActivity
import com.dalnonia.transfer.line.main.WebPolicyActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import unnamed.AppPaths
import unnamed.LoginManager
import unnamed.LoginState

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrLoginFlowTest {

    private fun loginScreen(): QrLoginActivity {
        val activity = Robolectric.buildActivity(QrLoginActivity::class.java).setup().get()
        // The activity finishes itself once login is done, so finishing is the signal to go on.
        HomeRun.await { activity.isFinishing }
        assertEquals(BackupActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        return activity
    }

    private fun clickLink(tv: TextView) =
        (tv.text as Spanned).getSpans(0, tv.text.length, ClickableSpan::class.java)[0].onClick(tv)

    private fun shown(activity: QrLoginActivity) = activity.findViewById<FrameLayout>(R.id.qr_login_contain).getChildAt(0)

    @Test
    fun homeChooseQrPinThenBackup() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        HomeRun.idle()
        main.findViewById<View>(R.id.btn_transfer_to_ios).performClick()
        assertEquals(ChooseActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        val choose = Robolectric.buildActivity(ChooseActivity::class.java).setup().get()
        choose.findViewById<View>(R.id.choose_pc_btn).performClick()
        assertEquals(PcGuideActivity::class.java.name, shadowOf(choose).nextStartedActivity.component!!.className)
        val pc = Robolectric.buildActivity(PcGuideActivity::class.java).setup().get()
        clickLink(pc.findViewById(R.id.pc_guide_content_tv1))
        val web = shadowOf(pc).nextStartedActivity
        assertEquals(WebPolicyActivity::class.java.name, web.component!!.className)
        // The link opens WebPolicyActivity with a url extra, and that url appears in the guide
        // text itself.
        assertTrue(pc.findViewById<TextView>(R.id.pc_guide_content_tv1).text.contains(web.getStringExtra("url")!!))
        choose.findViewById<View>(R.id.choose_otg_btn).performClick()
        assertEquals(QrLoginActivity::class.java.name, shadowOf(choose).nextStartedActivity.component!!.className)

        // first sign-in: no session yet, so the server asks for a PIN
        val activity = loginScreen()
        val pin = shown(activity) as PinLoadView
        val pinText = pin.findViewById<TextView>(R.id.pin_code_tv).text.toString()
        // The PIN must be exactly six digits; its text is the failure message.
        assertTrue(pinText, pinText.matches(Regex("\\d{6}")))
        pin.findViewById<View>(R.id.pin_copy_btn).performClick()
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(pinText, clip.getItemAt(0).text.toString())
        // Advancing the main looper by 3 seconds lets a delayed notification post; exactly one
        // must be active, titled with the PIN.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        val note = activity.getSystemService(NotificationManager::class.java).activeNotifications.single().notification
        assertEquals(pinText, note.extras.getString(Notification.EXTRA_TITLE))
        val mid = LoginManager.mid(activity)!!
        // The session's mid is written to login.txt in the login folder.
        assertTrue(File(AppPaths.loginDir(), "login.txt").readText().contains(mid))
    }

    @Test
    fun storedSessionKeepsTheQrAndSkipsThePin() {
        File(AppPaths.loginDir()).mkdirs()
        // A login.txt that already holds a mid line makes the screen show the finished QR instead
        // of asking for a PIN.
        File(AppPaths.loginDir(), "login.txt").writeText("mid=before\n")
        val activity = loginScreen()
        val qr = shown(activity) as QrFinishView
        val image = (qr.findViewById<ImageView>(R.id.qr_code_iv).drawable as BitmapDrawable).bitmap
        // A decoded QR image of non-zero width shows that the code was rendered.
        assertTrue(image.width > 0)
        assertTrue(LoginManager.mid(activity)!!.startsWith("u"))
        qr.findViewById<View>(R.id.qr_save_btn).performClick()
        // Saving the QR changes the next-step text to the save-success string.
        assertEquals(activity.getString(R.string.save_success_text), qr.findViewById<TextView>(R.id.qr_next_tv).text.toString())

        // the scan guide, from the step text, opens the installed chat app
        clickLink(activity.findViewById(R.id.qr_login_step_tv1))
        assertEquals(ScanGuideActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val chat = ComponentName("jp.naver.line.android", "jp.naver.line.android.Main")
        shadowOf(activity.packageManager).addActivityIfNotPresent(chat)
        // Registering a launcher activity for the chat app's package lets the guide's link find an
        // installed app to open.
        shadowOf(activity.packageManager).addIntentFilterForActivity(chat, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val guide = Robolectric.buildActivity(ScanGuideActivity::class.java).setup().get()
        clickLink(guide.findViewById(R.id.scan_guide_tv1))
        assertEquals("jp.naver.line.android", shadowOf(guide).nextStartedActivity.`package`)
        HomeRun.screenshot(activity, "qr_login")
    }

    @Test
    fun serverStatusMapsToTheStatesShown() {
        // Status 9 maps to INVALID and 7 to FAILURE.
        assertEquals(LoginState.INVALID, QrLogin.convertErrorStatus(9))
        assertEquals(LoginState.FAILURE, QrLogin.convertErrorStatus(7))
        val ctx = RuntimeEnvironment.getApplication()
        // The view is built on the application context, with no activity.
        val view = QrLoadView(ctx, null)
        val text = view.findViewById<TextView>(R.id.qr_load_tv)
        val button = view.findViewById<TextView>(R.id.qr_load_btn)
        view.setStatus(LoginState.LOADING)
        // LOADING makes the button INVISIBLE, so it keeps its space in the layout.
        assertEquals(View.INVISIBLE, button.visibility)
        view.setStatus(LoginState.INVALID)
        assertEquals(ctx.getString(R.string.qr_invalid_text), text.text.toString())
        assertEquals(ctx.getString(R.string.refresh_text), button.text.toString())
        view.setStatus(LoginState.FAILURE)
        assertEquals(ctx.getString(R.string.qr_failure_text), text.text.toString())
        view.setStatus(LoginState.NETERROR)
        assertEquals(ctx.getString(R.string.qr_net_error_text), text.text.toString())
        // NETERROR offers retry, while INVALID offers refresh.
        assertEquals(ctx.getString(R.string.retry_text), button.text.toString())
    }
}
