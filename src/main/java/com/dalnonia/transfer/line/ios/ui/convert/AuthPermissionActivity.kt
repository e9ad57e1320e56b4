/*
 * Asks the user to grant a folder through the system document-tree picker and keeps the grant only
 * if the returned URI contains a fixed package name. A privacy-statement dialog appears when the
 * screen is created. Tapping the auth button starts the picker through permissionLauncher, and
 * every picker result goes to handleActivityResult. A matching URI is stored via PermissionUtil,
 * and the screen finishes with RESULT_OK for its caller. Any other outcome keeps the screen open
 * with a toast and a logged error or failure event.
 */
package com.dalnonia.transfer.line.ios.ui.convert

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.common.base.BasePageActivity
import com.dalnonia.transfer.line.common.utils.PermissionUtil
import com.dalnonia.transfer.line.common.widget.TopBackBar
import unnamed.EventLogger

class AuthPermissionActivity : BasePageActivity(), View.OnClickListener {
    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires.
     */
    val permissionLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        handleActivityResult(
            result
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_auth_permission)
        val topBar = findViewById<TopBackBar>(R.id.auth_top_bar)
        topBar.setTitle(getString(R.string.auth_permission_title))
        topBar.setOnTopBarListener(object : TopBackBar.OnTopBarListener {
            override fun onBack() {
                onBackPressed()
            }
        })
        findViewById<TextView>(R.id.btn_auth_permission).setOnClickListener(this)
        // Shown on every onCreate, including when the activity is recreated after a configuration
        // change.
        showPrivateStatementDialog()
    }

    /**
     * 隐私声明
     */
    fun showPrivateStatementDialog() {
        val dialogView = View.inflate(this, R.layout.dialog_private_statement, null)
        val dialog: BaseDialog = BaseDialog.Builder(this).setView(dialogView).build()
        dialogView.findViewById<TextView>(R.id.btn_private_statement_close)
            .setOnClickListener { v: View ->
                dismissDialog(
                    dialog,
                    v
                )
            }
        dialog.showDialog()
    }

    /**
     * The view argument is unused; the button's only effect is closing the dialog.
     */
    private fun dismissDialog(dialog: BaseDialog, v: View) {
        dialog.dismiss()
    }

    private fun handleActivityResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            // The pick is accepted only when the URI string contains the package name. A tree for
            // that package's folder passes, while a tree picked elsewhere, such as a downloads
            // folder, fails.
            if (result.data != null && result.data!!.data != null && result.data!!.data.toString()
                    .contains("jp.naver.line.android")
            ) {
                // 保存用户选择的 URI
                PermissionUtil.saveUriTree(this, result.data!!.data)
                // RESULT_OK is what ConvertActivity's onAuthResult checks. finish only schedules
                // closing, so the event below still gets logged.
                setResult(RESULT_OK)
                finish()
                EventLogger.logEvent(this, "Android_R_auth", "success", "")
                return
            }
            showToastText(getString(R.string.no_uri_permission))
            // The error label is the last 21 characters of the URI string, or "empty" if the
            // string is shorter. For a 60-character URI that is substring(39, 60). A null URI
            // becomes the text "null", which is 4 characters, so it also logs "empty".
            EventLogger.logEvent(
                this,
                "Android_R_auth",
                "error",
                if (!TextUtils.isEmpty(result.data?.data.toString()) && result.data?.data.toString().length >= 21) result.data?.data.toString()
                    .substring(
                        result.data?.data.toString().length - 21,
                        result.data?.data.toString().length
                    ) else "empty"
            )
        } else {
            // Cancelling the picker lands here. The screen stays open, so the user can tap the
            // button again.
            showToastText(getString(R.string.no_uri_permission))
            EventLogger.logEvent(this, "Android_R_auth", "failure", "")
        }
    }


    override fun onClick(v: View?) {
        if (v?.id == R.id.btn_auth_permission) {
            // ACTION_OPEN_DOCUMENT_TREE makes the user grant a whole directory, and the initial
            // URI aims the picker at the package's folder on primary external storage.
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            val initialUri =
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3AAndroid%2Fdata%2Fjp.naver.line.android")
            // EXTRA_INITIAL_URI exists only from API 26, so older versions open the picker at its
            // default location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri)
            }
            permissionLauncher.launch(intent)
            EventLogger.logEvent(this, "Android_R_auth", "request", "")
        }
    }

}
