/*
 * Runs a login screen that swaps one status view at a time into a single container as the view
 * model publishes QR links, login states, PIN codes, PIN errors and finally a mid. initViews sets
 * up the top bar, a clickable step link to ScanGuideActivity and the reusable QR loading view.
 * initViewModel must run after it, because its observers and the first startQrLogin call write
 * into container and qrLoadView. The PIN and finish views are created on first use and then
 * reused. When a mid arrives it is stored, BackupActivity opens and this screen finishes, while
 * permission results feed back into the finish view's save button.
 */
package com.dalnonia.transfer.line.ios.ui.download

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.style.ClickableSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.common.base.BasePageActivity
import com.dalnonia.transfer.line.common.utils.PermissionUtil
import com.dalnonia.transfer.line.common.widget.TopBackBar
import com.dalnonia.transfer.line.ios.vm.QrLoginVM
import com.dalnonia.transfer.line.ios.widget.PinLoadView
import com.dalnonia.transfer.line.ios.widget.QrFinishView
import com.dalnonia.transfer.line.ios.widget.QrLoadView

import unnamed.Analytics
import unnamed.LoginManager
import unnamed.LoginStatus
import unnamed.SpanTextHelper

class QrLoginActivity : BasePageActivity() {

    private lateinit var container: FrameLayout
    private lateinit var qrLoadView: QrLoadView
    /**
     * Stays null until the first qrLink value reaches showQrFinish, so later uses such as the
     * permission result go through safe calls.
     */
    private var qrFinishView: QrFinishView? = null
    /**
     * Created by whichever of showPinCode or showPinStatus runs first; both attach the same
     * refresh callback, so the order of those events does not matter.
     */
    private var pinLoadView: PinLoadView? = null
    /**
     * Assigned in initViewModel; the retry and refresh callbacks read it only when clicked, by
     * which time onCreate has finished.
     */
    private lateinit var qrLoginVM: QrLoginVM
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_qr_login)
        initViews()
        // Must follow initViews, since observed values can arrive at once and the show methods
        // need container and qrLoadView to be assigned already.
        initViewModel()
    }

    private fun initViews() {
        findViewById<TopBackBar>(R.id.qr_login_topbar).apply {
            setTitle(getString(R.string.qr_login_title_text))
            setOnTopBarListener(object : TopBackBar.OnTopBarListener {
                override fun onBack() {
                    onBackPressed()
                }
            })
        }
        findViewById<TextView>(R.id.qr_login_step_tv1).apply {
            val scanTxt = getString(R.string.qr_login_step1_scan)
            // The step text is formatted with scanTxt, and the same scanTxt is passed as the
            // clickable phrase, so the link covers exactly the inserted words.
            SpanTextHelper.setClickableText(this@QrLoginActivity, getString(R.string.qr_login_step1, scanTxt), arrayOf(scanTxt), arrayOf(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    navigateTo(ScanGuideActivity::class.java)
                    Analytics.logEvent(this@QrLoginActivity,"Login_LINE", "Scan_QR_course","")
                }
            }), this)
        }
        container = findViewById(R.id.qr_login_contain)
        // Built eagerly rather than on demand because showQrStatus uses it without a null check.
        qrLoadView = QrLoadView(this, null)
        qrLoadView.setOnRetryCallback(object : QrLoadView.RetryCallback {
            override fun onRetry() {
                // A retry restarts the whole QR flow instead of resuming a step.
                qrLoginVM.startQrLogin(this@QrLoginActivity)
            }
        })
    }

    private fun initViewModel() {
        qrLoginVM = ViewModelProvider(this).get(QrLoginVM::class.java)
        qrLoginVM.qrLink.observe(this) { link ->
            showQrFinish(link)
        }
        qrLoginVM.loginState.observe(this) {
            showQrStatus(it)
        }
        qrLoginVM.pinCode.observe(this) {
            showPinCode(it)
        }
        qrLoginVM.pinError.observe(this) {
            showPinStatus(it)
        }
        qrLoginVM.mid.observe(this) {
            // The id is stored before navigating, and finish() then drops this screen so going
            // back does not return to a completed login.
            LoginManager.getInstance().setMid(this, it)
            navigateTo(BackupActivity::class.java)
            finish()
        }
        // Starts the first attempt; every later change to the container comes from the observers
        // above.
        qrLoginVM.startQrLogin(this)

    }

    private fun showPinCode(pinCode: String) {
        if (pinLoadView == null) {
            pinLoadView = PinLoadView(this, null)
            pinLoadView?.setOnRefreshCallback(object : PinLoadView.RefreshCallback {
                override fun onRefresh() {
                    qrLoginVM.startQrLogin(this@QrLoginActivity)
                }
            })
        }
        pinLoadView?.setPinCode(pinCode)
        // Clearing first detaches the reused view if it is already shown, because adding a view
        // that still has a parent throws.
        container.removeAllViews()
        container.addView(pinLoadView)
    }

    private fun showPinStatus(loginStatus: LoginStatus) {
        // Same creation as in showPinCode, so a PIN error can be shown even if no PIN code arrived
        // before it.
        if (pinLoadView == null) {
            pinLoadView = PinLoadView(this, null)
            pinLoadView?.setOnRefreshCallback(object : PinLoadView.RefreshCallback {
                override fun onRefresh() {
                    qrLoginVM.startQrLogin(this@QrLoginActivity)
                }
            })
        }
        pinLoadView?.setFailureStatus(loginStatus)
        container.removeAllViews()
        container.addView(pinLoadView)
    }

    private fun showQrFinish(text: String) {
        if (qrFinishView == null) {
            qrFinishView = QrFinishView(this, null)
            qrFinishView?.setOnPermissionListener(object : QrFinishView.PermissionListener {
                override fun requestPermission() {
                    PermissionUtil.requestStoragePermission(this@QrLoginActivity)
                }
            })
        }
        qrFinishView?.setQrCodeContent(text)
        container.removeAllViews()
        container.addView(qrFinishView)
    }

    private fun showQrStatus(status: LoginStatus) {
        // Removing first also detaches qrLoadView when it is the current child, so re-adding it
        // for a new status does not fail.
        container.removeAllViews()
        qrLoadView.setStatus(status)
        container.addView(qrLoadView)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are ignored, and an empty grantResults array, as from an
        // interrupted request, changes nothing.
        if (requestCode == PermissionUtil.PERMISSION_CODE) {
            if (grantResults.isNotEmpty()) {
                val reqList = ArrayList<String>()
                // Collects each denied permission; for example, with two requested and the second
                // denied, reqList holds one entry and the dialog opens.
                for (i in grantResults.indices) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        reqList.add(permissions[i])
                    }
                }
                if (reqList.isEmpty()) {
                    // With every permission granted, the save button is clicked in code to redo
                    // the save that asked for permission; nothing happens if the finish view was
                    // never created.
                    qrFinishView?.saveBtn?.performClick()
                } else {
                    showPermissionDialog()
                }
            }
        }
    }

    private fun showPermissionDialog() {
        val view = View.inflate(this, R.layout.dialog_permission_setting, null)
        val dialog = BaseDialog.Builder(this).setView(view).build()
        val settingBtn: TextView = view.findViewById(R.id.permission_setting_btn)
        // The button opens this app's system details page through its package URI, where the user
        // can grant the denied permissions by hand.
        settingBtn.setOnClickListener {
            val intent = Intent()
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", packageName, null)
            startActivity(intent)
        }
        dialog.show()
    }
}
