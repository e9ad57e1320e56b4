/*
 * Guide screen for the PC route. It formats a site address from SiteUrls into the guide text and
 * makes that address tappable. A tap opens the address under the guide title and logs a click
 * event.
 */
package com.dalnonia.transfer.line.ios.ui

import android.os.Bundle
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.common.base.BasePageActivity
import com.dalnonia.transfer.line.common.widget.TopBackBar
import unnamed.EventLogger
import unnamed.LinkTextHelper
import unnamed.SiteUrls
import unnamed.UrlOpener

class PcGuideActivity : BasePageActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_pc_guide)

        // 顶部TopBar
        val topBar = findViewById<TopBackBar>(R.id.pc_guide_topbar)
        topBar.setTitle(getString(R.string.pc_guide_title_text))
        topBar.setOnTopBarListener(object : TopBackBar.OnTopBarListener {
            override fun onBack() {
                onBackPressed()
            }
        })

        val contentTv = findViewById<TextView>(R.id.pc_guide_content_tv1)
        val domain = SiteUrls.getLineTransferUrl(this)
        // The address is formatted into the text and then passed again as the phrase to link, so
        // the linked phrase and the shown text use the same string.
        val content = getString(R.string.pc_guide_content_1, domain)

        // The span captures domain, so the link opens exactly the address that was shown in the
        // text.
        val linkClickSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                UrlOpener.openUrl(
                    this@PcGuideActivity,
                    domain,
                    getString(R.string.pc_guide_title_text)
                )
                EventLogger.logEvent(this@PcGuideActivity, "Home_page", "pc_url_click", "")
            }
        }

        // The arrays pair each phrase with its span by position: here there is one phrase (domain)
        // and one span.
        LinkTextHelper.setClickableText(
            this,
            content,
            arrayOf(domain),
            arrayOf(linkClickSpan),
            contentTv
        )

    }


}
