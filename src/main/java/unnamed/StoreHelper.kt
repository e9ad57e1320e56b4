package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri

/** Opens this app's page in the app store, to rate it. */
object StoreHelper {
    fun openReview(activity: Activity) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}")))
    }

    fun rate(activity: Activity) = openReview(activity)

    fun showReview(activity: Activity) = openReview(activity)
}

typealias RatingHelper = StoreHelper
typealias ReviewHelper = StoreHelper
