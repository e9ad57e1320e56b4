/*
 * Guides the user from a start button towards a backup download. A subscription check decides
 * whether to pick a stored account, start a new login, show a disconnect notice or offer a
 * subscription. The subscription dialog loads a price, starts a purchase or opens an
 * activation-code dialog. That code is checked on a background executor and the result is handled
 * on the UI thread. A successful purchase or activation leads to the same account picker, which
 * saves the chosen account's id and token before opening DownLoadActivity. Choices and prices are
 * passed between listeners through ValueHolder objects.
 */
package com.dalnonia.transfer.line.ios.ui.download

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.common.base.BasePageActivity
import com.dalnonia.transfer.line.common.widget.TopBackBar
import com.dalnonia.transfer.line.ios.adapter.AccountSelectAdapter
import com.dalnonia.transfer.line.jni.AuthHandler
import unnamed.AccountItem
import unnamed.AccountPrefs
import unnamed.Analytics
import unnamed.AppLogger
import unnamed.BackgroundExecutor
import unnamed.BillingManager
import unnamed.DeviceIds
import unnamed.EmailValidator
import unnamed.FileLocator
import unnamed.ListSorter
import unnamed.PurchaseListener
import unnamed.RoomRepoProvider
import unnamed.SkuDetailsListener
import unnamed.StringUtils
import unnamed.SubscriptionCallback
import unnamed.SubscriptionChecker
import unnamed.TimeUtils
import unnamed.ValueHolder
import java.util.regex.Pattern

class BackupActivity : BasePageActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_backup)
        initViews()
    }

    /**
     * Wires the back bar to the normal back handling and the next button to the subscription
     * check. The loading indicator shown before the check is dismissed first in the callback,
     * whatever the code.
     */
    private fun initViews() {
        findViewById<TopBackBar>(R.id.backup_guide_topbar).also {
            it.setTitle(getString(R.string.backup_google_title))
            it.setOnTopBarListener(object : TopBackBar.OnTopBarListener{
                override fun onBack() {
                    onBackPressed()
                }
            })
        }

        findViewById<TextView>(R.id.backup_guide_next_btn).setOnClickListener {
            showDefaultLoading()
            // Codes other than 1 to 4 match no branch, so the loading indicator closes and the
            // user simply stays on this screen.
            SubscriptionChecker.checkSubscription(this, "com_dalnonia_transfer_line_subscribe_year_2022_04_01_id", object : SubscriptionCallback {
                override fun onResult(code: Int) {
                    dismissLoading()
                    when (code) {
                        // 1 and 4 continue with the stored accounts, or with a new login if there are none
                        1, 4 -> {
                            // The account query runs on the callback's own thread and only the
                            // navigation is posted to the UI thread. A null repository, DAO or
                            // list is treated like an empty list.
                            val accounts: List<AccountItem>? = RoomRepoProvider.get()?.dao()?.listAccounts()
                            runOnUiThread {
                                if (accounts == null || accounts.isEmpty()) {
                                    navigateTo(DriveLoginActivity::class.java)
                                } else {
                                    showAccountSelectDialog(accounts)
                                }
                            }
                        }
                        2 -> {
                            runOnUiThread { showDisconnectGoogleDialog() }
                        }
                        3 -> {
                            runOnUiThread { showSubscribeDialog() }
                        }
                    }
                }
            })
        }
    }

    /**
     * Callers pass a non-empty list, so after sorting, index 0 is always a real account. The list
     * is copied, so appending the add-account entry leaves the caller's list untouched. For
     * example, stored timestamps 100 and 300 become [300, 100, add-account] with 300 preselected.
     */
    private fun showAccountSelectDialog(accounts: List<AccountItem>) {
        val dialogView = View.inflate(this, R.layout.dialog_account_select, null)
        val dialog = BaseDialog.Builder(this).setView(dialogView).build()

        val accountListRv = dialogView.findViewById<RecyclerView>(R.id.account_select_rv)
        accountListRv.layoutManager = LinearLayoutManager(this)

        val addAccountText = getString(R.string.add_account_text)
        val showAccounts = mutableListOf<AccountItem>()
        showAccounts.addAll(accounts)
        if (showAccounts.size > 1) {
            ListSorter.sort(showAccounts, AccountDateComparator())
        }

        // Last entry stands for adding a new account
        showAccounts.add(AccountItem(addAccountText, null, null, 0L))
        // Shared between the adapter's listener and the confirm button. It starts on the first
        // entry, so confirming without a tap uses the newest account.
        val showAccountHolder = ValueHolder<AccountItem>()
        showAccountHolder.value = showAccounts[0]
        val accountAdapter = AccountSelectAdapter(showAccounts)
        accountAdapter.setOnSelectListener(AccountSelectListener(showAccountHolder))
        accountListRv.adapter = accountAdapter

        dialogView.findViewById<TextView>(R.id.account_select_cancel_btn).setOnClickListener {
            dialog.dismiss()
        }
        dialogView.findViewById<TextView>(R.id.account_select_confirm_btn).setOnClickListener {
            dialog.dismiss()
            // The add-account entry is recognised only by its email matching the add-account text,
            // since its name and token are null.
            if (showAccountHolder.value.email == addAccountText) {
                navigateTo(DriveLoginActivity::class.java)
                Analytics.logEvent(this, "Login_LINE", "google_choice", "add")
            } else {
                Analytics.logEvent(this, "Login_LINE", "google_choice", "exist")
                // A stored account without a token cannot be reused, so the user is sent to log in
                // again instead of going on to the download screen.
                if (showAccountHolder.value.token.isNullOrEmpty()) {
                    showToastText(getString(R.string.login_again_please))
                    navigateTo(DriveLoginActivity::class.java)
                    return@setOnClickListener
                }
                // The chosen id and token are written to preferences before the download screen
                // opens.
                AccountPrefs.store().saveAccountId(this, showAccountHolder.value.email)
                AccountPrefs.store().saveAccountToken(this, showAccountHolder.value.token)
                // The account is inserted again stamped with the current time, so the date
                // comparator sorts it ahead of older entries next time.
                val account =
                    AccountItem(showAccountHolder.value.email, showAccountHolder.value.name, showAccountHolder.value.token, System.currentTimeMillis())
                RoomRepoProvider.get()?.dao()?.insert(account)
                navigateTo(DownLoadActivity::class.java)
            }
        }
        dialog.showDialog()
    }

    /**
     * Only informs the user: the OK button closes the dialog and nothing else follows.
     */
    private fun showDisconnectGoogleDialog() {
        val dialogView = View.inflate(this, R.layout.dialog_disconnect_google, null)
        val dialog = BaseDialog.Builder(this).setView(dialogView).build()
        dialogView.findViewById<TextView>(R.id.disconnect_google_ok).setOnClickListener {
            dialog.dismiss()
        }
        dialog.showDialog()
    }

    /**
     * Price and currency start unset and are filled by the SKU query callback. The purchase
     * listeners and buy-now logging read whatever these holders contain at that moment.
     */
    private fun showSubscribeDialog() {
        var realPrice = ValueHolder<String>()
        var currency = ValueHolder<String?>()
        val dialogView = View.inflate(this, R.layout.dialog_subscribe, null)
        val dialog = BaseDialog.Builder(this).setView(dialogView).build()
        val dialogPriceTv = dialogView.findViewById<TextView>(R.id.pay_dialog_price_tv)
        BillingManager.instance.querySkuDetails("com_dalnonia_transfer_line_subscribe_year_2022_04_01_id", object : SkuDetailsListener{
            override fun onResult(prc: String?, ccy: String?) {
                // An empty or null price falls back to a fixed display string, so the dialog never
                // shows a blank price.
                val priceStr = if (TextUtils.isEmpty(prc)) "\$14.99" else prc!!
                runOnUiThread { dialogPriceTv.text = getString(R.string.pay_dialog_price, priceStr) }
                // Keep only the numeric part, starting at the first digit
                val matcher = Pattern.compile("[0-9]").matcher(priceStr)
                matcher.find()
                // For "$14.99" the first digit is at index 1, so realPrice becomes "14.99", while
                // the dialog shows the full string.
                realPrice.value = priceStr.substring(matcher.start())
                currency.value = ccy
            }
        })
        // The dialog closes before billing starts. The buy-now events are logged right after the
        // purchase request is handed to BillingManager.
        dialogView.findViewById<TextView>(R.id.pay_ios_buy_now).setOnClickListener {
            dialog.dismiss()
            val purchaseListener = object : PurchaseListener {
                override fun onSuccess() {
                    // On success the flow branches like an allowed subscription check, to the
                    // picker or to login. It then logs success with the stored price and currency.
                    val accounts: List<AccountItem>? = RoomRepoProvider.get()?.dao()?.listAccounts()
                    if (accounts != null && !accounts.isNullOrEmpty()) {
                        showAccountSelectDialog(accounts)
                    } else {
                        navigateTo(DriveLoginActivity::class.java)
                    }
                    Analytics.logEvent(this@BackupActivity, "Buy_iOS", "subscribe_ios_success", "")
                    Analytics.logEvent(this@BackupActivity, "Pay_Event", "ios", "")
                    Analytics.logPurchaseDone(this@BackupActivity, realPrice.value, currency.value)

                    AppLogger.logAsync("pay success")
                }

                // Cancel and failure both log a purchase end with the same price data. They leave
                // the user on this screen with the dialog already closed.
                override fun onCancel() {
                    Analytics.logEvent(this@BackupActivity, "Buy_iOS", "subscribe_ios_cancel", "")
                    Analytics.logPurchaseEnd(this@BackupActivity, realPrice.value, currency.value)
                    AppLogger.logAsync("pay cancel")
                }

                override fun onFailure(result: String?) {
                    Analytics.logEvent(this@BackupActivity, "Buy_iOS", "subscribe_ios_failure", result)
                    Analytics.logPurchaseEnd(this@BackupActivity, realPrice.value, currency.value)
                    AppLogger.logAsync("pay failure : $result")
                }
            }
            BillingManager.instance.purchaseSubscription(this@BackupActivity, "com_dalnonia_transfer_line_subscribe_year_2022_04_01_id", purchaseListener)
            Analytics.logEvent(this@BackupActivity, "Buy_iOS", "subscribe_ios_buynow", "")
            Analytics.logBuyNow(this@BackupActivity, realPrice.value, currency.value)
        }
        dialogView.findViewById<TextView>(R.id.pay_ios_free_try).setOnClickListener {
            Analytics.logEvent(this@BackupActivity, "Buy_iOS", "subscribe_ios_nothanks", "")
            dialog.dismiss()
        }
        // Replaces the subscription dialog with the activation-code dialog.
        dialogView.findViewById<TextView>(R.id.pay_have_code).setOnClickListener {
            dialog.dismiss()
            showRegisterActiveDialog()
        }
        dialog.showDialog()
    }

    private fun showRegisterActiveDialog() {
        val dialogView = View.inflate(this, R.layout.dialog_register_active, null)
        val dialog = BaseDialog.Builder(this).setView(dialogView).build()
        val emailEt = dialogView.findViewById<EditText>(R.id.active_email_et)
        val codeEt = dialogView.findViewById<EditText>(R.id.active_code_et)
        // Checks the trimmed email first, then the trimmed code. The first failure shows its toast
        // and nothing is sent.
        dialogView.findViewById<TextView>(R.id.active_now_btn).setOnClickListener {
            val email = emailEt.text.toString().trim()
            val code = codeEt.text.toString().trim()
            if (!EmailValidator.isValid(email)) {
                showToast(R.string.register_please_email_text)
                return@setOnClickListener
            }
            if (StringUtils.isEmpty(code)) {
                showToast(R.string.register_please_code_text)
                return@setOnClickListener
            }
            showDefaultLoading()
            // The check runs on a background executor while the dialog stays open, so a rejected
            // code can be corrected and tried again.
            BackgroundExecutor.get().execute { activateCode(email, code, dialog) }
        }
        dialogView.findViewById<TextView>(R.id.register_buy_now_btn).setOnClickListener {
            // Opens an external purchase page through a view intent, leaving the activation dialog
            // open underneath.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://apis.shop.example/v1/cart?s=1&g[101698]=1&currency=USD&lang=en")))
        }
        dialog.showDialog()
    }

    private fun activateCode(email: String, code: String, dialog: BaseDialog) {
        // Runs off the UI thread. It locates a config file and passes it, with the email, code, a
        // fixed string and the device id, to the native AuthHandler call. It then posts the
        // integer result back to the UI thread.
        val configFile = FileLocator.find("properties.ini", this@BackupActivity)
        val result: Int = AuthHandler.TS09FCFBDE(email, code, configFile, "4655", DeviceIds.get(this@BackupActivity))
        runOnUiThread { onActivationResult(result, email, code, dialog) }
    }

    /**
     * Dismisses the loading indicator before anything else, because showDefaultLoading was called
     * before the background task started, whatever the result turns out to be.
     */
    private fun onActivationResult(result: Int, email: String, code: String, dialog: BaseDialog) {
        dismissLoading()
        AppLogger.logAsync("active code : $result")
        // 0 means the code was accepted; 403 to 406 reject the code itself
        when (result) {
            // Only on success are the email and code saved and the dialog closed. The same
            // empty-or-not account check as the subscription path then chooses login or the
            // picker.
            0 -> {
                AccountPrefs.store().saveEmail(this@BackupActivity, email)
                AccountPrefs.store().saveCode(this@BackupActivity, code)
                dialog.dismiss()
                val accounts: List<AccountItem>? = RoomRepoProvider.get()?.dao()?.listAccounts()
                if (accounts == null || accounts.isEmpty()) {
                    navigateTo(DriveLoginActivity::class.java)
                } else {
                    showAccountSelectDialog(accounts)
                }
            }
            // Any result that is neither 0 nor 403 to 406, including unexpected codes, shows the
            // generic activation failure message.
            403,
            404,
            405,
            406 -> showToastText(getString(R.string.register_code_invalid_text))
            else -> showToast(R.string.register_active_failure_text)
        }
    }


    /**
     * Passes the adapter's selection to the holder that the confirm button reads. It keeps no
     * other state, so the last tap wins.
     */
    class AccountSelectListener(private val showAccountHolder: ValueHolder<AccountItem>) :
        AccountSelectAdapter.OnAccountSelectListener {
        override fun onAccountSelected(account: AccountItem) {
            showAccountHolder.value = account
        }
    }

    // Newest accounts first
    class AccountDateComparator : Comparator<AccountItem> {
        /**
         * Passes o2 before o1, reversing the argument order given to TimeUtils.compare. With
         * timestamps 100 and 300, the 300 account comes first.
         */
        override fun compare(o1: AccountItem, o2: AccountItem): Int {
            return TimeUtils.compare(o2.timestamp, o1.timestamp)
        }
    }
}
