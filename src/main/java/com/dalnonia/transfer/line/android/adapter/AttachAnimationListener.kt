/*
 * Starts the given animator when the view attaches to a window and cancels it on detach; a null
 * animator does nothing.
 */
package com.dalnonia.transfer.line.android.adapter

import android.animation.ObjectAnimator
import android.view.View

class AttachAnimationListener(private val animator: ObjectAnimator?) :
    View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        animator?.start()
    }

    override fun onViewDetachedFromWindow(v: View) {
        animator?.cancel()
    }
}
