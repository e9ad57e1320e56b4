/*
 * Shows a static guide to cloud backup. The top-bar back and the finish button both call
 * onBackPressed, so either one leaves the page just as the system back key would.
 */
package com.dalnonia.transfer.line.ios.ui.download

import android.os.Bundle
import android.widget.TextView
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.common.base.BasePageActivity
import com.dalnonia.transfer.line.common.widget.TopBackBar

/**
 * Google云端备份引导页面
 */
class DriveGuideActivity : BasePageActivity() {

    /**
     * The page holds no state: it sets its layout and title and wires its two exits to the same
     * back handling.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_drive_guide)
        val topBarView = findViewById<TopBackBar>(R.id.drive_guide_topbar)
        topBarView.setTitle(getString(R.string.backup_google_title))
        topBarView.setOnTopBarListener(object : TopBackBar.OnTopBarListener{
            override fun onBack() {
                onBackPressed()
            }
        })
        findViewById<TextView>(R.id.backup_finish_btn).setOnClickListener {
            onBackPressed()
        }
    }
}
