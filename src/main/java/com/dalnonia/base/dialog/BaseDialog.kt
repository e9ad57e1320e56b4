/*
 * Provides a dialog fragment whose layout, clicks, size, gravity, dim, animation and dismiss
 * callback all come from a Controller. Builder fills Controller.Params with the activity's
 * fragment manager and a view, and build copies them onto a new dialog's controller. The
 * controller is saved to the instance state and read back in onCreate, so a recreated dialog keeps
 * the same settings. show and dismiss both allow state loss.
 */
package com.dalnonia.base.dialog

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.fragment.app.FragmentActivity

open class BaseDialog : AbsDialogFragment(), View.OnClickListener {
    /**
     * Bundle key under which the controller is saved and restored.
     */
    private val controllerKey = "Controller"
    /**
     * Replaced by the restored copy in onCreate when there is saved state.
     */
    private var controller: Controller = Controller()
    var resultListener: OnResultListener? = null

    override fun getLayoutRes(): Int {
        return controller.getLayoutId()
    }

    override fun bindView(view: View?) {
        // Each id is looked up in the view and ids not found are skipped. The root view is also
        // made clickable, so taps on it do not fall through.
        if (!controller.getOnClickIds().isNullOrEmpty()) {
            for (id in controller.getOnClickIds()!!) {
                view?.isClickable = true
                view?.findViewById<View>(id)?.setOnClickListener(this)
            }
        }
    }

    override fun createDefaultView(): View? {
        // Used only when getLayoutRes returns 0 or less.
        return controller.getCustomView()
    }

    fun getController(): Controller {
        return controller
    }

    open fun show(): BaseDialog {
        try {
            // A missing fragment manager throws here; like any other failure it is printed and
            // swallowed, and the dialog is still returned for chaining.
            val fragmentManager = controller.getFragmentManager()!!
            // Added without a container, and allowing state loss lets show run even after the host
            // saved its state.
            fragmentManager.beginTransaction().add(this, controller.getTag()).commitAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return this
    }

    fun showDialog() = show()

    open override fun dismiss() {
        dismissAllowingStateLoss()
    }

    override val widthParam: Int
        get() = controller.getWidth()

    override val gravity: Int
        get() = controller.getGravity()

    override val heightParam: Int
        get() = controller.getHeight()

    override val animationRes: Int
        get() = controller.getWindowAnimations()

    override val dimAmount: Float
        get() = controller.getDimAmount()

    /**
     * Dialog是否可用点击空白区域关闭
     * @return [true] 点击关闭  [false] 不可点击关闭
     */
    override fun isCanceledOnTouchOutside(): Boolean {
        return controller.isCanceledOnTouchOutside()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Sets the animation on the window attributes again, alongside the setWindowAnimations
        // call made in onViewCreated.
        dialog!!.window!!.attributes.windowAnimations = animationRes
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultListener is not saved in the instance state, so after recreation it is null until
        // set again.
        if (resultListener != null) {
            resultListener!!.onResult(this, requestCode, resultCode, data)
        }
    }

    override fun onClick(v: View) {
        // Clicks are only registered for controller ids, and the controller's click listener must
        // then be set, or this throws.
        controller.getOnClickListener()!!.onClick(v, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (null != savedInstanceState) {
            // Restores the controller saved by onSaveInstanceState under the same key.
            controller = savedInstanceState.getParcelable<Parcelable>(controllerKey) as Controller
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (controller.getOnDismissListener() != null) {
            controller.getOnDismissListener()!!.onDismiss(dialog)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The controller must be Parcelable, since it goes into the bundle with each save.
        outState.putParcelable(controllerKey, controller)
        super.onSaveInstanceState(outState)
    }

    /**
     * 事件回调
     */
    interface OnResultListener {
        /**
         * 通过StartActivityForResult返回结果
         *
         * @param requestCode the request code 请求码
         * @param resultCode  the result code  结果码
         * @param data        the data 数据
         */
        fun onResult(dialog: BaseDialog?, requestCode: Int, resultCode: Int, data: Intent?)
    }

    /**
     * Builds a BaseDialog whose controller is filled from the params gathered here.
     */
    class Builder(activity: FragmentActivity) {
        val controllerBuilder: Controller.Params = Controller.Params()

        init {
            // The fragment manager is taken when the builder is created, and show uses it later.
            controllerBuilder.setFragmentManager(activity.supportFragmentManager)
        }

        fun setView(view: View): Builder {
            controllerBuilder.setView(view)
            return this
        }

        fun build(): BaseDialog {
            val baseDialog = BaseDialog()
            // applyTo copies the gathered params onto the new dialog's controller before it is
            // returned.
            controllerBuilder.applyTo(baseDialog.getController())
            return baseDialog
        }
    }
}
