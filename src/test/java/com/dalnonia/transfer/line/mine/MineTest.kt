package com.dalnonia.transfer.line.mine

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dalnonia.transfer.line.HomeRun
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.main.MainActivity
import com.dalnonia.transfer.line.main.WebPolicyActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import unnamed.LoginManager
import unnamed.SiteUrls
import unnamed.UpdateChecker

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MineTest {
    @Test
    fun eachMineRowOpensWhatItShould() {
        LoginManager.agreePolicy(RuntimeEnvironment.getApplication())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TabLayout>(R.id.main_tab).getTabAt(1)!!.select()
        HomeRun.idle()
        fun click(id: Int) = main.findViewById<View>(id).performClick()
        for ((id, target) in listOf(
            R.id.ll_about to AboutActivity::class.java, R.id.ll_redeem to RedeemCodeActivity::class.java,
            R.id.ll_feedback to FeedbackActivity::class.java
        )) {
            click(id)
            assertEquals(target.name, HomeRun.started(main))
        }
        for ((id, title) in listOf(R.id.ll_help to R.string.help, R.id.ll_buy to R.string.pay_dialog_buy_now)) {
            click(id)
            val web = shadowOf(main).nextStartedActivity
            assertEquals(WebPolicyActivity::class.java.name, web.component!!.className)
            assertTrue(web.getStringExtra("url")!!.startsWith("https://"))
            assertEquals(main.getString(title), web.getStringExtra("title"))
        }
        // No store here: the check finds no update, opens nothing and the red dot stays hidden.
        click(R.id.ll_check_update)
        HomeRun.await { ShadowToast.getTextOfLatestToast() != null }
        assertNull(HomeRun.started(main))
        assertFalse(UpdateChecker.hasUpdate())
        assertEquals(View.GONE, main.findViewById<View>(R.id.mine_update_red).visibility)
    }

    @Test
    fun aboutShowsVersionAndSite() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        HomeRun.screenshot(about, "about")
        assertEquals(about.getString(R.string.about_subtitle, "1.1.2"), about.findViewById<TextView>(R.id.tv_version).text.toString())
        assertTrue(about.findViewById<TextView>(R.id.tv_website).text.contains(SiteUrls.getHomeUrl(about)))
    }

    @Test
    fun redeemIgnoresABlankCodeAndOpensTheRedeemPage() {
        val redeem = Robolectric.buildActivity(RedeemCodeActivity::class.java).setup().get()
        HomeRun.screenshot(redeem, "redeem")
        val code = redeem.findViewById<EditText>(R.id.redeem_code_et)
        code.setText("   ")
        redeem.findViewById<View>(R.id.redeem_submit_btn).performClick()
        assertNull(HomeRun.started(redeem))
        code.setText(" AB12CD ")
        redeem.findViewById<View>(R.id.redeem_submit_btn).performClick()
        val web = shadowOf(redeem).nextStartedActivity
        assertEquals(WebPolicyActivity::class.java.name, web.component!!.className)
        assertEquals("https://play.google.com/redeem?code=AB12CD", web.getStringExtra("url"))
        redeem.findViewById<View>(R.id.redeem_how_tv).performClick()
        assertEquals(WebPolicyActivity::class.java.name, HomeRun.started(redeem))
    }
}
