package com.dalnonia.base.widget.progress

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.dalnonia.base.R
import kotlin.math.cos
import kotlin.math.sin

@SuppressLint("ViewConstructor")
class LoadingView(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {
    private lateinit var paint: Paint
    private var innerRadius: Int = 0
    private var radius: Int = 0
    private var animator: ValueAnimator? = null
    private var frame = 0

    private fun updateFrame(view: View, valueAnimator: ValueAnimator) {
        frame = valueAnimator.animatedValue as Int
        view.invalidate()
    }

    init {
        readAttributes(context, attributeSet)
    }

    @SuppressLint("Recycle")
    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        val styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.LoadingView)
        val color = styledAttributes.getColor(R.styleable.LoadingView_color, resources.getColor(R.color.white))
        val strokeWidth = styledAttributes.getDimension(R.styleable.LoadingView_strokeWidth, 8f)
        styledAttributes.recycle()

        paint = Paint()
        paint.color = color

        paint.apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            this.strokeWidth = strokeWidth
        }

        createAnimator()
    }


    private fun createAnimator() {
        // Frames 0..7 pick one of eight spokes; a cycle takes 800 ms and repeats until
        // stopAnimation cancels it.
        animator = ValueAnimator.ofInt(0, 7).apply {
            duration = 800
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                updateFrame(this@LoadingView, it)
            }
        }

    }

    fun startAnimation() {
        animator?.start()
    }

    fun stopAnimation(){
        animator?.cancel()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // eight spokes around the centre; their alpha rotates with the animated frame
        (0 until 8).forEach {
            // Alpha wraps through 255: frame 3 on spoke 2 gives (3 + 2) * 31 = 155, while frame 7
            // on spoke 2 gives 9 * 31 % 255 = 24, so the brightest spoke steps around the circle.
            paint.alpha = (frame + it) * 31 % 255
            // Spokes sit 45 degrees (0.25 pi) apart, so eight of them close the circle.
            val rad = Math.PI * (0.25f * it)
            val startX = (radius + 8 + innerRadius * cos(rad)).toFloat()
            // Y is subtracted because canvas y grows downward; the centre (radius + 8) equals half
            // the measured width.
            val startY = (radius + 8 - innerRadius * sin(rad)).toFloat()
            val stopX = (radius + 8 + radius * cos(rad)).toFloat()
            val stopY = (radius + 8 - radius * sin(rad)).toFloat()
            canvas.drawLine(startX, startY, stopX, stopY, paint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // keep an 8px margin around the spokes
        radius = (measuredWidth / 2) - 8
        innerRadius = radius / 3 * 2
    }

}
