/*
 * Shows the failure screen of a send. The host writes errorCode and freeSpace before attaching
 * this fragment, and onViewCreated turns them into a tip, toast, retry visibility and log entries
 * through updateErrorState. Retry hands control back to the host through TransferCallback.onRetry
 * when the device reports a connected state. Otherwise it opens WifiScanActivity and closes the
 * host activity. The other button opens FeedbackActivity.
 */
package com.dalnonia.transfer.line.android.ui.send

import android.content.Intent
import android.net.wifi.p2p.WifiP2pDevice
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalnonia.base.component.BaseFragment
import com.dalnonia.socket.utils.MessageUtils
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.mine.FeedbackActivity
import unnamed.Analytics
import unnamed.AppLogger
import unnamed.FileSizeFormatter
import unnamed.NetworkHelper
import unnamed.ScreenWakeLock
import unnamed.TransferCallback
import unnamed.TransferError

class FailFragment : BaseFragment() {
    lateinit var tipOne: TextView
    lateinit var btnRetry: TextView
    lateinit var outButton: TextView
    /**
     * Set by the host before the view exists. It stays null if the fragment is shown without an
     * error, and then no tip is applied.
     */
    var errorCode: Int? = null
    /**
     * Free space passed along with SD_SPACE_ERROR; the other codes ignore it.
     */
    var freeSpace: Long? = null
    private var callback: TransferCallback? = null

    fun setCallback(callback: TransferCallback) {
        this.callback = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.view_transfer_failed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        tipOne = view.findViewById(R.id.transfer_failed_tip_one)
        btnRetry = view.findViewById<TextView>(R.id.transfer_failed_retry).apply {
            setOnClickListener {
                // activity is null once the fragment is detached, and then the tap does nothing.
                activity?.let { ctx ->
                    val state = NetworkHelper.instance.state(context)
                    // NetworkHelper's state is compared with WifiP2pDevice.CONNECTED. Any other
                    // state means the link is gone, so a retry in place is not attempted.
                    if (state == WifiP2pDevice.CONNECTED) {
                        // The MessageUtils flag is cleared before the host swaps the transfer
                        // screen back in.
                        MessageUtils.isRelease = false
                        callback?.onRetry()
                    } else {
                        startActivity(Intent(ctx, WifiScanActivity::class.java))
                        ctx.finish()
                    }
                }
            }
        }

        outButton = view.findViewById<TextView>(R.id.transfer_failed_out_btn).apply {
            setOnClickListener { startActivity(Intent(activity, FeedbackActivity::class.java)) }
            text = getString(R.string.failed_connect_feed_back)
        }

        // Applied here rather than by the host, because tipOne and btnRetry are only bound once
        // the view is inflated.
        errorCode?.let {
            updateErrorState(it, freeSpace)
        }
        ScreenWakeLock.acquire(requireActivity())
    }

    // Shows the tip for the given sending error
    fun updateErrorState(errorCode: Int, freeSpace: Long?) {
        when (errorCode) {
            TransferError.DISCONNECT.code() -> {
                tipOne.text = getString(R.string.wifi_disconnect_error_tip_one)
                btnRetry.visibility = View.VISIBLE
                AppLogger.logAsync("send DISCONNECT")
                showToastRes(R.string.wifi_disconnect_error_toast)
                Analytics.logEvent(context, "Android", "Android_Transfer_Fail", "NoConnect")
            }
            // With a null freeSpace this branch changes nothing, so the layout's default tip and
            // retry visibility remain.
            TransferError.SD_SPACE_ERROR.code() -> {
                freeSpace?.let {
                    tipOne.text = getString(R.string.wifi_sd_space_error, FileSizeFormatter.format(freeSpace))
                    btnRetry.visibility = View.VISIBLE
                    showToastRes(R.string.wifi_sd_space_error_toast)
                    AppLogger.logAsync("send SD_SPACE_ERROR")
                    Analytics.logEvent(context, "Android", "Android_Transfer_Fail", "NoMermory")
                }
            }
            // SEND_ERROR and NO_SEARCH_DATA hide retry and show no toast. An unknown code matches
            // no branch and leaves the view unchanged.
            TransferError.SEND_ERROR.code() -> {
                tipOne.text = getString(R.string.wifi_send_error)
                btnRetry.visibility = View.GONE
                AppLogger.logAsync("send SEND_ERROR")
                Analytics.logEvent(context, "Android", "Android_Transfer_Fail", "")
            }
            TransferError.NO_SEARCH_DATA.code() -> {
                tipOne.text = getString(R.string.wifi_no_search_error)
                btnRetry.visibility = View.GONE
                AppLogger.logAsync("send NO_SEARCH_DATA")
                Analytics.logEvent(context, "Android", "Android_Transfer_Fail", "NoLineData")
            }
        }
    }
}
