package com.dalnonia.transfer.line

import android.widget.TextView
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
        page.showLoading(null, true)
        val dialog = ShadowDialog.getLatestDialog()
        HomeRun.idle()
        HomeRun.screenshot(dialog.window!!.decorView, "loading")
        page.showLoading("second", false)
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
        assertEquals(page.getString(R.string.loading), dialog.findViewById<TextView>(R.id.tv_loading).text.toString())
        page.dismissLoading()
        assertFalse(page.isLoadingShowing())
    }

    @Test
    fun logLinesAndCrashLinesArePackedIntoUpTxt() {
        AppLogger.logAsync("page==:Home")
        File(AppPaths.logDir(), "crash.txt").apply { parentFile!!.mkdirs() }.writeText("boom at line 1")
        var pack = ""
        HomeRun.await { pack = File(AppLogger.packCrashLogs()!!).readText(); pack.contains("page==:Home") }
        assertEquals(File(AppPaths.logDir(), "up.txt").path, File(AppLogger.packCrashLogs()!!).path)
        assertTrue(Regex("^\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}==page==:Home$", RegexOption.MULTILINE).containsMatchIn(pack))
        assertTrue(pack.indexOf("boom at line 1") > pack.indexOf("-crash-"))
    }
}
