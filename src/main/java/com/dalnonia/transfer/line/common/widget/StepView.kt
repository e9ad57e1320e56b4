/*
 * Draws a fixed three-step progress bar as a row of arrow-shaped segments: completed steps before
 * currentStep, the current step, then pending steps after it. Construction reads styled
 * attributes, then builds the paths, paints and icon bitmap. onDraw first lays out the three
 * filled shapes and records each shape's center. A second pass then draws a scaled icon on
 * completed steps, stepText on the current step and the step number on pending ones. Every width
 * comes from the view width alone, and the current step's body takes half of it.
 */
package com.dalnonia.transfer.line.common.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.dalnonia.transfer.line.R

/**
 * Only the attribute constructor reads attributes; both constructors create the paths and paints
 * that onDraw dereferences with !!.
 */
class StepView : View {
    /**
     * Without attributes, the colors stay 0, stepText stays empty and iconSize stays 0, so the
     * icon source rectangle has no area.
     */
    constructor(context: Context) : super(context) {
        initPaints()
    }


    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        // Attributes must be read before initPaints, because iconSrcRect is sized from iconSize;
        // in the reverse order the source rectangle would be 0 by 0.
        readAttributes(attributeSet)
        initPaints()
    }

    private var activeColor = 0
    private var inactiveColor = 0
    private var inactiveTextColor = 0
    private var backgroundColor = 0
    private var activeTextSize = 0f
    private var inactiveTextSize = 0f
    private var currentStep = 0
    private var stepText: String = ""
    private var iconSize = 0f

    private var doneStepPath: Path? = null
    private var currentStepPath: Path? = null
    private var pathPaint: Paint? = null
    private var textPaint: Paint? = null

    private var iconBitmap: Bitmap? = null
    private var iconPaint: Paint? = null
    private var indicatorRect: Rect? = null
    private var iconSrcRect: Rect? = null

    private fun readAttributes(set: AttributeSet) {
        val array = context.obtainStyledAttributes(set, R.styleable.StepView)
        // Colors fall back to resource colors when the attribute is absent, while the text and
        // icon sizes below fall back to 0.
        activeColor = array.getColor(R.styleable.StepView_select_bg_color, resources.getColor(R.color.step_yellow))
        inactiveColor = array.getColor(R.styleable.StepView_normal_bg_color, resources.getColor(R.color.step_gray))
        inactiveTextColor = array.getColor(R.styleable.StepView_unselect_text_color, resources.getColor(R.color.text_content))

        activeTextSize = array.getDimension(R.styleable.StepView_select_text_size, 0f)
        inactiveTextSize = array.getDimension(R.styleable.StepView_normal_text_size, 0f)
        // This is the zero-based index of the current step; any value of 3 or more draws all three
        // steps as completed.
        currentStep = array.getInt(R.styleable.StepView_select_index, 0)
        // select_text has no default: if the attribute is missing, getString returns null and the
        // !! throws.
        stepText = array.getString(R.styleable.StepView_select_text)!!
        iconSize = array.getDimension(R.styleable.StepView_icon_size, 0f)
        array.recycle()
    }

    private fun initPaints() {

        // The background is always white whatever the attributes say, and onDraw also uses it as
        // the current step's text color.
        backgroundColor = resources.getColor(R.color.white)
        doneStepPath = Path()
        currentStepPath = Path()


        pathPaint = Paint().apply {
            isAntiAlias = true
            // This color is replaced before every drawPath in onDraw.
            color = inactiveColor
        }

        textPaint = Paint().apply {
            isAntiAlias = true
            strokeWidth = 5f
            style = Paint.Style.FILL
        }

        iconBitmap = BitmapFactory.decodeResource(resources, R.mipmap.pass_step_icon)
        iconPaint = Paint()
        // The source rectangle takes the top-left iconSize-by-iconSize pixel region of the bitmap,
        // which onDraw scales into each indicator square.
        iconSrcRect = Rect(0,0,iconSize.toInt(), iconSize.toInt())

    }


    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.drawColor(backgroundColor)

        val centerPoints = mutableListOf<IntArray>()

        // Division happens before multiplication, so widths are whole multiples of width/90; at
        // width 900 this gives a 40 px tip, and widths under 90 give 0.
        val pathCornerWidth = width / 90 * 4

        val currentStepWidth = width / 2

        val doneStepWidth = width / 90 * 1

        // The distance is chosen so that two completed bodies, the current body, one tip and two
        // gaps of doneStepWidth fill the width: at 900, (900-40-450-20)/2 = 195, and
        // 2*195+450+40+20 = 900.
        val doneStepDistance = (width - pathCornerWidth - currentStepWidth - doneStepWidth * 2) / 2

        // Each iteration appends exactly one center, so centerPoints always holds three entries
        // for the second loop.
        for (i in 0..2) {
            if (i < currentStep) {
                pathPaint?.color = inactiveColor
                // Completed segment i starts at (doneStepDistance+doneStepWidth)*i (205*i at width
                // 900), is doneStepDistance wide, and ends in a tip pointing right at mid-height.
                doneStepPath?.moveTo(((doneStepDistance + doneStepWidth) * i).toFloat(), 0F)
                doneStepPath?.lineTo(((doneStepDistance + doneStepWidth) * i + doneStepDistance).toFloat(), 0F)
                doneStepPath?.lineTo(((doneStepDistance + doneStepWidth) * i + doneStepDistance + pathCornerWidth).toFloat(), (height / 2).toFloat())
                doneStepPath?.lineTo(((doneStepDistance + doneStepWidth) * i + doneStepDistance).toFloat(), height.toFloat())
                doneStepPath?.lineTo(((doneStepDistance + doneStepWidth) * i).toFloat(), height.toFloat())
                // Only the first segment has a flat left edge; later ones get a notch that the
                // previous segment's tip points into.
                if (i != 0)
                    doneStepPath?.lineTo(((doneStepDistance + doneStepWidth) * i + pathCornerWidth).toFloat(), (height / 2).toFloat())
                doneStepPath?.close()

                canvas?.drawPath(doneStepPath!!, pathPaint!!)
                // The center x is the middle of body plus tip: for i=1 at width 900, 205 +
                // (195+40)/2 = 322.
                val indicatorCenterX = ((doneStepDistance + doneStepWidth) * i + (doneStepDistance + pathCornerWidth) / 2).toInt()
                val circleCenter = IntArray(2)
                circleCenter[0] = indicatorCenterX
                circleCenter[1] = height / 2
                centerPoints.add(circleCenter)
            } else if (i == currentStep) {
                pathPaint?.color = activeColor
                currentStepPath?.moveTo(((doneStepDistance + doneStepWidth) * i).toFloat(), 0F)
                // The last step has no tip; its right edge is a vertical line at body plus
                // pathCornerWidth, which for the third segment reaches the full width (410+450+40
                // = 900).
                if (i != 2) {
                    currentStepPath?.lineTo(((doneStepDistance + doneStepWidth) * i + currentStepWidth).toFloat(), 0F)
                    currentStepPath?.lineTo(((doneStepDistance + doneStepWidth) * i + currentStepWidth + pathCornerWidth).toFloat(), (height / 2).toFloat())
                    currentStepPath?.lineTo(((doneStepDistance + doneStepWidth) * i + currentStepWidth).toFloat(), height.toFloat())
                } else {
                    // 当处于第三步时
                    currentStepPath?.lineTo(((doneStepDistance + doneStepWidth) * i + currentStepWidth + pathCornerWidth).toFloat(), 0F)
                    currentStepPath?.lineTo(((doneStepDistance + doneStepWidth) * i + currentStepWidth + pathCornerWidth).toFloat(), height.toFloat())
                }
                currentStepPath?.lineTo(((doneStepDistance + doneStepWidth) * i).toFloat(), height.toFloat())
                if (i != 0)
                    currentStepPath?.lineTo(((doneStepDistance + doneStepWidth) * i + pathCornerWidth).toFloat(), (height / 2).toFloat())
                currentStepPath?.close()

                canvas?.drawPath(currentStepPath!!, pathPaint!!)
                val indicatorCenterX = ((doneStepDistance + doneStepWidth) * i + (pathCornerWidth + currentStepWidth) / 2).toInt()
                val circleCenter = IntArray(2)
                circleCenter[0] = indicatorCenterX
                circleCenter[1] = height / 2
                centerPoints.add(circleCenter)
            } else {
                pathPaint?.color = inactiveColor
                // A pending segment starts after the current body, one gap and i-1 completed
                // slots: at width 900, step 1 starts at 460 and step 2 at 665, leaving 10 px
                // between each tip and the next notch.
                val startX = (currentStepWidth + doneStepWidth + (i - 1) * (doneStepDistance + doneStepWidth)).toFloat()
                doneStepPath?.moveTo(startX, 0F)
                if (i != 2) {
                    doneStepPath?.lineTo(startX + doneStepDistance, 0F)
                    doneStepPath?.lineTo(startX + doneStepDistance + pathCornerWidth, (height / 2).toFloat())
                    doneStepPath?.lineTo(startX + doneStepDistance, height.toFloat())

                } else {
                    doneStepPath?.lineTo(startX + doneStepDistance + pathCornerWidth, 0F)
                    doneStepPath?.lineTo(startX + doneStepDistance + pathCornerWidth, height.toFloat())
                }
                doneStepPath?.lineTo(startX, height.toFloat())
                // No i != 0 check is used here, because i is above currentStep and so is at least
                // 1 whenever currentStep is at least 0.
                doneStepPath?.lineTo(startX + pathCornerWidth, (height / 2).toFloat())
                doneStepPath?.close()

                canvas?.drawPath(doneStepPath!!, pathPaint!!)
                val indicatorCenterX = (startX + (doneStepDistance + pathCornerWidth) / 2).toInt()
                val circleCenter = IntArray(2)
                circleCenter[0] = indicatorCenterX
                circleCenter[1] = height / 2
                centerPoints.add(circleCenter)
            }
        }

        // Icons and text are drawn in a separate pass after all shapes are filled, so no later
        // segment paints over them.
        for (i in 0..2) {
            val centerPoint = centerPoints[i]
            if (i < currentStep) {
                // The icon is scaled into an iconSize square centered on the segment's center.
                indicatorRect = Rect(
                        (centerPoint[0] - iconSize / 2).toInt(),
                        (centerPoint[1] - iconSize / 2).toInt(),
                        (centerPoint[0] + iconSize / 2).toInt(),
                        (centerPoint[1] + iconSize / 2).toInt()
                )

                canvas?.drawBitmap(iconBitmap!!, iconSrcRect, indicatorRect!!, iconPaint)
            }
            else if (i == currentStep) {
                // 绘制文字
                textPaint?.color = backgroundColor
                // The current label uses the white set just above and activeTextSize, and it is
                // centered horizontally by subtracting half of its measured width.
                textPaint?.textSize = activeTextSize
                val textWidth = textPaint?.measureText(stepText)
                val fontMetrics = textPaint?.fontMetrics
                // The baseline places the middle of the font's top-to-bottom box on the center y:
                // with top -30 and bottom 8, the baseline is centerY + 38/2 - 8 = centerY + 11.
                val baselineY = (centerPoint[1].toFloat() + (fontMetrics?.bottom!! - fontMetrics!!.top) / 2 - fontMetrics.bottom)
                canvas?.drawText(stepText, centerPoint[0].toFloat() - textWidth!! / 2, baselineY, textPaint!!)
            }
            else if (i > currentStep) {
                textPaint?.color = inactiveTextColor
                textPaint?.textSize = inactiveTextSize
                // Pending steps show their one-based number, so index 2 reads "3".
                val textWidth = textPaint?.measureText((i + 1).toString())
                val fontMetrics = textPaint?.fontMetrics
                val baselineY = (centerPoint[1].toFloat() + (fontMetrics?.bottom!! - fontMetrics!!.top) / 2 - fontMetrics.bottom)
                canvas?.drawText((i + 1).toString(), centerPoint[0].toFloat() - textWidth!! / 2, baselineY, textPaint!!)
            }
        }
    }

}
