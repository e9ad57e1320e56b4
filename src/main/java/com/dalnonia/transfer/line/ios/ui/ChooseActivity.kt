/*
 * Lets the user pick one of two transfer routes. The OTG button records an app start and opens
 * QrLoginActivity. The PC button opens PcGuideActivity. Each click also logs a Home_page event.
 */
package com.dalnonia.transfer.line.ios.ui

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.common.base.BasePageActivity
import com.dalnonia.transfer.line.common.widget.TopBackBar
import com.dalnonia.transfer.line.ios.ui.download.QrLoginActivity
import unnamed.AppLogger
import unnamed.EventLogger

class ChooseActivity : BasePageActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_choose)
        initView()
    }

    fun initView() {
        val topBar = findViewById<TopBackBar>(R.id.choose_top_bar)
        topBar.setTitle(getString(R.string.main_android_ios_text))
        // The top bar's back action goes through onBackPressed, so it behaves like the system back
        // key.
        topBar.setOnTopBarListener(object : TopBackBar.OnTopBarListener{
            override fun onBack() {
                onBackPressed()
            }
        })
        findViewById<LinearLayout>(R.id.choose_otg_btn).setOnClickListener { onOtgButtonClick(it) }
        findViewById<LinearLayout>(R.id.choose_pc_btn).setOnClickListener { onPcButtonClick(it) }
    }

    /**
     * OTG 传输方式
     */
    fun onOtgButtonClick(view: View?) {
        // The app-start log runs before navigating, and the click event is logged after navigateTo
        // returns.
        AppLogger.logAppStart(this)
        navigateTo(QrLoginActivity::class.java)
        EventLogger.logEvent(this, "Home_page", "Transfer_APP_click", "")
    }

    /**
     * PC传输方式
     */
    fun onPcButtonClick(view: View?) {
        navigateTo(PcGuideActivity::class.java)
        EventLogger.logEvent(this, "Home_page", "Transfer_PC_click", "")
    }


}
