/*
 * Shows the transfer-success screen with a star rating and two buttons. It forwards button taps to
 * the ReviewListener set through setOnReviewClickListener.
 */
package com.dalnonia.transfer.line.android.ui.receive

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.common.widget.StarRatingView

class ReceiveSucceedView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private val ratingView: StarRatingView
    /**
     * Stays null until setOnReviewClickListener is called, so taps made before then do nothing.
     */
    private var listener: ReviewListener? = null

    interface ReviewListener {
        fun onLowRating()
        fun onHighRating()

        fun onExit()
    }

    init {
        val view = inflate(context, R.layout.view_wifi_receive_transfer_success, this)
        ratingView = view.findViewById(R.id.success_rating_view)
        view.findViewById<TextView>(R.id.transfer_success_review_btn)?.setOnClickListener {
            // Three stars or fewer counts as low, so 3 calls onLowRating and 4 calls onHighRating.
            if (ratingView.getStar() <= 3) {
                listener?.onLowRating()
            } else {
                listener?.onHighRating()
            }
        }
        view.findViewById<TextView>(R.id.transfer_success_out_btn)?.setOnClickListener {
            listener?.onExit()
        }
    }

    fun setOnReviewClickListener(listener: ReviewListener) {
        this.listener = listener
    }
}
