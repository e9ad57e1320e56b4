/*
 * Progress layout for a transfer: init loads an animated GIF into the image view with Glide, and
 * updateProgress moves the progress bar and shows the value as a percentage label.
 */
package com.dalnonia.transfer.line.ios.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.dalnonia.transfer.line.R

class TransferProgressView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var progressBar: ProgressBar? = null
    private var progressText: TextView? = null

    init {
        val view = inflate(context, R.layout.view_transfer_progress, this)
        progressBar = view.findViewById(R.id.transfer_ios_pb)
        progressText = view.findViewById(R.id.transfer_ios_progress_tv)

        val gif = view.findViewById<ImageView>(R.id.transfer_ios_gif_iv)
        Glide.with(this).load(R.mipmap.gif_transfer).into(gif)
    }

    /**
     * One integer drives both the bar and the label; for example, 42 sets the bar to 42 and the
     * text to "42%". ProgressBar keeps the value within its own range, but the label shows the raw
     * number.
     */
    fun updateProgress(progress: Int) {
        progressBar?.progress = progress
        progressText?.text = progress.toString() + "%"
    }

}
