/*
 * Tests behaviour that the app's activities share, with AboutActivity as the host: the loading
 * dialog, where content views go, back handling with child fragments, and the packed log file.
 */
package com.dalnonia.transfer.line

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dalnonia.transfer.line.mine.AboutActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import unnamed.AppLogger
import unnamed.AppPaths

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppBaseTest {
    @Test
    fun oneLoadingDialogAtATimeWithTheDefaultText() {
        val page = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // The null text falls back to R.string.loading.
        page.showLoading(null, true)
        val dialog = ShadowDialog.getLatestDialog()
        // Lets the dialog lay out before it is drawn to a file.
        HomeRun.idle()
        HomeRun.screenshot(dialog.window!!.decorView, "loading")
        // A second call while a dialog is showing reuses that dialog and keeps its text, so
        // "second" never appears.
        page.showLoading("second", false)
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
        assertEquals(page.getString(R.string.loading), dialog.findViewById<TextView>(R.id.tv_loading).text.toString())
        page.dismissLoading()
        assertFalse(page.isLoadingShowing())
    }

    @Test
    fun everyContentFormGoesIntoTheBaseFrame() {
        val page = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val frame = page.findViewById<FrameLayout>(R.id.view_content)
        assertTrue(frame.findViewById<View>(R.id.about_back) != null)
        val text = TextView(page)
        // setContentView is routed into the view_content frame and replaces what was there.
        page.setContentView(text)
        assertTrue(frame.getChildAt(0) === text)
        val wide = TextView(page)
        page.setContentView(wide, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The form with layout params replaces the content too, leaving a single child.
        assertTrue(frame.getChildAt(0) === wide && frame.childCount == 1)
    }

    @Test
    fun backPopsAChildFragmentsBackStackBeforeLeaving() {
        val page = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val parent = Fragment()
        page.supportFragmentManager.beginTransaction().add(parent, "parent").commitNow()
        parent.childFragmentManager.beginTransaction().add(Fragment(), "child").addToBackStack(null).commit()
        HomeRun.idle()
        // The first back pops the child fragment's stack and keeps the activity open; only the
        // second back finishes it.
        page.onBackPressed()
        assertEquals(0, parent.childFragmentManager.backStackEntryCount)
        assertFalse(page.isFinishing)
        page.onBackPressed()
        assertTrue(page.isFinishing)
    }

    @Test
    fun logLinesAndCrashLinesArePackedIntoUpTxt() {
        AppLogger.logAsync("page==:Home")
        File(AppPaths.logDir(), "crash.txt").apply { parentFile!!.mkdirs() }.writeText("boom at line 1")
        var pack = ""
        // logAsync writes on another thread, so packing is retried until the line appears.
        HomeRun.await { pack = File(AppLogger.packCrashLogs()!!).readText(); pack.contains("page==:Home") }
        assertEquals(File(AppPaths.logDir(), "up.txt").path, File(AppLogger.packCrashLogs()!!).path)
        // Each log line is a millisecond timestamp, then "==", then the message.
        assertTrue(Regex("^\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}==page==:Home$", RegexOption.MULTILINE).containsMatchIn(pack))
        // The crash file's contents follow a -crash- marker in the pack.
        assertTrue(pack.indexOf("boom at line 1") > pack.indexOf("-crash-"))
    }
}
