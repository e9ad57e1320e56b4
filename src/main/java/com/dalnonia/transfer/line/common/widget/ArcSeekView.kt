/*
 * Draws a ring whose progress arc grows counter-clockwise from 12 o'clock over a full background
 * circle. Colours, stroke width, padding, ring size and maximum are read once from XML attributes,
 * and the drawing rectangle, paints and sweep gradient are built from them at construction.
 * Setting progress clamps it and redraws the view, and the two apply methods switch the arc
 * between the start gradient and solid endColor. Touches are consumed so users cannot change the
 * value.
 */
package com.dalnonia.transfer.line.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.dalnonia.transfer.line.R

class ArcSeekView(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {
    private var arcColor: Int = 0
    private var strokeWidth: Float = 0.toFloat()
    private var arcPadding: Float = 0.toFloat()
    /**
     * Side length of the square the ring is drawn in, taken from ring_size rather than the
     * measured view size; it also sets the gradient and rotation centre.
     */
    private var size: Float = 0.toFloat()
    /*
        渐变颜色值
    */
    private var startColor: Int = 0
    private var midColor: Int = 0
    private var endColor: Int = 0
    /**
     * Defaults to 100 when max_progress is unset; progress is divided by it, so a value of 0 would
     * give a NaN angle.
     */
    private var maxProgress: Float = 0.toFloat()

    private var arcRect: RectF? = null

    /**
     * Clamped to the range 0 to maxProgress, and each assignment redraws the view. With a maximum
     * of 100, setting 150 stores 100 and setting -5 stores 0.
     */
    var progress: Float = 0.toFloat()
        set(progress) {
            if (progress <= 0) {
                field = 0f
                invalidate()
                return
            }
            if (progress >= maxProgress) {
                field = maxProgress
                invalidate()
                return
            }
            field = progress
            invalidate()
        }

    /**
     * Rotating the canvas by 270 degrees turns the 3 o'clock zero angle to 12 o'clock.
     */
    private val startAngle = 270f
    private val sweepAngle = 360f

    private var backgroundColorPaint: Paint? = null
    private var progressPaint: Paint? = null

    init {
        // 1、获取Attributes
        readAttributes(attributeSet)
        // 2、构造画笔
        initPaints()
    }

    private fun readAttributes(attrs: AttributeSet) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.ArcSeekView)
        arcColor = array.getColor(R.styleable.ArcSeekView_unprogress_color, resources.getColor(R.color.black))
        strokeWidth = array.getDimension(R.styleable.ArcSeekView_border_width, 0f)
        arcPadding = array.getDimension(R.styleable.ArcSeekView_ring_padding, 0f)
        size = array.getDimension(R.styleable.ArcSeekView_ring_size, 0f)
        startColor = array.getColor(R.styleable.ArcSeekView_progress_start_color, resources.getColor(R.color.white))
        midColor = array.getColor(R.styleable.ArcSeekView_progress_center_color, resources.getColor(R.color.white))
        endColor = array.getColor(R.styleable.ArcSeekView_progress_end_color, resources.getColor(R.color.white))
        maxProgress = array.getFloat(R.styleable.ArcSeekView_max_progress, 100f)
        array.recycle()
    }

    private fun initPaints() {
        arcRect = RectF()
        // The stroke is centred on this rectangle, inset by half the padding on each side: size
        // 200 and padding 20 give a rectangle from 10 to 190.
        arcRect!!.left = arcPadding / 2
        arcRect!!.top = arcPadding / 2
        arcRect!!.right = size - arcPadding / 2
        arcRect!!.bottom = size - arcPadding / 2
        backgroundColorPaint = Paint()
        backgroundColorPaint!!.color = arcColor
        backgroundColorPaint!!.isAntiAlias = true
        backgroundColorPaint!!.style = Paint.Style.STROKE
        backgroundColorPaint!!.strokeWidth = strokeWidth
        backgroundColorPaint!!.strokeCap = Paint.Cap.ROUND // 设置画笔笔尖为圆角样式

        progressPaint = Paint()
        progressPaint!!.isAntiAlias = true
        progressPaint!!.style = Paint.Style.STROKE
        progressPaint!!.strokeWidth = strokeWidth
        progressPaint!!.strokeCap = Paint.Cap.ROUND // 设置画笔笔尖为圆角样式

        // Stops at 0.1, 0.3 and 0.8 of the turn, with startColor at both ends, so the gradient
        // returns to startColor away from the middle. Because the arc runs backwards, a fill
        // fraction f puts its tip at gradient position 1 − f: the tip shows startColor up to 20%,
        // reaches midColor at 70%, and is startColor again from 90%.
        val sweepGradient = SweepGradient(size / 2f, size / 2, intArrayOf(startColor, midColor, startColor), floatArrayOf(0.1f, 0.3f, 0.8f))
        progressPaint!!.setShader(sweepGradient)
    }

    fun applyEndGradient() {
        // All three stops are endColor, so the progress arc becomes one flat colour.
        val sweepGradient = SweepGradient(size / 2f, size / 2, intArrayOf(endColor, endColor, endColor), floatArrayOf(0.1f, 0.3f, 0.8f))
        progressPaint?.setShader(sweepGradient)
        invalidate()
    }

    fun applyStartGradient() {
        // Rebuilds the same shader as initPaints, undoing applyEndGradient.
        val sweepGradient = SweepGradient(size / 2f, size / 2, intArrayOf(startColor, midColor, startColor), floatArrayOf(0.1f, 0.3f, 0.8f))
        progressPaint?.setShader(sweepGradient)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The gradient is in canvas coordinates, so this rotation turns the gradient along with
        // the arcs.
        canvas.rotate(startAngle, size / 2f, size / 2)

        // draw backgroundColor arc
        canvas.drawArc(arcRect!!, 0f, sweepAngle, false, backgroundColorPaint!!)

        // draw progress arc
        val progressAngle = -sweepAngle * (progress / maxProgress)
        // A negative sweep draws counter-clockwise: progress 25 of 100 gives -90 degrees, an arc
        // from 12 o'clock to 9 o'clock.
        canvas.drawArc(arcRect!!, 0f, progressAngle, false, progressPaint!!)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returning true consumes every touch, so events do not reach views behind this one.
        return true//禁用滑动效果
    }

}
