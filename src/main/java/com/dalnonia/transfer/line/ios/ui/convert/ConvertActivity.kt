/*
 * Runs the conversion screen. It first obtains storage access, then starts ConvertVM and mirrors
 * the view model's status, progress and required-space LiveData on an arc progress view. On API 30
 * and above, access comes from AuthPermissionActivity through authLauncher. Below that, a runtime
 * storage permission is requested and answered in onRequestPermissionsResult. Status 100 moves on
 * to UsbConnectActivity. Status -1 sets convertState so that retry reruns only startInsertDb,
 * while other unexpected codes make retry restart the whole conversion. A failure switches the
 * views to a failure state with a feedback link, retry and exit buttons, and resetConvertingUi
 * reverses that.
 */
package com.dalnonia.transfer.line.ios.ui.convert

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.style.ClickableSpan
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.common.base.BaseBackActivity
import com.dalnonia.transfer.line.common.utils.PermissionUtil
import com.dalnonia.transfer.line.common.widget.ArcSeekView
import com.dalnonia.transfer.line.common.widget.TopBackBar
import com.dalnonia.transfer.line.ios.ui.transfer.UsbConnectActivity
import com.dalnonia.transfer.line.ios.vm.ConvertVM
import com.dalnonia.transfer.line.mine.FeedbackActivity
import unnamed.EventLogger
import unnamed.FormatUtil
import unnamed.LinkTextHelper

class ConvertActivity : BaseBackActivity(), View.OnClickListener {
    /**
     * Assigned in initViewModel. It comes from ViewModelProvider, so the same instance survives
     * activity recreation.
     */
    lateinit var convertVM: ConvertVM

    lateinit var seekView: ArcSeekView
    lateinit var proTv: TextView
    lateinit var stateTv: TextView
    lateinit var tipsTv: TextView
    lateinit var retryBtn: TextView
    lateinit var nextBtn: TextView
    lateinit var outBtn: TextView

    /**
     * 重试起点：0=重新转换，1=重新写入数据库
     */
    var convertState: Int? = 0

    /**
     * 处理Android11获取文件权限的回调
     */
    val authLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        onAuthResult(
            result
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_convert)
        // Views must be bound first, because initViewModel's observers and
        // checkPermissionAndConvert touch the lateinit view fields.
        initViews()
        initViewModel()
    }

    fun initViews() {
        val topBar = findViewById<TopBackBar>(R.id.convert_back_bar)
        topBar.setTitle(getString(R.string.convert_title_text))
        topBar.setOnTopBarListener(object : TopBackBar.OnTopBarListener {
            override fun onBack() {
                // The top-bar back goes to showBackDialog instead of leaving immediately.
                showBackDialog()
            }
        })
        seekView = findViewById<ArcSeekView>(R.id.convert_progress_view)
        proTv = findViewById<TextView>(R.id.convert_progress_tv)
        stateTv = findViewById<TextView>(R.id.convert_state_tv)
        tipsTv = findViewById<TextView>(R.id.convert_tips_tv)
        retryBtn = findViewById<TextView>(R.id.convert_retry_btn)
        nextBtn = findViewById<TextView>(R.id.convert_next_btn)
        outBtn = findViewById<TextView>(R.id.convert_out_btn)
        retryBtn.setOnClickListener(this)
        nextBtn.setOnClickListener(this)
        outBtn.setOnClickListener(this)
        // Puts the views into the in-progress state before any status arrives.
        resetConvertingUi()
        val scaleView = findViewById<View>(R.id.convert_scale_animat_view)
        scaleView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale))
    }

    fun resetConvertingUi() {
        seekView.applyStartGradient()
        proTv.text = "0%"
        // Resetting to 0 matters on retry. onProgressChanged accepts only values above the current
        // progress, so a leftover 100 would block every update.
        seekView.progress = 0f
        stateTv.setTextColor(resources.getColor(R.color.text_unselect))
        stateTv.text = getString(R.string.convert_loading_text)
        tipsTv.setTextColor(resources.getColor(R.color.text_title))
        tipsTv.text = getString(R.string.convert_loading_tips)
        // Retry and exit show only after a failure. nextBtn keeps its visibility, and only status
        // 100 makes it visible.
        retryBtn.visibility = View.GONE
        outBtn.visibility = View.GONE
    }

    fun initViewModel() {
        convertVM = ViewModelProvider(this).get<ConvertVM>(ConvertVM::class.java)
        convertVM.status.observe(this) { state -> onConvertStateChanged(state) }
        convertVM.progress.observe(this) { progress: Float -> onProgressChanged(progress) }
        convertVM.requiredSpace.observe(this) { needSpace: Long -> onFreeSpaceChanged(needSpace) }
        // Conversion is started only once all three observers are attached.
        checkPermissionAndConvert()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Other request codes are ignored, as is an empty result, which Android delivers when the
        // request is interrupted.
        if (requestCode == PermissionUtil.PERMISSION_CODE && grantResults.isNotEmpty()) {
            val refusedPermission = ArrayList<String>()
            // Collects every denied permission. For example, if two permissions are granted and
            // one is denied, the list has one entry and the denial branch runs.
            for (i in grantResults.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    refusedPermission.add(permissions[i])
                }
            }
            //存储权限获取成功
            if (refusedPermission.isEmpty()) {
                convertVM.startConvert(this)
            } else {
                // A denial sets retry to a full conversion, shows the failure UI and offers the
                // app-settings dialog.
                convertState = 0
                showConvertFailure()
                showPermissionSettingDialog()
            }
        }
    }

    //域权限AndroidR以前不需要授权
    fun checkPermissionAndConvert() {
        // From API 30 (R), folder access needs a document-tree grant checked by
        // PermissionUtil.hasLineDirPermission. Without that grant, AuthPermissionActivity is
        // launched, and onAuthResult continues from there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            //当前无访问LINE目录的权限
            if (!PermissionUtil.hasLineDirPermission(this)) {
                authLauncher.launch(Intent(this, AuthPermissionActivity::class.java))
            } else {
                convertVM.startConvert(this)
            }
        } else {
            // A true return starts conversion at once. Otherwise, conversion starts only from
            // onRequestPermissionsResult when every permission is granted.
            if (PermissionUtil.requestStoragePermission(this)) {
                convertVM.startConvert(this)
            }
        }
    }

    private fun onProgressChanged(progress: Float) {
        // Only forward moves up to 100 are shown. With the current value at 40, an update of 55 is
        // applied, while 30 or 120 are dropped.
        if (progress>seekView.progress && progress<=100f){
            proTv.text = "${FormatUtil.formatPercent(progress)}%"
            seekView.progress=progress
        }
    }

    private fun onConvertStateChanged(state: Int?) {
        when (state) {
            -1 -> {
                convertState = 1
                showConvertFailure()
            }

            // 0 changes only the status text, and the progress views are left as they are.
            0 -> {
                stateTv.text = getString(R.string.convert_file_text)
            }

            // Navigation happens at once. The visible next button lets the user open
            // UsbConnectActivity again after coming back.
            100 -> {
                stateTv.text = getString(R.string.convert_complete_text)
                nextBtn.visibility = View.VISIBLE
                navigateTo(UsbConnectActivity::class.java)
            }

            else -> {
                convertState = 0
                showConvertFailure()
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.convert_next_btn -> {
                navigateTo(UsbConnectActivity::class.java)
            }

            R.id.convert_retry_btn -> {
                // The in-progress UI is restored first. convertState 0 rechecks access, which may
                // reopen the picker, and 1 calls startInsertDb directly. A null value only resets
                // the UI and logs the event.
                resetConvertingUi()
                if (convertState == 0) {
                    checkPermissionAndConvert()
                } else if (convertState == 1) {
                    convertVM.startInsertDb(this)
                }
                EventLogger.logEvent(this, "Convert_iOS", "convert_retry", "")
            }

            R.id.convert_out_btn -> {
                showBackDialog()
            }
        }
    }

    private fun onFreeSpaceChanged(needSpace: Long) {
        // 0 means no extra space is needed. Any other value, including a negative one, opens the
        // dialog with that size.
        if (needSpace != 0L) {
            showSpaceNotEnoughDialog(needSpace)
        }
    }

    /**
     * UI转换失败
     */
    fun showConvertFailure() {
        seekView.applyEndGradient()
        stateTv.setTextColor(resources.getColor(R.color.failed_text_color))
        stateTv.text = getString(R.string.convert_failure_text)
        val tipsStr = getString(R.string.convert_failure_tips)
        val feedback = getString(R.string.feed_back_here)
        val clickSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                navigateTo(FeedbackActivity::class.java)
            }
        }
        // Makes the feedback phrase inside the tips text tappable, and a tap opens
        // FeedbackActivity.
        LinkTextHelper.setClickableText(
            this@ConvertActivity,
            tipsStr,
            arrayOf<String>(feedback),
            arrayOf<ClickableSpan>(clickSpan),
            tipsTv
        )
        // These stay visible until resetConvertingUi hides them on retry.
        retryBtn.visibility = View.VISIBLE
        outBtn.visibility = View.VISIBLE
    }

    /**
     * 配置存储权限
     */
    fun showPermissionSettingDialog() {
        val dialogView = View.inflate(this, R.layout.dialog_permission_setting, null)
        val dialog: BaseDialog = BaseDialog.Builder(this).setView(dialogView).build()
        // Opening settings does not dismiss this dialog, so it is still showing when the user
        // returns.
        dialogView.findViewById<TextView>(R.id.permission_setting_btn)
            .setOnClickListener { v -> this.openAppSettings(v) }
        dialog.showDialog()
    }

    private fun openAppSettings(v: View) {
        val intent = Intent()
        // Starts the settings screen in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // The package URI points the details screen at this app.
        intent.data = Uri.fromParts("package", packageName, null)
        startActivity(intent)
    }

    /**
     * 空间不足弹窗
     */
    fun showSpaceNotEnoughDialog(needSpace: Long) {
        val dialogView = View.inflate(this, R.layout.dialog_free_size_not_enough, null)
        val dialog: BaseDialog = BaseDialog.Builder(this).setView(dialogView).build()
        dialogView.findViewById<TextView>(R.id.not_enough_title_tv).text =
            getString(R.string.size_not_enough_title, FormatUtil.formatSize(needSpace))
        dialogView.findViewById<TextView>(R.id.not_enough_ok)
            .setOnClickListener { v: View -> dismissDialog(dialog, v) }
        dialog.showDialog()
    }

    private fun dismissDialog(dialog: BaseDialog, v: View) {
        dialog.dismiss()
    }

    private fun onAuthResult(result: ActivityResult) {
        // RESULT_OK alone is not enough. The stored grant is re-read, so conversion starts only if
        // PermissionUtil now reports access. Leaving AuthPermissionActivity with back gives
        // RESULT_CANCELED and ends in the failure state.
        if (result.resultCode == RESULT_OK && PermissionUtil.hasLineDirPermission(this)) {
            convertVM.startConvert(this)
        } else {
            convertState = 0
            showConvertFailure()
        }
    }


}
