package com.dalnonia.transfer.line.main

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.line.HomeRun
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.mine.MineFragment
import com.google.android.material.tabs.TabLayout
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import unnamed.LoginManager
import unnamed.SiteUrls

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { HomeRun.idle() }

    private fun policyDialog(a: MainActivity) = a.supportFragmentManager.fragments.filterIsInstance<BaseDialog>().firstOrNull()

    @Test
    fun policyDisagreeClosesAndAskesAgainAgreeIsRemembered() {
        var main = start()
        val dialog = policyDialog(main)!!.view!!
        HomeRun.screenshot(policyDialog(main)!!.dialog!!.window!!.decorView, "policy_dialog")
        dialog.findViewById<View>(R.id.tv_policy_disagree).performClick()
        assertTrue(main.isFinishing)
        assertEquals(0, LoginManager.getPolicyStatus(app))

        main = start()
        val content = policyDialog(main)!!.view!!.findViewById<TextView>(R.id.tv_policy_content)
        val spans = (content.text as Spanned).getSpans(0, content.text.length, ClickableSpan::class.java)
        assertEquals(2, spans.size)
        spans[0].onClick(content)
        val web = shadowOf(main).nextStartedActivity
        assertEquals(WebPolicyActivity::class.java.name, web.component!!.className)
        assertEquals(SiteUrls.getPrivacyUrl(main), web.getStringExtra("url"))
        assertEquals(main.getString(R.string.policy_text), web.getStringExtra("title"))

        policyDialog(main)!!.view!!.findViewById<View>(R.id.tv_policy_agree).performClick()
        HomeRun.idle()
        assertNull(policyDialog(main))
        assertFalse(main.isFinishing)
        assertNotEquals(0, LoginManager.getPolicyStatus(app))
        assertNull(policyDialog(start()))
    }

    @Test
    fun tabsSwitchBetweenHomeAndMineAndBackAsksTwice() {
        LoginManager.agreePolicy(app)
        val main = start()
        val tabs = main.findViewById<TabLayout>(R.id.main_tab)
        fun title(i: Int) = tabs.getTabAt(i)!!.customView!!.findViewById<TextView>(R.id.tv_main_tab)
        tabs.getTabAt(1)!!.select()
        HomeRun.idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_container) is MineFragment)
        assertNotNull(title(1).paint.shader)
        assertNull(title(0).paint.shader)
        assertEquals(main.getColor(R.color.text_unselect), title(0).currentTextColor)
        HomeRun.screenshot(main, "mine")
        tabs.getTabAt(0)!!.select()
        HomeRun.idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_container) is MainFragment)

        main.onBackPressed()
        assertEquals(main.getString(R.string.click_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
    }

    @Test
    fun homeEntriesOpenTheirScreensAndTheRippleMoves() {
        LoginManager.agreePolicy(app)
        val main = start()
        val wave = main.findViewById<View>(R.id.iv_wave1)
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
        assertTrue(wave.scaleX > 1.05f)
        val targets = mapOf(
            R.id.btn_transfer_to_ios to "com.dalnonia.transfer.line.ios.ui.ChooseActivity",
            R.id.btn_transfer_to_android to "com.dalnonia.transfer.line.android.ui.WifiTypeActivity",
            R.id.btn_main_other to OtherActivity::class.java.name
        )
        for ((id, target) in targets) {
            main.findViewById<View>(id).performClick()
            assertEquals(target, HomeRun.started(main))
        }
    }
}
