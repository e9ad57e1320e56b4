/*
 * Robolectric tests of signing in to Drive, choosing a stored account, downloading a backup into
 * AppPaths.backupDir and handling download failures. signedInChatAccount runs before each test. It
 * creates the cache folders, clears the shared Room database, opens a QrLogin session, sets the
 * chat account's mid and sets ANDROID_ID. register saves the email and code that let
 * BackupActivity's next pass the payment dialog. signIn fills and submits DriveLoginActivity's
 * form. next reads the class of the following started intent from one activity's queue; each call
 * consumes one intent. A finished download ends with progress text 100% and a start of
 * ConvertActivity.
 */
package com.dalnonia.transfer.line.ios.ui.download

import android.app.Activity
import android.provider.Settings
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.line.HomeRun
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.ios.IosRun
import com.dalnonia.transfer.line.ios.adapter.AccountSelectAdapter
import com.dalnonia.transfer.line.ios.ui.convert.ConvertActivity
import com.dalnonia.transfer.line.ios.vm.DownLoadVM
import com.dalnonia.transfer.line.jni.QrLogin
import java.io.File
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import unnamed.AccountItem
import unnamed.AppPaths
import unnamed.BackupCache
import unnamed.FileSizes
import unnamed.LoginManager
import unnamed.RoomRepoProvider

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DriveDownloadTest {
    private val app = RuntimeEnvironment.getApplication()

    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun signedInChatAccount() {
        BackupCache.createDirs()
        // one database serves the whole process, as on a phone: each test starts with no account
        RoomRepoProvider.get()!!.clearAllTables()
        // QrLogin.handle holds the session the contacts step uses;
        // downloadCodesAndRetryFromTheFailedStep sets it to 0L to make that step fail.
        QrLogin.handle = QrLogin.initialize(AppPaths.qrRoot())
        LoginManager.setMid(app, "u00c0ffee")
        // a phone has an ANDROID_ID; Robolectric's settings start without one
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c21d07e4b18")
    }

    private fun register() {
        LoginManager.saveEmail(app, "reg@example.com")
        LoginManager.saveCode(app, "C0DE")
    }

    /**
     * Null when the activity has no further started intent.
     */
    private fun next(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className

    /** The view [id] in any dialog [a] shows. */
    private fun <T : View> inDialog(a: androidx.fragment.app.FragmentActivity, id: Int): T? {
        // Idling first lets a dialog posted by a preceding click be attached before the search.
        HomeRun.idle()
        // Searches every BaseDialog, not just the last one, and returns the first view that
        // matches.
        return a.supportFragmentManager.fragments.filterIsInstance<BaseDialog>().firstNotNullOfOrNull { it.view?.findViewById<T>(id) }
    }

    private fun signIn(email: String, password: String = "secret"): DriveLoginActivity {
        val login = Robolectric.buildActivity(DriveLoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.drive_login_email_et).setText(email)
        login.findViewById<EditText>(R.id.drive_login_pwd_et).setText(password)
        login.findViewById<View>(R.id.drive_login_btn).performClick()
        return login
    }

    private fun progress(a: DownLoadActivity) = a.findViewById<TextView>(R.id.download_progress_tv).text.toString()

    @Test
    fun addAccountSignInAndDownloadToConvert() {
        register()
        val backup = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        backup.findViewById<View>(R.id.backup_guide_next_btn).performClick()
        // With no stored account, next leads straight to DriveLoginActivity.
        HomeRun.await { next(backup) == DriveLoginActivity::class.java.name }

        val login = signIn("me@gmail.com")
        HomeRun.await { login.isFinishing }
        assertEquals(DownLoadActivity::class.java.name, next(login))
        // single() fails unless exactly one account was stored, and its token must match the one
        // LoginManager now holds.
        val stored = RoomRepoProvider.get()!!.dao().listAccounts().single()
        assertEquals("me@gmail.com", stored.email)
        assertEquals(LoginManager.token(app), stored.token)

        val download = Robolectric.buildActivity(DownLoadActivity::class.java).setup().get()
        HomeRun.await { progress(download) == "100%" }
        assertEquals(ConvertActivity::class.java.name, next(download))
        val names = File(AppPaths.backupDir()).list()!!.toSet()
        // The backup file is named email_mid.backup and sits beside contacts.txt and groups.txt;
        // the full list is the failure message.
        assertTrue(names.toString(), names.containsAll(listOf("me@gmail.com_u00c0ffee.backup", "contacts.txt", "groups.txt")))
        HomeRun.screenshot(download, "download")
        val size = FileSizes.format(File(AppPaths.backupDir(), "me@gmail.com_u00c0ffee.backup").length())
        // The log line is written asynchronously and carries the size as FileSizes.format renders
        // the file's length.
        HomeRun.await { File(AppPaths.logDir(), "log.txt").readText().contains("download_size==$size") }

        // A second account: its conversion holds only its own backup, contacts and groups.
        val login2 = signIn("two@gmail.com")
        HomeRun.await { login2.isFinishing }
        val second = Robolectric.buildActivity(DownLoadActivity::class.java).setup().get()
        HomeRun.await { progress(second) == "100%" }
        // Given no file names, setUp only makes the folders and registers the provider, leaving
        // the second download's files as they are.
        IosRun.setUp(tmp.root)
        val convert = IosRun.granted()
        HomeRun.await { convert.findViewById<View>(R.id.convert_next_btn).isVisible }
        // Manifest.db is left out because conversion adds it; what remains shows the first
        // account's backup was not carried over.
        val converted = File(AppPaths.restoreDir(), "backup").list()!!.toSet() - "Manifest.db"
        assertEquals(setOf("two@gmail.com_u00c0ffee.backup", "contacts.txt", "groups.txt"), converted)
    }

    @Test
    fun storedAccountsNewestFirstAndAChosenOneDownloads() {
        register()
        val dao = RoomRepoProvider.get()!!.dao()
        dao.insert(AccountItem("old@gmail.com", null, "tk.old", 100L))
        // The timestamps 100 and 200 decide the order: the list shows 200 first and the
        // add-account row last.
        dao.insert(AccountItem("new@gmail.com", null, "tk.new", 200L))
        val backup = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        backup.findViewById<View>(R.id.backup_guide_next_btn).performClick()
        val rows = (inDialog<RecyclerView>(backup, R.id.account_select_rv)!!.adapter as AccountSelectAdapter).data.map { it.email }
        assertEquals(listOf("new@gmail.com", "old@gmail.com", backup.getString(R.string.add_account_text)), rows)
        // Confirming without a choice takes the first row, the newest account, whose email and
        // token then go to LoginManager.
        inDialog<View>(backup, R.id.account_select_confirm_btn)!!.performClick()
        assertEquals(DownLoadActivity::class.java.name, next(backup))
        assertEquals("new@gmail.com", LoginManager.gmail(app))
        assertEquals("tk.new", LoginManager.token(app))
    }

    @Test
    fun badEmailBlankPasswordAndRefusedSignInShowTheirMessages() {
        // An empty email is reported before the password is looked at.
        val login = signIn("", "")
        assertEquals(app.getString(R.string.register_please_email_text), ShadowToast.getTextOfLatestToast())
        // a blank password asks for one and requests nothing, without and with a registration
        login.findViewById<EditText>(R.id.drive_login_email_et).setText("me@gmail.com")
        for (registered in listOf(false, true)) {
            if (registered) register()
            // Resetting makes the assertion see only the toast from this click.
            ShadowToast.reset()
            login.findViewById<View>(R.id.drive_login_btn).performClick()
            HomeRun.idle()
            assertEquals(app.getString(R.string.drive_login_please_pwd_text), ShadowToast.getTextOfLatestToast())
        }
        // no chat account: the sign-in server gives no token, and nothing is stored
        LoginManager.setMid(app, null)
        login.findViewById<EditText>(R.id.drive_login_pwd_et).setText("secret")
        login.findViewById<View>(R.id.drive_login_btn).performClick()
        HomeRun.await { ShadowToast.getTextOfLatestToast() == app.getString(R.string.drive_login_failed) }
        // A failed sign-in keeps the login screen open.
        assertFalse(login.isFinishing)
        assertTrue(RoomRepoProvider.get()!!.dao().listAccounts().isEmpty())
    }

    @Test
    fun downloadCodesAndRetryFromTheFailedStep() {
        register()
        LoginManager.saveAccountId(app, "me@gmail.com")
        LoginManager.saveAccountToken(app, "tk.1")
        // A stored account but no mid makes DownLoadActivity show the parameter-error dialog as
        // soon as it opens.
        LoginManager.setMid(app, null)
        val download = Robolectric.buildActivity(DownLoadActivity::class.java).setup().get()
        HomeRun.await { inDialog<View>(download, R.id.dialog_params_error_tv) != null }
        val retry = download.findViewById<View>(R.id.download_retry_btn)

        LoginManager.setMid(app, "u00c0ffee")
        // With the temp folder gone, the retry ends in the storage-full toast.
        File(AppPaths.tempDir()).deleteRecursively()
        retry.performClick()
        HomeRun.await { ShadowToast.getTextOfLatestToast() == app.getString(R.string.sdcard_full_text) }

        // contacts fail without a chat session; the retry then resumes at contacts, not the download
        File(AppPaths.tempDir()).mkdirs()
        QrLogin.handle = 0L
        retry.performClick()
        // Progress stops at 60% with the retry toast when the contacts step fails after the
        // download.
        HomeRun.await { progress(download) == "60%" && ShadowToast.getTextOfLatestToast() == app.getString(R.string.down_load_failure_retry) }
        QrLogin.handle = QrLogin.initialize(AppPaths.qrRoot())
        // The temp folder is removed again, yet this retry reaches 100%, consistent with it
        // starting at contacts.
        File(AppPaths.tempDir()).delete()
        retry.performClick()
        HomeRun.await { progress(download) == "100%" }
        assertEquals(ConvertActivity::class.java.name, next(download))

        val vm = ViewModelProvider(download).get(DownLoadVM::class.java)
        // Result codes are posted straight into the view model: 204 opens the empty-backup dialog,
        // 403 shows the invalid-code toast, and 203 starts DriveLoginActivity and finishes the
        // download screen.
        vm.downloadResult.value = 204
        val empty = inDialog<TextView>(download, R.id.dialog_backup_empty_create_tv)!!
        (empty.text as Spanned).getSpans(0, empty.text.length, ClickableSpan::class.java)[0].onClick(empty)
        assertEquals(DriveGuideActivity::class.java.name, next(download))
        vm.downloadResult.value = 403
        assertEquals(app.getString(R.string.register_code_invalid_text), ShadowToast.getTextOfLatestToast())
        vm.downloadResult.value = 203
        assertEquals(DriveLoginActivity::class.java.name, next(download))
        assertTrue(download.isFinishing)
    }
}
