/*
 * Robolectric tests of how ConvertActivity reports a failed conversion and what its retry button
 * does. failed waits until the retry button is visible and the state text reads the failure
 * string. done waits until a start of UsbConnectActivity appears, found through IosRun.started.
 * IosRun.setUp stages the chat app's folder and the downloaded backup, and IosRun.granted grants
 * folder access through AuthPermissionActivity. The tests cover a missing backup, a database that
 * cannot be opened, and a wrong folder chosen in the picker.
 */
package com.dalnonia.transfer.line.ios.ui.convert

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import com.dalnonia.transfer.line.HomeRun
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.ios.IosRun
import com.dalnonia.transfer.line.ios.ui.transfer.UsbConnectActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.AppPaths

@RunWith(RobolectricTestRunner::class)
class ConvertFailuresTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Both conditions must hold together: a visible retry button alone does not count as failed.
     */
    private fun failed(convert: ConvertActivity) = HomeRun.await {
        convert.findViewById<View>(R.id.convert_retry_btn).isVisible &&
            convert.findViewById<TextView>(R.id.convert_state_tv).text == convert.getString(R.string.convert_failure_text)
    }

    private fun retry(convert: ConvertActivity) = convert.findViewById<View>(R.id.convert_retry_btn).performClick()

    /**
     * IosRun.started drains every queued started intent, so a later call won't see an intent this
     * one consumed.
     */
    private fun done(convert: ConvertActivity) = HomeRun.await { IosRun.started(UsbConnectActivity::class.java) != null }

    @Test
    fun missingBackupFailsAndFullRetryConvertsOnceItIsThere() {
        IosRun.setUp(tmp.root)
        // setUp was given no files, so the backup folder is empty and File.delete can remove it.
        File(AppPaths.backupDir()).delete()
        val convert = IosRun.granted()
        failed(convert)
        // Running setUp again recreates the backup folder with chat.db before the full retry.
        IosRun.setUp(tmp.root, "chat.db")
        retry(convert)
        done(convert)
    }

    /** The app-data database can't be opened: only that step is retried. */
    @Test
    fun databaseFailureRetriesTheDatabaseStepOnly() {
        IosRun.setUp(tmp.root, "chat.db")
        // A non-empty folder sits where the Manifest.db file is expected, so the database step
        // fails.
        File(AppPaths.backupDir(), "Manifest.db").mkdirs()
        File(AppPaths.backupDir(), "Manifest.db/x").writeText("x")
        val convert = IosRun.granted()
        failed(convert)
        // A full conversion would bring the blocking folder back; the database step alone does not.
        File(AppPaths.restoreDir(), "backup/Manifest.db").deleteRecursively()
        retry(convert)
        done(convert)
        // After the database step alone, the restored Manifest.db is a file of exactly one line,
        // no longer the blocking folder.
        assertEquals(1, File(AppPaths.restoreDir(), "backup/Manifest.db").readLines().size)
    }

    @Test
    fun otherFolderChosenIsRefused() {
        IosRun.setUp(tmp.root, "chat.db")
        val convert = Robolectric.buildActivity(ConvertActivity::class.java).setup().get()
        val authIntent = shadowOf(convert).nextStartedActivityForResult.intent
        val auth = Robolectric.buildActivity(AuthPermissionActivity::class.java, authIntent).setup().get()
        auth.findViewById<View>(R.id.btn_auth_permission).performClick()
        val picker = shadowOf(auth).nextStartedActivityForResult.intent
        // The picker returns the Download tree instead of the chat app's folder, which
        // AuthPermissionActivity refuses with a toast.
        shadowOf(auth).receiveResult(picker, Activity.RESULT_OK, Intent().setData(com.dalnonia.stubs.DirDocumentsProvider.treeUri("Download")))
        assertEquals(auth.getString(R.string.no_uri_permission), ShadowToast.getTextOfLatestToast())
        // The cancelled permission result is passed to ConvertActivity, which then shows the
        // failure state.
        shadowOf(convert).receiveResult(authIntent, Activity.RESULT_CANCELED, null)
        failed(convert)
    }
}
