/*
 * Receives files over Wi-Fi Direct: it listens for peer-to-peer connection and this-device
 * broadcasts, starts peer discovery, and once a group forms passes the connection info and a
 * FileDownloader to ConnectVM. The downloader's callbacks post state codes that applyState turns
 * into exactly one visible panel out of connect, transferring, succeed and error. The flags
 * succeeded, transferring and downloadFinished are shared by the receiver, the callbacks and the
 * back handling. They decide whether an error may replace the current panel and whether leaving
 * needs confirmation. Teardown releases the helper, unregisters the receiver and schedules the
 * disconnect one second later.
 */
package com.dalnonia.transfer.line.android.ui.receive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.ViewModelProvider

import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.socket.download.FileDownloader
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.android.ui.BasePermissionActivity
import com.dalnonia.transfer.line.android.vm.ConnectVM
import com.dalnonia.transfer.line.common.widget.TopBackBar
import com.dalnonia.transfer.line.main.MainActivity
import com.dalnonia.transfer.line.mine.FeedbackActivity

import unnamed.AppLogger
import unnamed.ConnectionHolder
import unnamed.PreferenceStore
import unnamed.RatingHelper
import unnamed.TaskScheduler
import unnamed.TransferState
import unnamed.WifiP2pHelper

/**
 * Implements ReviewListener so the succeed panel's rating buttons call back into this activity.
 */
class WifiReceiveActivity : BasePermissionActivity(), ReceiveSucceedView.ReviewListener {

    private lateinit var connectView: ReceiveConnectView
    private lateinit var connectVM: ConnectVM
    private lateinit var receiver: WifiP2PReceiver
    private lateinit var topBar: TopBackBar
    private lateinit var transferringView: ReceiveTransferView
    private lateinit var succeedView: ReceiveSucceedView
    private lateinit var errorView: ReceiveErrorView

    /**
     * Set to true only after onAllDone reports no error and never reset here; while it is false
     * and the device is connected, back press asks for confirmation.
     */
    private var downloadFinished: Boolean = false
    /**
     * True only while the succeed panel is shown; it stops a later ERROR from hiding that panel.
     */
    private var succeeded: Boolean = false
    /**
     * Becomes true once the total size arrives and is reset whenever a new group forms; it arms
     * the error paths in onStart and on disconnect.
     */
    private var transferring: Boolean = false
    // Last WifiP2pDevice status reported for this device
    private var deviceStatus: Int = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_receive)
        // The receiver is registered before the views and view model exist. It relies on
        // broadcasts being delivered on the main thread after onCreate returns, because onReceive
        // touches connectView and connectVM.
        registerP2pReceiver()
        initViewModel()
        initViews()
        discoverPeers()
        AppLogger.logAsync("wifi receive")
    }

    /**
     * Both listener results are ignored; found peers and connections are only seen through the
     * registered broadcasts.
     */
    private fun discoverPeers() {
        WifiP2pHelper.instance.discoverPeers(object : WifiP2pManager.ActionListener {
            override fun onSuccess() {}
            override fun onFailure(reason: Int) {}
        })
    }

    private fun initViews() {
        topBar = findViewById(R.id.receive_topbar)
        topBar.setTitle(getString(R.string.transfer_data))
        topBar.setOnTopBarListener(object : TopBackBar.OnTopBarListener {
            override fun onBack() {
                // Leaves directly after success or before any data has arrived, otherwise asks
                // first; onBackPressed can still open the same dialog based on deviceStatus.
                if (succeeded || !transferring) {
                    onBackPressed()
                } else {
                    openBackDialog()
                }
            }
        })
        connectView = findViewById(R.id.receive_connect_view)
        transferringView = findViewById(R.id.receive_transferring)
        succeedView = findViewById(R.id.receive_succeed)
        succeedView.setOnReviewClickListener(this)
        errorView = findViewById(R.id.receive_error)
        connectView.findViewById<Button>(R.id.btn_connect_retry).setOnClickListener(::onRetryClick)
        // The screen starts on the connect panel.
        postState(TransferState.CONNECTING.code)
    }

    private fun initViewModel() {
        connectVM = ViewModelProvider(this).get(ConnectVM::class.java)
    }

    private fun registerP2pReceiver() {
        receiver = WifiP2PReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(receiver, intentFilter)
    }

    private fun openBackDialog() {
        val view = View.inflate(this, R.layout.dialog_wifi_receive_back, null)
        val dialog = BaseDialog.Builder(this).setView(view).build()
        view.findViewById<TextView>(R.id.btn_wifi_receive_back_no).setOnClickListener {
            dialog.dismiss()
        }
        view.findViewById<TextView>(R.id.btn_wifi_receive_back_yes).setOnClickListener {
            // Confirming dismisses the dialog before leaving, so it is not shown while the
            // activity finishes.
            dialog.dismiss()
            navigateTo(MainActivity::class.java)
            finish()
        }
        dialog.showDialog()
    }

    /**
     * Downloader callbacks can arrive off the UI thread; runOnUiThread runs the change at once on
     * the UI thread or queues it there.
     */
    private fun postState(state: Int) {
        runOnUiThread {
            applyState(state)
        }
    }

    /**
     * Each branch sets one panel VISIBLE and the other three GONE; an unknown code changes
     * nothing.
     */
    private fun applyState(state: Int) {
        if (state == TransferState.TRANSFERRING.code) {
            topBar.setTitle(getString(R.string.transfer_data))
            transferringView.visibility = View.VISIBLE
            connectView.visibility = View.GONE
            succeedView.visibility = View.GONE
            errorView.visibility = View.GONE
            succeeded = false
            AppLogger.logAsync("receive transferring")
        } else if (state == TransferState.SUCCEED.code) {
            topBar.setTitle(getString(R.string.transfer_data))
            transferringView.visibility = View.GONE
            connectView.visibility = View.GONE
            succeedView.visibility = View.VISIBLE
            errorView.visibility = View.GONE
            succeeded = true
            AppLogger.logAsync("receive succeed")
        } else if (state == TransferState.ERROR.code) {
            // A disconnect or error after success is ignored, so the succeed panel with its rating
            // buttons stays up.
            if (!succeeded) {
                topBar.setTitle(getString(R.string.transfer_data))
                transferringView.visibility = View.GONE
                connectView.visibility = View.GONE
                succeedView.visibility = View.GONE
                errorView.visibility = View.VISIBLE
                AppLogger.logAsync("receive error")
            }
        } else if (state == TransferState.CONNECTING.code) {
            // Going back to connecting clears succeeded, so a later error can be shown again.
            succeeded = false
            topBar.setTitle(getString(R.string.transfer_data))
            transferringView.visibility = View.GONE
            connectView.visibility = View.VISIBLE
            succeedView.visibility = View.GONE
            errorView.visibility = View.GONE
            AppLogger.logAsync("receive error")
        }
    }

    override fun onLowRating() {
        startActivity(Intent(this, FeedbackActivity::class.java))
    }

    override fun onExit() {
        // Starts MainActivity without finishing this activity.
        startActivity(Intent(this, MainActivity::class.java))
    }

    override fun onHighRating() {
        RatingHelper.rate(this)
    }

    override fun onBackPressed() {
        // Confirmation is needed only while the device reports CONNECTED and the download has not
        // finished cleanly.
        if (deviceStatus == WifiP2pDevice.CONNECTED && !downloadFinished) {
            openBackDialog()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * An inner class, so it can read and write the activity's flags and views directly.
     */
    inner class WifiP2PReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                    val wifiP2pInfo =
                        intent.getParcelableExtra<WifiP2pInfo>(WifiP2pManager.EXTRA_WIFI_P2P_INFO)
                    // The extra is assumed present; a formed group starts a new receive session
                    // with fresh flags.
                    if (wifiP2pInfo!!.groupFormed) {
                        succeeded = false
                        transferring = false
                        AppLogger.logAsync("wifi receive connect")
                        // The stored "wifiData" path is only read on Android R and later; on older
                        // versions it is null.
                        val downloadPath =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) PreferenceStore.getString(
                                this@WifiReceiveActivity,
                                "wifiData"
                            ) else null
                        val file: DocumentFile? =
                            if (downloadPath != null && downloadPath.startsWith("content://")) {
                                DocumentFile.fromTreeUri(
                                    this@WifiReceiveActivity,
                                    Uri.parse(downloadPath)
                                )!!
                            } else {
                                null
                            }
                        // The manager returned by connect is published through ConnectionHolder
                        // and cleared again in onDestroy.
                        var connectionManager = connectVM.connect(
                            wifiP2pInfo,
                            FileDownloader(
                                this@WifiReceiveActivity,
                                file, object : FileDownloader.DownloadCallback {
                                    override fun onProgress(progress: Int) {

                                    }

                                    override fun onAllProgress(progress: Int) {
                                        AppLogger.logAsync("receive onDownloadProgress $progress")
                                    }

                                    // The first size report switches to the transferring panel and
                                    // sets transferring, so disconnects and restarts now count as
                                    // failures.
                                    override fun onTotalSize(fileSize: Long) {
                                        postState(TransferState.TRANSFERRING.code)
                                        transferring = true
                                        AppLogger.logAsync("receive size $fileSize")
                                    }

                                    override fun onStart() {
                                        // A new start while a transfer is already running and not
                                        // yet successful is shown as an error.
                                        if (!succeeded && transferring) {
                                            postState(TransferState.ERROR.code)
                                        }
                                    }

                                    override fun onError(err: String) {
                                        postState(TransferState.ERROR.code)
                                        AppLogger.logAsync("receive onError $err")
                                    }

                                    override fun onAllDone(isError: Boolean) {
                                        // On failure downloadFinished stays false, so back press
                                        // still asks for confirmation while connected.
                                        if (isError) {
                                            postState(TransferState.ERROR.code)
                                            return
                                        }
                                        postState(TransferState.SUCCEED.code)
                                        // Set after SUCCEED is posted; from here on back press no
                                        // longer asks.
                                        downloadFinished = true
                                        AppLogger.logAsync("receive onDownLoadFinish")
                                    }

                                    override fun onFileStart(fileName: String, size: Long) {
                                    }

                                    override fun onFileDone(isError: Boolean) {
                                    }

                                }
                            ))
                        ConnectionHolder.instance.setConnectionManager(connectionManager)
                    } else {
                        // Losing the group before any size arrived is only logged, and the connect
                        // panel stays visible.
                        if (!succeeded && transferring) {
                            postState(TransferState.ERROR.code)
                        }
                        AppLogger.logAsync("receive disconnect")
                    }
                }
                WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {
                    val wifiDevice =
                        intent.getParcelableExtra<WifiP2pDevice>(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE)
                    // The status is stored for onBackPressed and shown on the connect panel.
                    deviceStatus = wifiDevice!!.status
                    connectView.updateStatus(deviceStatus)
                }
            }
        }
    }

    /**
     * Retry only restarts discovery; panels and flags are left as they are.
     */
    private fun onRetryClick(view: View) {
        discoverPeers()
    }

    override fun onDestroy() {
        super.onDestroy()
        WifiP2pHelper.instance.release()
        unregisterReceiver(receiver)
        // The disconnect runs one second after destruction through the scheduler; the lambda keeps
        // connectVM reachable until then.
        TaskScheduler.instance.postDelayed({
            connectVM.disconnect()
        }, 1000)
        // The holder is cleared at once, before the delayed disconnect runs.
        ConnectionHolder.instance.setConnectionManager(null)
    }
}
