/*
 * Runs the sending side of a Wi-Fi Direct link: it scans for peers, lists them, follows group
 * formation and gates the move to TransferActivity on a subscription check. onCreate registers a
 * WifiP2PReceiver for four P2P broadcasts, initializes WifiP2pController and starts repeated
 * discovery. The receiver fills DeviceAdapter, enables the connect button when a listed peer is
 * CONNECTED, and opens a PeerSession through ConnectVM once a group forms. The connected flag is
 * set and cleared by the receiver and also cleared by ConnectStatusObserver; it decides whether
 * leaving needs confirmation. onDestroy unregisters the receiver, releases the controller, stops
 * the scheduler and queues a delayed ConnectVM disconnect.
 */
package com.dalnonia.transfer.line.android.ui.send

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.socket.utils.MessageUtils
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.android.adapter.DeviceAdapter
import com.dalnonia.transfer.line.android.ui.BasePermissionActivity
import com.dalnonia.transfer.line.android.vm.ConnectVM
import com.dalnonia.transfer.line.common.widget.TopBackBar
import com.dalnonia.transfer.line.jni.AuthHandler
import com.dalnonia.transfer.line.main.MainActivity
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import unnamed.AppLogger
import unnamed.BackgroundExecutor
import unnamed.BillingManager
import unnamed.DeviceInfoProvider
import unnamed.EmailValidator
import unnamed.EventTracker
import unnamed.FileLocator
import unnamed.LoginManager
import unnamed.PeerSession
import unnamed.PriceCallback
import unnamed.PurchaseCallback
import unnamed.ShopLauncher
import unnamed.SubscribeCallback
import unnamed.SubscriptionChecker
import unnamed.WifiP2pController

class WifiScanActivity : BasePermissionActivity(), View.OnClickListener {

    private lateinit var recyclerView: RecyclerView
    private var deviceAdapter: DeviceAdapter? = null
    private lateinit var btnConnect: Button
    private lateinit var connectVM: ConnectVM
    /**
     * Becomes true on the first formed group and false on group loss or when connectStatus drops
     * from CONNECTED; while true, back navigation goes through showBackDialog.
     */
    internal var connected = false
    private var receiver: WifiP2PReceiver? = null
    /**
     * Runs only the repeating discovery task from startScan; onDestroy stops it with shutdownNow.
     */
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Each assignment in the receiver's this-device branch runs ConnectStatusObserver.afterChange;
     * the starting value 3 differs from WifiP2pDevice.CONNECTED, so the first update cannot look
     * like a disconnect.
     */
    private var connectStatus: Int? by ConnectStatusObserver(3, this)

    private fun startScan() {
        // Discovery is requested again every 10 seconds after a 100 ms delay; found peers arrive
        // through WIFI_P2P_PEERS_CHANGED_ACTION in WifiP2PReceiver, not through this listener.
        scheduler.scheduleAtFixedRate({
            WifiP2pController.getInstance().discoverPeers(object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                }

                override fun onFailure(reason: Int) {
                }

            })
        }, 100, 10000, TimeUnit.MILLISECONDS)
    }

    private fun initViews() {
        findViewById<TopBackBar>(R.id.wifi_send_topbar).apply {
            setTitle(getString(R.string.wifi_send_title))
            setOnTopBarListener(object : TopBackBar.OnTopBarListener {
                // The top-bar back arrow follows the same rule as onBackPressed: confirm only
                // while connected.
                override fun onBack() {
                    if (connected) {
                        showBackDialog()
                    } else {
                        onBackPressed()
                    }
                }
            })
        }
        recyclerView = findViewById(R.id.rv_scan_device)
        btnConnect = findViewById(R.id.btn_connect_next)
        btnConnect.setOnClickListener(this)
        // Starts empty and is refilled through setList on each peers broadcast.
        deviceAdapter = DeviceAdapter(ArrayList())
        recyclerView.adapter = deviceAdapter
        recyclerView.layoutManager = LinearLayoutManager(this)
    }

    private fun initViewModel() {
        connectVM = ViewModelProvider(this).get(ConnectVM::class.java)
    }

    private fun registerWifiReceiver() {
        receiver = WifiP2PReceiver()
        val filter = IntentFilter()
        filter.apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        }
        // Paired with unregisterWifiReceiver in onDestroy, so P2P updates reach this activity only
        // during its lifetime.
        registerReceiver(receiver, filter)
    }

    private fun showBackDialog() {
        val view = View.inflate(this, R.layout.dialog_wifi_receive_back, null)
        val dialog = BaseDialog.Builder(this).setView(view).build()
        view.findViewById<TextView>(R.id.btn_wifi_receive_back_no).setOnClickListener {
            dialog.dismiss()
        }
        // Confirming goes to MainActivity and finishes this activity, which leads to onDestroy's
        // P2P teardown.
        view.findViewById<TextView>(R.id.btn_wifi_receive_back_yes).setOnClickListener {
            dialog.dismiss()
            navigateTo(MainActivity::class.java)
            finish()
        }
        dialog.showDialog()
    }

    private fun showDisconnectDialog() {
        val view = View.inflate(this, R.layout.dialog_disconnect_google, null)
        val dialog = BaseDialog.Builder(this).setView(view).build()
        view.findViewById<TextView>(R.id.disconnect_google_ok).setOnClickListener {
            dialog.dismiss()
        }
        dialog.showDialog()
    }

    private fun showSubscribeDialog() {
        val view = View.inflate(this, R.layout.dialog_subscribe, null)
        val dialog = BaseDialog.Builder(this).setView(view).build()
        val priceTv = view.findViewById<TextView>(R.id.pay_dialog_price_tv)
        // The callback's thread is not assumed, so the label is set through runOnUiThread; a null
        // or empty price falls back to a fixed dollar amount.
        BillingManager.instance
            .querySkuDetails("com_dalnonia_transfer_line_subscribe_year_2022_04_01_id", object :
                PriceCallback {
                override fun onResult(price: String?, currencyCode: String?) {
                    val showPrice = if (TextUtils.isEmpty(price)) "${"$"}14.99" else price
                    runOnUiThread {
                        priceTv.text = getString(R.string.pay_dialog_price, showPrice)
                    }
                }
            })
        view.findViewById<TextView>(R.id.pay_ios_buy_now).setOnClickListener {
            dialog.dismiss()
            EventTracker.logEvent(this, "Buy_Android", "Subscribe_buynow_A", "")
            // Only onSuccess moves on to TransferActivity; failure and cancel just record the
            // outcome with EventTracker and AppLogger.
            BillingManager.instance
                .purchaseSubscription(this, "com_dalnonia_transfer_line_subscribe_year_2022_04_01_id", object : PurchaseCallback {
                    override fun onFailure(msg: String?) {
                        EventTracker.logEvent(
                            this@WifiScanActivity,
                            "Buy_Android",
                            "Subscribe_failed_A",
                            msg
                        )
                        AppLogger.logAsync("pay failure : $msg")
                    }

                    override fun onCancel() {
                        EventTracker.logEvent(
                            this@WifiScanActivity,
                            "Buy_Android",
                            "Subscribe_cancel_A",
                            ""
                        )
                        AppLogger.logAsync("pay cancel")
                    }

                    override fun onSuccess() {
                        navigateTo(TransferActivity::class.java)
                        EventTracker.logEvent(this@WifiScanActivity, "Buy_Android", "Pay_Sccess_A", "")
                        AppLogger.logAsync("pay success")
                    }
                })
        }
        view.findViewById<TextView>(R.id.pay_ios_free_try).setOnClickListener {
            EventTracker.logEvent(this, "Buy_Android", "Subscribe_nothanks_A", "")
            dialog.dismiss()
        }
        // Switches from buying to entering an existing email and activation code.
        view.findViewById<TextView>(R.id.pay_have_code).setOnClickListener {
            dialog.dismiss()
            showRegisterDialog()
        }
        dialog.showDialog()
    }

    private fun showRegisterDialog() {
        val view = View.inflate(this, R.layout.dialog_register_active, null)
        val dialog = BaseDialog.Builder(this).setView(view).build()
        val emailEt = view.findViewById<EditText>(R.id.active_email_et)
        val codeEt = view.findViewById<EditText>(R.id.active_code_et)
        view.findViewById<TextView>(R.id.active_now_btn).setOnClickListener {
            val email = emailEt.text.toString().trim()
            val code = codeEt.text.toString().trim()
            // Both checks run on the UI thread before any loading indicator: an email rejected by
            // EmailValidator or a blank code shows a toast and stops.
            if (!EmailValidator.isValid(email)) {
                showToast(R.string.register_please_email_text)
                return@setOnClickListener
            }
            if (code.isBlank()) {
                showToast(R.string.register_please_code_text)
                return@setOnClickListener
            }
            showDefaultLoading()
            // AuthHandler.TS09FCFBDE is posted to BackgroundExecutor with the trimmed inputs, a
            // path from FileLocator and the device id; its integer result is handled back on the
            // UI thread after dismissing the loading indicator.
            BackgroundExecutor.getInstance().post {
                val res = AuthHandler.TS09FCFBDE(
                    email,
                    code,
                    FileLocator.resolve("properties.ini", this),
                    "4655",
                    DeviceInfoProvider.getDeviceId(this)
                )
                runOnUiThread {
                    dismissLoading()
                    AppLogger.logAsync("active code : $res")
                    // Only 0 stores email and code in LoginManager and proceeds. 403 to 406 show
                    // the invalid-code message, and any other value shows the generic failure.
                    when (res) {
                        0 -> {
                            LoginManager.saveEmail(this, email)
                            LoginManager.saveCode(this, code)
                            dialog.dismiss()
                            navigateTo(TransferActivity::class.java)
                        }
                        403, 404, 405, 406 -> showToastText(getString(R.string.register_code_invalid_text))
                        else -> showToast(R.string.register_active_failure_text)
                    }
                }
            }
        }
        // Opens a purchase page through ShopLauncher with a localized title while the register
        // dialog stays open.
        view.findViewById<TextView>(R.id.register_buy_now_btn).setOnClickListener {
            val title: String = getString(R.string.pay_dialog_buy_now)
            val url = "https://apis.shop.example/v1/cart?s=1&g[101698]=1&currency=USD&lang=en"
            ShopLauncher.open(this, url, title)
        }
        dialog.showDialog()
    }

    private fun unregisterWifiReceiver() {
        unregisterReceiver(receiver)
    }

    override fun onBackPressed() {
        if (connected) {
            showBackDialog()
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.btn_connect_next) {
            showDefaultLoading()
            // The result picks the next step: 2 shows the disconnect dialog, 1 or 4 opens
            // TransferActivity, 3 shows the subscription dialog, and any other value only removes
            // the loading indicator.
            SubscriptionChecker.check(this, "com_dalnonia_transfer_line_subscribe_year_2022_04_01_id", object :
                SubscribeCallback {
                override fun onResult(result: Int) {
                    dismissLoading()
                    if (result == 2) {
                        runOnUiThread {
                            AppLogger.logAsync("showDisconnectGoogleDialog")
                            showDisconnectDialog()

                        }
                    } else if (result == 1
                        || result == 4
                    ) {
                        runOnUiThread {
                            AppLogger.logAsync("start transfer")
                            navigateTo(TransferActivity::class.java)
                        }
                    } else if (result == 3) {
                        runOnUiThread {
                            showSubscribeDialog()
                            AppLogger.logAsync("show pay dialog")
                            EventTracker.logEvent(this@WifiScanActivity, "Buy_Android", "Buy_pop-up_A", "")
                        }
                    }
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_send)
        // The receiver is registered before initViews, but its onReceive runs on the main thread
        // after onCreate returns, so deviceAdapter and btnConnect are set by then.
        registerWifiReceiver()
        WifiP2pController.getInstance().initialize()
        startScan()
        initViewModel()
        initViews()
        AppLogger.logAsync("wifi send")
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterWifiReceiver()
        WifiP2pController.getInstance().release()
        scheduler.shutdownNow()
        // The ConnectVM disconnect runs one second later on BackgroundExecutor, after the receiver
        // is gone and the scheduler stopped.
        BackgroundExecutor.getInstance().postDelayed({
            connectVM.disconnect()
        }, 1000)
    }

    /**
     * Handles the four actions from registerWifiReceiver on the main thread; the state-changed
     * action is received but does nothing.
     */
    inner class WifiP2PReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> run {
                }
                WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> run {
                    val deviceList =
                        intent?.getParcelableExtra<WifiP2pDeviceList>(WifiP2pManager.EXTRA_P2P_DEVICE_LIST)
                    // The connect button is enabled only while some listed peer reports CONNECTED,
                    // so onClick's subscription check needs a formed link.
                    deviceAdapter!!.setList(deviceList?.deviceList?.toList())
                    val selected = deviceList?.deviceList!!.any {
                        it.status == WifiP2pDevice.CONNECTED
                    }
                    if (selected) {
                        btnConnect.isEnabled = true
                    } else {
                        btnConnect.isEnabled = false
                    }
                }
                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> run {
                    val wifiP2pInfo =
                        intent?.getParcelableExtra<WifiP2pInfo>(WifiP2pManager.EXTRA_WIFI_P2P_INFO)
                    // A session starts only when connected is still false, so repeated connection
                    // broadcasts do not open a second PeerSession; losing the group disconnects
                    // ConnectVM and clears the flag.
                    if (wifiP2pInfo?.groupFormed!!) {
                        if (!connected) {
                            MessageUtils.isRelease = false
                            connected = true
                            AppLogger.logAsync("wifi send connect")
                            PeerSession.getInstance()
                                .startSession(connectVM.connect(wifiP2pInfo, null))
                        }
                    } else {
                        connectVM.disconnect()
                        connected = false
                        AppLogger.logAsync("wifi send disconnect")
                    }
                }
                WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> run {
                    val wifiP2pDevice = intent?.getParcelableExtra<WifiP2pDevice>(
                        WifiP2pManager.EXTRA_WIFI_P2P_DEVICE
                    )
                    // This device's status goes to PeerSession first, then to connectStatus, whose
                    // observer handles a drop from CONNECTED.
                    PeerSession.getInstance().reportDeviceStatus(this@WifiScanActivity, wifiP2pDevice?.status)
                    connectStatus = wifiP2pDevice?.status
                }
            }
        }
    }
}
