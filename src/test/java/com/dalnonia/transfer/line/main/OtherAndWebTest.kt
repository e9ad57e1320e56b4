package com.dalnonia.transfer.line.main

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.dalnonia.transfer.line.HomeRun
import com.dalnonia.transfer.line.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import unnamed.SiteUrls

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OtherAndWebTest {
    @Test
    fun otherTransfersShowTheLinkAndEachButtonAddsOneOnce() {
        // The counts also grow with the clock (type1 every 30 s, type3 every 230 s), and the screen
        // shows them as of its start: start it, read and click well clear of a step.
        fun secondsToStep() = ((System.currentTimeMillis() - 1647705600000L) / 1000).let { minOf(30 - it % 30, 230 - it % 230) }
        while (secondsToStep() <= 20) Thread.sleep(500)
        val other = Robolectric.buildActivity(OtherActivity::class.java).setup().get()
        HomeRun.idle()
        HomeRun.screenshot(other, "other")
        val content = other.findViewById<TextView>(R.id.other_content_tv)
        val url = SiteUrls.getLineTransferUrl(other)
        val spanned = content.text as Spanned
        val span = spanned.getSpans(0, spanned.length, ClickableSpan::class.java).single()
        assertEquals(url, spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString())

        fun count(id: Int) = other.findViewById<TextView>(id).text.toString().substringBefore(' ').toLong()
        val one = count(R.id.want_tv_1)
        val three = count(R.id.want_tv_3)
        assertTrue(one > three)
        repeat(2) { other.findViewById<View>(R.id.main_ios_android_btn).performClick() }
        assertEquals(one + 1, count(R.id.want_tv_1))
        assertEquals(three, count(R.id.want_tv_3))
        other.findViewById<View>(R.id.main_ios_ios_btn).performClick()
        assertEquals(three + 1, count(R.id.want_tv_3))
    }

    @Test
    fun webPageLoadsItsUrlAndTitleAndFinishesWithoutUrl() {
        val ctx = RuntimeEnvironment.getApplication()
        val none = Robolectric.buildActivity(WebPolicyActivity::class.java, Intent(ctx, WebPolicyActivity::class.java)).setup().get()
        assertTrue(none.isFinishing)

        val intent = Intent(ctx, WebPolicyActivity::class.java).putExtra("url", "https://help.example/faq").putExtra("title", "Help")
        val web = Robolectric.buildActivity(WebPolicyActivity::class.java, intent).setup().get()
        assertFalse(web.isFinishing)
        assertEquals("https://help.example/faq", shadowOf(web.findViewById<WebView>(R.id.policy_web_view)).lastLoadedUrl)
        assertEquals("Help", web.findViewById<TextView>(R.id.policy_top_title_tv).text.toString())
        web.findViewById<View>(R.id.policy_top_back).performClick()
        assertTrue(web.isFinishing)
    }
}
