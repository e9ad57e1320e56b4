/*
 * Runs the actual send and shows its progress. onViewCreated builds an UploadCallback, hooks up
 * the ViewModel's error and status LiveData, and starts the transfer through TransferVM. Outcomes
 * go to the host's TransferCallback: success, SD_SPACE_ERROR, SEND_ERROR, NO_SEARCH_DATA, or a
 * missing data permission. setCallback must run before the view is created, or these outcomes are
 * dropped. The transfer is stopped in onDestroy.
 */
package com.dalnonia.transfer.line.android.ui.send

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.dalnonia.base.component.BaseFragment
import com.dalnonia.socket.utils.MessageUtils
import com.dalnonia.socket.wrap.UploadCallback
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.android.vm.TransferVM
import unnamed.Analytics
import unnamed.AppLogger
import unnamed.FileSizeFormatter
import unnamed.ScreenWakeLock
import unnamed.TransferCallback
import unnamed.TransferError

class TransferFragment : BaseFragment() {
    private lateinit var transferVM: TransferVM
    private var callback: TransferCallback? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.view_wifi_transfer_progress, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the transfer when the fragment is destroyed, which includes the host replacing it
        // with the success or fail screen.
        transferVM.stopTransfer()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Released here while the progress is shown. Tapping the progress area acquires it again
        // for 2000 ms.
        ScreenWakeLock.release(requireActivity())
        Glide.with(this).run { load(R.mipmap.gif_transfer).into(view.findViewById<ImageView>(R.id.transfer_ios_gif_iv)) }
        val androidProgressBar = view.findViewById<ProgressBar>(R.id.transfer_ios_pb)
        val androidProgressTv = view.findViewById<TextView>(R.id.transfer_ios_progress_tv)

        // Scoped to this fragment, so the ViewModel lives as long as the fragment and not the
        // activity.
        transferVM = ViewModelProvider(this).get(TransferVM::class.java)

        val uploadCallback: UploadCallback = object : UploadCallback {

            override fun onUploadCount(count: Int) {}

            override fun onUploadStart(totalSize: Long) {
                AppLogger.logAsync("onUploadStart")
                // A null sdSize skips the check. For example, sdSize 500 MB against totalSize 800
                // MB reports SD_SPACE_ERROR carrying 500 MB, stops the transfer and returns, so
                // the event is logged once on either path.
                MessageUtils.sdSize?.let {
                    if (it < totalSize) {
                        callback?.onError(TransferError.SD_SPACE_ERROR.code(), it)
                        Analytics.logEvent(context, "Android", "Android_Transfer_Mermory", totalSize.let { FileSizeFormatter.format(it) })
                        transferVM.stopTransfer()
                        return
                    }
                }
                Analytics.logEvent(context, "Android", "Android_Transfer_Mermory", totalSize.let { FileSizeFormatter.format(it) })
            }

            override fun onUploadProgress(progressInPercentage: Int, speedInMBps: Long) {
                // Views are updated through runOnUiThread, and nothing is drawn if the fragment
                // has lost its activity.
                activity?.runOnUiThread {
                    androidProgressBar.progress = progressInPercentage
                    androidProgressTv.text = "$progressInPercentage%"
                }

                AppLogger.logAsync("send onUploadProgress$progressInPercentage")
            }

            override fun onUploadFinish(count: Long, currentFreeSpace: Long) {
                // count and currentFreeSpace are not used; the host only learns that the send
                // finished.
                callback?.onSuccess()
                AppLogger.logAsync("send onUploadFinish")
            }

            override fun onUploadFail() {
                callback?.onError(TransferError.SEND_ERROR.code(), null)
                AppLogger.logAsync("send onUploadFail")
            }
        }

        // The view is the lifecycle owner, so this observer goes with the fragment's view. Any
        // emission is reported as NO_SEARCH_DATA, whatever its value.
        transferVM.errorLiveData.observe(viewLifecycleOwner) {
            callback?.onError(TransferError.NO_SEARCH_DATA.code(), null)
        }

        // Any status emission is treated as a missing data permission and passed to
        // onNoPermission.
        transferVM.statusLiveData.observe(viewLifecycleOwner) {
            callback?.onNoPermission()
            AppLogger.logAsync("noDataPermission")
        }

        transferVM.startTransfer(uploadCallback, requireContext())

        // Each tap acquires the lock and schedules its own release 2000 ms later on the main
        // looper. activity?.let skips either step if the fragment is detached by then.
        view.findViewById<LinearLayout>(R.id.transfer_ios_progress_ll).setOnClickListener {
            activity?.let {
                ScreenWakeLock.acquire(it)
            }

            Handler(Looper.getMainLooper()).postDelayed({
                activity?.let {
                    ScreenWakeLock.release(it)
                }
            }, 2000)
        }
    }

    fun setCallback(callback: TransferCallback) {
        this.callback = callback
    }
}
