package unnamed

import androidx.fragment.app.FragmentActivity
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

/** Asks Google Play for a newer version and, if there is one, starts the in-app update. */
object UpdateChecker {
    private const val REQUEST_UPDATE = 1101
    private var updateAvailable = false

    /** True once a check has found a newer version. */
    fun hasUpdate() = updateAvailable

    /** [manual] checks tell the user when there is nothing to update. */
    fun checkForUpdate(activity: FragmentActivity?, manual: Boolean) {
        activity ?: return
        val manager = AppUpdateManagerFactory.create(activity)
        manager.appUpdateInfo.addOnSuccessListener { info ->
            updateAvailable = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
            val options = AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE)
            if (updateAvailable && info.isUpdateTypeAllowed(options)) {
                manager.startUpdateFlowForResult(info, activity, options, REQUEST_UPDATE)
            } else if (manual) {
                ToastUtils.show(activity, activity.getString(R.string.home_update_latest))
            }
        }.addOnFailureListener {
            if (manual) ToastUtils.show(activity, activity.getString(R.string.home_update_failed))
        }
    }
}
