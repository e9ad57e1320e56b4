/*
 * Shows a centre image ringed by three wave images that grow and fade together in an endless
 * 3-second loop. The layout is inflated into the view at construction, and the centre drawable
 * comes from the rippleCenter attribute or setRippleCenter. startAnimations creates the three
 * animator sets and keeps them in fields, and the attach and detach callbacks use those fields to
 * restart or cancel the sets.
 */
package com.dalnonia.transfer.line.common.widget

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView

import com.dalnonia.transfer.line.R

/**
 * Three wave images pulse around a centre image. Nothing animates until startAnimations is called,
 * and then only while the view is attached to a window.
 */
class RippleView(context: Context, attrs: AttributeSet): FrameLayout(context, attrs) {
    /**
     * Bound once in init from the inflated layout; the ids must exist in view_ripple, or the first
     * use of a null view fails.
     */
    private lateinit var centerImage: ImageView
    private lateinit var wave1Image: ImageView
    private lateinit var wave2Image: ImageView
    private lateinit var wave3Image: ImageView

    /**
     * Stay uninitialised until startAnimations runs, so every access outside it first checks
     * isInitialized.
     */
    private lateinit var waveAnimator1: AnimatorSet
    private lateinit var waveAnimator2: AnimatorSet
    private lateinit var waveAnimator3: AnimatorSet

    init {
        val typedArray = context.obtainStyledAttributes(attrs,R.styleable.RippleView)
        // When rippleCenter is unset the drawable is null and the centre stays empty.
        val centerDrawable = typedArray.getDrawable(R.styleable.RippleView_rippleCenter)
        typedArray.recycle()

        // Inflating with this as the root adds the layout's views directly to this FrameLayout, so
        // rootView is this view itself.
        val rootView = View.inflate(context, R.layout.view_ripple, this)
        centerImage = rootView.findViewById(R.id.iv_ripple_center)
        centerImage.setImageDrawable(centerDrawable)
        wave1Image = rootView.findViewById(R.id.iv_wave1)
        wave2Image = rootView.findViewById(R.id.iv_wave2)
        wave3Image = rootView.findViewById(R.id.iv_wave3)
    }

    /**
     * Each call builds three new sets and stores them in the fields. The sets have the same
     * settings and start together with no delay between them, so the three waves pulse in step.
     */
    fun startAnimations() {
        // 动画集合
        val animatorSet1 = AnimatorSet()
        // Scale grows from 1.0 to 1.25 while alpha drops from 1.0 to 0.3. With the default restart
        // mode, each loop jumps back to full size and opacity: at 1500 ms a wave is at scale 1.125
        // and alpha 0.65.
        val scaleXAnimator1: ObjectAnimator = ObjectAnimator.ofFloat(wave1Image, "scaleX", 1.0f, 1.25f).apply {
            repeatCount = ObjectAnimator.INFINITE
        }
        val scaleYAnimator1: ObjectAnimator = ObjectAnimator.ofFloat(wave1Image, "scaleY", 1.0f, 1.25f).apply {
            repeatCount = ObjectAnimator.INFINITE
        }
        val alphaAnimator1: ObjectAnimator = ObjectAnimator.ofFloat(wave1Image, "alpha", 1.0f , 0.3f).apply {
            repeatCount = ObjectAnimator.INFINITE
        }

        // playTogether starts all three animations of one wave at the same moment, so growth and
        // fading stay in sync.
        animatorSet1.playTogether(scaleXAnimator1, scaleYAnimator1, alphaAnimator1)
        // The set's duration replaces the duration of each child animator, so every animation in
        // the set lasts 3000 ms.
        animatorSet1.duration = 3000
        // A linear interpolator makes the growth and fading steady, with no easing at the ends of
        // each cycle.
        animatorSet1.interpolator = LinearInterpolator()
        animatorSet1.start()
        waveAnimator1 = animatorSet1

        val animatorSet2 = AnimatorSet()
        val scaleXAnimator2: ObjectAnimator = ObjectAnimator.ofFloat(wave2Image, "scaleX", 1.0f, 1.25f).apply {
            repeatCount = ObjectAnimator.INFINITE
        }
        val scaleYAnimator2: ObjectAnimator = ObjectAnimator.ofFloat(wave2Image, "scaleY", 1.0f, 1.25f).apply {
            repeatCount = ObjectAnimator.INFINITE
        }
        val alphaAnimator2: ObjectAnimator = ObjectAnimator.ofFloat(wave2Image, "alpha", 1.0f , 0.3f).apply {
            repeatCount = ObjectAnimator.INFINITE
        }
        animatorSet2.playTogether(scaleXAnimator2, scaleYAnimator2, alphaAnimator2)
        animatorSet2.duration = 3000
        animatorSet2.interpolator = LinearInterpolator()
        animatorSet2.start()
        waveAnimator2 = animatorSet2

        val animatorSet3 = AnimatorSet()
        val scaleXAnimator3: ObjectAnimator = ObjectAnimator.ofFloat(wave3Image, "scaleX", 1.0f, 1.25f).apply {
            repeatCount = ObjectAnimator.INFINITE
        }
        val scaleYAnimator3: ObjectAnimator = ObjectAnimator.ofFloat(wave3Image, "scaleY", 1.0f, 1.25f).apply {
            repeatCount = ObjectAnimator.INFINITE
        }
        val alphaAnimator3: ObjectAnimator = ObjectAnimator.ofFloat(wave3Image, "alpha", 1.0f , 0.3f).apply {
            repeatCount = ObjectAnimator.INFINITE
        }
        animatorSet3.playTogether(scaleXAnimator3, scaleYAnimator3, alphaAnimator3)
        animatorSet3.duration = 3000
        animatorSet3.interpolator = LinearInterpolator()
        animatorSet3.start()
        waveAnimator3 = animatorSet3

    }

    // The endless sets run only while the view is in a window: detaching cancels them and a
    // later attach starts them again.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // waveAnimator1 stands for all three because startAnimations assigns the three fields
        // together; the isStarted check keeps running sets from being started again.
        if (::waveAnimator1.isInitialized && !waveAnimator1.isStarted) {
            waveAnimator1.start()
            waveAnimator2.start()
            waveAnimator3.start()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The guard avoids touching the lateinit fields when startAnimations was never called.
        if (::waveAnimator1.isInitialized) {
            waveAnimator1.cancel()
            waveAnimator2.cancel()
            waveAnimator3.cancel()
        }
    }

    fun setOnCenterClickListener(listener: View.OnClickListener) {
        centerImage.setOnClickListener(listener)
    }

    fun setRippleCenter(resId: Int) {
        // Replaces any drawable set from the rippleCenter attribute.
        centerImage.setImageResource(resId)
    }

}
