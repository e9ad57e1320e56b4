/*
 * Holds the settings one dialog is built from, read through the getters. Params copies a fragment
 * manager and a custom view into a Controller through applyTo. A Controller can be written to a
 * Parcel and rebuilt from it. The Parcel constructor reads the fields in the same order that
 * writeToParcel writes them, so a field added to one must be added at the same position in the
 * other.
 */
package com.dalnonia.base.dialog

import android.content.DialogInterface
import android.os.Parcel
import android.os.Parcelable
import android.view.Gravity
import android.view.View
import androidx.fragment.app.FragmentManager

/**
 * Everything a [BaseDialog] is built from. Only the plain fields (layout, size, gravity, animation,
 * dim, click ids, tag) are parcelled; the view, fragment manager and listeners are not restored.
 */
class Controller() : Parcelable {
    private var layoutId = 0
    private var onClickIds: List<Int>? = null
    private var customView: View? = null
    private var fragmentManager: FragmentManager? = null
    /**
     * Also the fallback when the parcel holds a null string for the tag.
     */
    private var tag: String = "BaseDialog"
    private var width = 0
    private var height = 0
    private var gravity = Gravity.CENTER
    private var windowAnimations = 0
    /**
     * Default dim of 0.2 on the 0 to 1 scale of a window's dim amount.
     */
    private var dimAmount = 0.2f
    private var canceledOnTouchOutside = true
    private var onClickListener: OnViewClickListener? = null
    private var onDismissListener: DialogInterface.OnDismissListener? = null

    /**
     * Each read takes the next value in order, so this sequence mirrors writeToParcel exactly.
     * Swapping width and height in only one of them would silently swap them after a round trip.
     */
    constructor(parcel: Parcel) : this() {
        layoutId = parcel.readInt()
        // A null list is written as a null int array and comes back as null here, while an empty
        // list comes back empty.
        onClickIds = parcel.createIntArray()?.toList()
        tag = parcel.readString() ?: tag
        width = parcel.readInt()
        height = parcel.readInt()
        gravity = parcel.readInt()
        windowAnimations = parcel.readInt()
        dimAmount = parcel.readFloat()
        // The boolean travels as an int, 1 for true and 0 for false, matching the write below.
        canceledOnTouchOutside = parcel.readInt() == 1
    }

    fun getLayoutId() = layoutId
    fun getOnClickIds() = onClickIds
    fun getCustomView() = customView
    fun getFragmentManager() = fragmentManager
    fun getTag() = tag
    fun getWidth() = width
    fun getHeight() = height
    fun getGravity() = gravity
    fun getWindowAnimations() = windowAnimations
    fun getDimAmount() = dimAmount
    fun isCanceledOnTouchOutside() = canceledOnTouchOutside
    fun getOnClickListener() = onClickListener
    fun getOnDismissListener() = onDismissListener

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(layoutId)
        // A null click-id list is written as a null array, which createIntArray turns back into
        // null.
        parcel.writeIntArray(onClickIds?.toIntArray())
        parcel.writeString(tag)
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeInt(gravity)
        parcel.writeInt(windowAnimations)
        parcel.writeFloat(dimAmount)
        parcel.writeInt(if (canceledOnTouchOutside) 1 else 0)
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    override fun describeContents() = 0

    /** Click callback for the ids in getOnClickIds(). */
    interface OnViewClickListener {
        /**
         * Receives the clicked view and the dialog it belongs to.
         */
        fun onClick(v: View, dialog: BaseDialog)
    }

    /** Collects the settings made through [BaseDialog.Builder]. */
    class Params {
        private var fragmentManager: FragmentManager? = null
        private var view: View? = null

        fun setFragmentManager(fm: FragmentManager) {
            fragmentManager = fm
        }

        fun setView(v: View) {
            view = v
        }

        /** Copies these params into [c]. */
        fun applyTo(c: Controller) {
            // A value never set on Params is copied as null and replaces whatever the Controller
            // already held.
            c.fragmentManager = fragmentManager
            c.customView = view
        }
    }

    /**
     * Android finds a Parcelable's creator through a static field named CREATOR, which this named
     * companion provides; newArray returns an array of nulls of the given size.
     */
    companion object CREATOR : Parcelable.Creator<Controller> {
        override fun createFromParcel(parcel: Parcel) = Controller(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Controller>(size)
    }
}
