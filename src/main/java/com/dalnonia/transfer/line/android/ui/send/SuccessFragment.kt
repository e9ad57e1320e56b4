/*
 * Shows the result of a completed send with a star rating. The rating decides whether the review
 * button opens FeedbackActivity or the store review, and the out button returns to MainActivity.
 * Showing it logs a success event and calls ScreenWakeLock.acquire.
 */
package com.dalnonia.transfer.line.android.ui.send

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalnonia.base.component.BaseFragment
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.common.widget.StarRatingView
import com.dalnonia.transfer.line.main.MainActivity
import com.dalnonia.transfer.line.mine.FeedbackActivity
import unnamed.Analytics
import unnamed.AppLogger
import unnamed.NetworkHelper
import unnamed.ScreenWakeLock
import unnamed.StoreHelper

class SuccessFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.view_wifi_sned_transfer_success, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // findViewById may return null here, and the ?. call then leaves the button unwired
        // instead of throwing.
        view.findViewById<TextView>(R.id.transfer_success_out_btn)?.setOnClickListener {
            startActivity(Intent(requireActivity(), MainActivity::class.java))
        }

        val starView = view.findViewById<StarRatingView>(R.id.success_rating_view)
        view.findViewById<TextView>(R.id.transfer_success_review_btn)?.setOnClickListener {
            val score = starView.getStar()
            // Scores of 3 or less go to feedback, so 3 stars opens FeedbackActivity and 4 opens
            // the store review.
            if (score <= 3) {
                startActivity(Intent(requireActivity(), FeedbackActivity::class.java))
            } else {
                StoreHelper.openReview(requireActivity())
            }
        }
        ScreenWakeLock.acquire(requireActivity())
        NetworkHelper.instance
        Analytics.logEvent(context, "Android", "Android_Transfer_Suc", "")
        AppLogger.logAsync("send succeesd")
    }
}
