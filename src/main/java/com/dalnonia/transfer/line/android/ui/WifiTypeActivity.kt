/*
 * Entry screen where the user picks sending or receiving. Send opens BackupGuideActivity and
 * stores sender mode as true in LoginManager. Receive opens WifiGuideActivity and stores false.
 * Each choice is also logged to analytics, and the back icon acts like the system back button.
 */
package com.dalnonia.transfer.line.android.ui

import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.android.ui.send.BackupGuideActivity
import unnamed.Analytics
import unnamed.AppLogger
import unnamed.LoginManager

class WifiTypeActivity : BasePermissionActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_wifi_type)

        setFullScreenLayout()
        setStatusBarLightMode(true)
        initListeners()
        AppLogger.logAppStart(this)
    }

    fun initListeners() {
        // 发送按钮点击监听
        findViewById<RelativeLayout>(R.id.send).setOnClickListener {
            onSendClick(this)
        }

        // 接收按钮点击监听
        findViewById<RelativeLayout>(R.id.receive).setOnClickListener {
            onReceiveClick(this)
        }

        // 返回按钮点击监听
        findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            onBackClick(this)
        }
    }

    companion object {
        private fun onSendClick(activity: WifiTypeActivity?) {
            // The parameter is nullable, but the !! requires a non-null activity; every call here
            // passes this.
            activity!!.navigateTo(BackupGuideActivity::class.java)
            Analytics.logEvent(
                activity,
                "Android",
                "Android_Send_Click",
                ""
            )
            // WifiGuideActivity reads this flag through isSenderMode to choose its next screen.
            LoginManager.instance.setSenderMode(activity, true)
        }

        private fun onReceiveClick(activity: WifiTypeActivity?) {
            activity!!.navigateTo(WifiGuideActivity::class.java)
            // False makes WifiGuideActivity go to HasLoginActivity once its Wi-Fi and GPS checks
            // pass.
            LoginManager.instance.setSenderMode(activity, false)
            Analytics.logEvent(
                activity,
                "Android",
                "Android_Recive_Click",
                ""
            )
        }

        private fun onBackClick(activity: WifiTypeActivity?) {
            activity!!.onBackPressed()
        }
    }
}
