package com.dalnonia.transfer.line.mine

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.common.base.BasePageActivity
import unnamed.LinkTextHelper
import unnamed.SiteUrls

class AboutActivity : BasePageActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFullScreenLayout()
        setContentView(R.layout.activity_about)
        findViewById<ImageButton>(R.id.about_back).setOnClickListener { onBackPressed() }
        // The version is a literal here, and FeedbackActivity sends "1.1.2" separately, so both
        // must change together.
        findViewById<TextView>(R.id.tv_version).text =
            getString(R.string.about_subtitle, "1.1.2")
        val url = SiteUrls.getHomeUrl(this)
        val websiteText = getString(R.string.website, url)
        val webTv = findViewById<TextView>(R.id.tv_website)
        // The same url value is formatted into websiteText, so the text to make clickable is present in
        // it. The span hands the url to whatever app handles ACTION_VIEW.
        LinkTextHelper.setClickableText(this, websiteText, arrayOf(url), arrayOf(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }), webTv)
    }
}
