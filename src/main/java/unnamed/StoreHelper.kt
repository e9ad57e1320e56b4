package unnamed

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/** Opens this app's page in the app store, to rate it; the web page when no store app is there. */
object StoreHelper {
    fun openReview(activity: Activity) {
        val pkg = activity.packageName
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg"))
            )
        }
    }

    fun rate(activity: Activity) = openReview(activity)

    fun showReview(activity: Activity) = openReview(activity)
}

typealias RatingHelper = StoreHelper
typealias ReviewHelper = StoreHelper
