/*
 * Shows two interest counters for iOS transfer routes and a clickable link to a site URL. Each
 * counter combines elapsed time with at most one locally stored click. Tapping a route records its
 * click in shared preferences and refreshes the numbers. A single-thread scheduler also refreshes
 * the counters every 10 seconds on the UI thread until the activity is destroyed.
 */
package com.dalnonia.transfer.line.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.style.ClickableSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.common.base.BasePageActivity
import com.dalnonia.transfer.line.common.widget.TopBackBar
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import unnamed.Analytics
import unnamed.SiteUrls
import unnamed.SpanTextHelper

class OtherActivity : BasePageActivity() {
    private lateinit var iosToAndroidWantTv: TextView
    private lateinit var iosToIosWantTv: TextView
    /**
     * Assigned in initViews; onDestroy relies on that having happened.
     */
    private lateinit var executor: ScheduledExecutorService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_other)
        setupContent()
        // setupContent and initViews both need the layout set just above. initViews also assigns
        // the lateinit fields that refreshCounts reads.
        initViews()
    }

    private fun setupContent() {
        val topBar = findViewById<TopBackBar>(R.id.other_top_bar)
        topBar.setTitle(getString(R.string.main_other_text))
        topBar.setOnTopBarListener(object : TopBackBar.OnTopBarListener {
            override fun onBack() {
                onBackPressed()
            }
        })
        val contentTv = findViewById<TextView>(R.id.other_content_tv)
        val domain = SiteUrls.getLineTransferUrl(this)
        // The domain is inserted into the text and also passed to the span helper as the substring
        // to make clickable.
        val contentText = getString(R.string.other_content_text, domain)
        val urlSpan = UrlSpan(domain, this)
        SpanTextHelper.applySpans(
            this,
            contentText,
            arrayOf(domain),
            arrayOf(urlSpan),
            contentTv
        )
    }

    private fun initViews() {
        iosToAndroidWantTv = findViewById(R.id.want_tv_1)
        iosToIosWantTv = findViewById(R.id.want_tv_3)
        // Must come after both TextViews are assigned, or the lateinit access throws.
        refreshCounts()
        val iosTransferAndroid = findViewById<LinearLayout>(R.id.main_ios_android_btn)
        iosTransferAndroid.setOnClickListener {
            markTypeClicked("type1")
            refreshCounts()
            Analytics.logEvent(this, "Home_page", "other_ios_to_android", "")
        }
        val iosTransferIos = findViewById<LinearLayout>(R.id.main_ios_ios_btn)
        iosTransferIos.setOnClickListener {
            markTypeClicked("type3")
            refreshCounts()
            Analytics.logEvent(this, "Home_page", "other_ios_to_ios", "")
        }
        executor = ScheduledThreadPoolExecutor(1)
        // Runs with zero initial delay and a 10,000 ms period. The task posts to the UI thread
        // because TextViews may only be changed there.
        executor.scheduleAtFixedRate(Runnable {
            runOnUiThread {
                refreshCounts()
            }
        }, 0, 10000, TimeUnit.MILLISECONDS)
    }

    private fun markTypeClicked(type: String) {
        val sp = getSharedPreferences("sp_grow_count", Context.MODE_PRIVATE)
        val editor = sp.edit()
        // Stores 1 rather than adding to the count, so repeated taps add at most 1 to a counter.
        editor.putInt(type, 1)
        editor.apply()
    }

    private fun getClickCount(type: String): Int {
        return getSharedPreferences("sp_grow_count", Context.MODE_PRIVATE).getInt(type, 0)
    }

    private fun formatCountText(type: String): String {
        val currentTime = System.currentTimeMillis()
        val baseTime = 1647705600000L
        // For example, 60,000 ms after baseTime, type1 gives 60000/1000/30 = 2 and type3 gives
        // 60000/1000/230 = 0 by integer division, each plus the stored 0 or 1.
        return when (type) {
            "type1" -> {
                (currentTime - baseTime) / 1000 / 30 + getClickCount(type)
            }
            "type2" -> {
                (currentTime - baseTime) / 1000 / 250 + getClickCount(type)
            }
            "type3" -> {
                (currentTime - baseTime) / 1000 / 230 + getClickCount(type)
            }
            else -> {
                (currentTime - baseTime) / 1000 / 30 + getClickCount(type)
            }
        }.toString()
    }

    private fun refreshCounts() {
        iosToAndroidWantTv.text = getString(R.string.want_count_text, formatCountText("type1"))
        iosToIosWantTv.text = getString(R.string.want_count_text, formatCountText("type3"))
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdownNow cancels the periodic refresh, so it stops posting work for a destroyed
        // activity.
        executor.shutdownNow()
    }

    /**
     * Keeps the activity to start an ACTION_VIEW intent for the parsed URL and to log the click.
     */
    class UrlSpan(private val url: String, private val activity: OtherActivity) : ClickableSpan() {
        override fun onClick(widget: View) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            activity.startActivity(intent)
            Analytics.logEvent(activity, "Home_page", "other_url_click", "")
        }
    }
}
