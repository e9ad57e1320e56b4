/*
 * A row of five star images used as a rating control, starting at five stars. Tapping the nth star
 * calls setStar(n), which fills stars 1 to n, empties the rest, stores the rating and notifies the
 * listener. setStar is also the public way to set the value from code.
 */
package com.dalnonia.transfer.line.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.dalnonia.transfer.line.R

class StarRatingView(context: Context, attributeSet: AttributeSet?): LinearLayout(context, attributeSet) {
    private var star: Int = 0
    private var listener: OnStarRatingListener? = null
    /**
     * Kept in left-to-right order: list index i is star i + 1, which setStar depends on.
     */
    private val starViews: MutableList<ImageView> = mutableListOf()

    init {
        val rootView = View.inflate(context, R.layout.view_star_rating, this)

        val star1 = rootView.findViewById<ImageView>(R.id.rating_start_iv1)
        val star2 = rootView.findViewById<ImageView>(R.id.rating_start_iv2)
        val star3 = rootView.findViewById<ImageView>(R.id.rating_start_iv3)
        val star4 = rootView.findViewById<ImageView>(R.id.rating_start_iv4)
        val star5 = rootView.findViewById<ImageView>(R.id.rating_start_iv5)
        starViews.add(star1)
        starViews.add(star2)
        starViews.add(star3)
        starViews.add(star4)
        starViews.add(star5)
        star1.setOnClickListener(::onStar1Clicked)
        star2.setOnClickListener(::onStar2Clicked)
        star3.setOnClickListener(::onStar3Clicked)
        star4.setOnClickListener(::onStar4Clicked)
        star5.setOnClickListener(::onStar5Clicked)
        // Runs before any listener can be set, so the first five-star value is not reported.
        setStar(5)
    }

    private fun onStar1Clicked(view: View): Unit {this.setStar(1)}
    private fun onStar2Clicked(view: View): Unit {this.setStar(2)}
    private fun onStar3Clicked(view: View): Unit {this.setStar(3)}
    private fun onStar4Clicked(view: View): Unit {this.setStar(4)}
    private fun onStar5Clicked(view: View): Unit {this.setStar(5)}

    fun setStar(rating: Int) {
        val n = starViews.size
        for (i in 0 until n) {
            // Rating 3 fills indices 0 to 2 and empties 3 and 4. A rating of 0 or less empties
            // every star, and above 5 fills all five, but the raw value is stored as given.
            if (i+1 <= rating) {
                starViews[i].setImageResource(R.mipmap.start_yellow_icon)
            } else {
                starViews[i].setImageResource(R.mipmap.star_empty_icon)
            }
        }
        this.star = rating
        // The listener is called on every call, including repeats of the same rating and calls
        // from code rather than taps.
        this.listener?.onRatingChanged(this.star)
    }

    fun getStar(): Int {
        return this.star
    }

    fun setOnStarRatingListener(starRatingListener: OnStarRatingListener?) {
        this.listener = starRatingListener
    }


    interface OnStarRatingListener {
        fun onRatingChanged(rating: Int)
    }
}
