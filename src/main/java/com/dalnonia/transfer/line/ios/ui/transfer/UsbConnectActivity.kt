/*
 * Drives the screen for connecting a phone over USB, reacting to BaseConnectActivity callbacks
 * (request, refuse, attach, ready, success, failure, device change, detach) by showing or hiding a
 * guide fragment, switching panels and logging each event through EventTracker. onCreate resets
 * TransferManager and then runs initViews, which caches the two scroll views that
 * showConnectFailed later toggles. The guide fragment goes onto the back stack, so hideGuideWindow
 * removes it by calling onBackPressed. The back key and top bar instead open a confirm dialog
 * whose OK button calls onBackPressed. When USB is ready and BackupCache.relocateBackup returns
 * true, the screen moves on to CloseFindIPhoneActivity and closes.
 */
package com.dalnonia.transfer.line.ios.ui.transfer

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.common.base.BaseConnectActivity
import com.dalnonia.transfer.line.common.connect.OTGGuidePlayActivity
import com.dalnonia.transfer.line.common.widget.TopBackBar
import com.dalnonia.transfer.line.ios.ui.PcGuideActivity
import com.dalnonia.transfer.line.mine.FeedbackActivity

import unnamed.AppLogger
import unnamed.BackupCache
import unnamed.EventTracker
import unnamed.SpanHelper
import unnamed.TransferManager

class UsbConnectActivity : BaseConnectActivity(), View.OnClickListener {

    /**
     * Created on the first connect request and reused afterwards; isAdded tells whether it is
     * currently on screen.
     */
    private var guideWindow: UsbGuideWindow? = null

    /**
     * Both panels are null until initViews runs, and showConnectFailed then changes nothing.
     */
    private var guideScrollView: ScrollView? = null
    private var failedScrollView: ScrollView? = null

    override fun onConnectRequested() {
        if (guideWindow == null) {
            guideWindow = UsbGuideWindow()
        }
        val guide = guideWindow
        // Replacing only when not yet added keeps repeated requests from stacking duplicate
        // back-stack entries; commitAllowingStateLoss lets the commit go through even after state
        // has been saved.
        if (guide?.isAdded == false) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.setCustomAnimations(R.anim.dialog_in, R.anim.dialog_out)
            transaction.replace(R.id.guide_containr, guide).addToBackStack(null).commitAllowingStateLoss()
        }

        EventTracker.track(activity = this, "OTG", "OTG_request", "")
    }

    override fun onConnectRefused() {
        EventTracker.track(activity = this, "OTG", "OTG_refuse", "")
    }

    override fun onAttached() {
        showOtgGuideDialog()

        EventTracker.track(activity = this, "OTG", "OTG_attach", "${Build.BRAND}-${Build.MODEL}")
    }

    override fun onUsbReady() {
        // On false the user stays on this screen and only a log line and an event record the
        // failure.
        if (BackupCache.relocateBackup()) {
            navigateTo(CloseFindIPhoneActivity::class.java)
            // Finishing here means back from the next screen does not return to this one.
            finish()
        } else {
            AppLogger.logAsync("usb connect rename uuid failure")
            EventTracker.track(activity = this, "OTG", "uuid_failure", "")
        }
    }

    override fun onDetached(name: String) {
        hideGuideWindow()

        EventTracker.track(activity = this, "OTG", "OTG_detach", "")
    }

    override fun onConnectSuccess(uuid: String, installed: Boolean) {
        hideGuideWindow()

        EventTracker.track(activity = this, "OTG", "OTG_success", "${Build.BRAND}-${Build.MODEL}")
    }

    override fun onConnectFailed() {
        hideGuideWindow()
        showConnectFailed()
        EventTracker.track(activity = this, "OTG", "OTG_failure", "${Build.BRAND}-${Build.MODEL}")
    }

    override fun onDeviceChanged(oldUuid: String, uuid: String, installed: Boolean) {
        hideGuideWindow()

        EventTracker.track(activity = this, "OTG", "OTG_success", "${Build.BRAND}-${Build.MODEL}")
    }

    private fun hideGuideWindow() {
        // Popping with onBackPressed works because onConnectRequested put the fragment on the back
        // stack; when it is not added nothing is called, so repeated calls from several callbacks
        // do not close the activity.
        guideWindow.let {
            if (it?.isAdded == true) {
                this@UsbConnectActivity.onBackPressed()
            }
        }
    }

    private fun showConnectFailed() {
        // Nothing in this class switches the panels back to the guide.
        guideScrollView?.visibility = View.GONE
        failedScrollView?.visibility = View.VISIBLE

        showToast(R.string.usb_connect_failed)
    }

    private fun initViews() {
        findViewById<TopBackBar>(R.id.connect_top_bar)
            .apply {
                setTitle(getString(R.string.usb_connect_title))
                setOnTopBarListener(object : TopBackBar.OnTopBarListener {
                    override fun onBack() {
                        this@UsbConnectActivity.showBackDialog()
                    }
                })
            }

        findViewById<TextView>(R.id.usb_connect_download_tv).setOnClickListener(this)
        // One keyword and one span are passed together; the keyword's text inside
        // failed_connect_feed opens FeedbackActivity.
        SpanHelper.setClickableText(
            activity = this,
            getString(R.string.failed_connect_feed),
            arrayOf(getString(R.string.failed_connect_feed_back)),
            arrayOf(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    navigateTo(FeedbackActivity::class.java)
                }
            }),
            findViewById<TextView>(R.id.usb_connect_download_tv2)
        )
        findViewById<LinearLayout>(R.id.otg_guide_ll).setOnClickListener(this)
        findViewById<ImageView>(R.id.otg_guide_fl).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.otg_guide_ll2).setOnClickListener(this)
        findViewById<ImageView>(R.id.otg_guide_fl2).setOnClickListener(this)

        guideScrollView = findViewById<ScrollView>(R.id.usb_connect_guide_sv)
        failedScrollView = findViewById<ScrollView>(R.id.usb_connect_failed_sv)

        // Glide plays the reconnect animation in the failed panel.
        Glide
            .with(this)
            .load(R.mipmap.reconnect_gif)
            .into(findViewById<ImageView>(R.id.connect_failed_iv))

        SpanHelper.setClickableText(
            activity = this,
            text = getString(R.string.otg_connect_step1_text),
            keyWords = arrayOf(getString(R.string.otg_connect_step1_download_text)),
            clickableSpans = arrayOf(object : ClickableSpan() {

                override fun onClick(view: View) {
                    startActivity(Intent(this@UsbConnectActivity, PcGuideActivity::class.java))
                    EventTracker.track(activity = this@UsbConnectActivity, "OTG", "OTG_upgrade", "")
                }
            }),
            textView = findViewById(R.id.otg_connect_step1_tv)
        )
    }

    private fun showBackDialog() {
        val view = View.inflate(this, R.layout.dialog_back_tips, null)
        val dialog = BaseDialog
            .Builder(this)
            .setView(view)
            .build()
        view.findViewById<TextView>(R.id.back_tip_tv).text = getString(R.string.transfer_ios_back_step)
        view.findViewById<View>(R.id.btn_exit_main_no).setOnClickListener {
            dialog.dismiss()
        }
        view.findViewById<View>(R.id.btn_exit_main_ok).setOnClickListener {
            dialog.dismiss()
            // Dismissing first, then onBackPressed pops the guide fragment if it is on the back
            // stack, otherwise leaves the screen; this is the only exit, since onKeyDown swallows
            // the back key.
            onBackPressed()
        }

        dialog.showDialog()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.otg_guide_ll,
            R.id.otg_guide_fl,
            R.id.otg_guide_ll2,
            R.id.otg_guide_fl2,
            -> {
                // If startActivity throws, for example when the YouTube app is missing, the in-app
                // OTGGuidePlayActivity is opened instead; the event is tracked in both cases.
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setPackage("com.google.android.youtube")
                    intent.data = Uri.parse("https://www.youtube.com/watch?v=LzSOUe9NSwU")
                    startActivity(intent)
                } catch (e: Exception) {
                    startActivity(Intent(this@UsbConnectActivity, OTGGuidePlayActivity::class.java))
                }
                EventTracker.track(activity = this, "OTG", "OTG_teach", "")
            }

            R.id.usb_connect_download_tv -> {
                startActivity(Intent(this@UsbConnectActivity, PcGuideActivity::class.java))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_usb_connect)

        // Reset runs before the views are built, each time this screen is created.
        TransferManager.getInstance().reset()

        initViews()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // Returning true consumes the back key, so the system back action never runs directly
            // from the key.
            KeyEvent.KEYCODE_BACK -> {
                showBackDialog()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
