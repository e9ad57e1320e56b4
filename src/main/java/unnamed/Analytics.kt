/*
 * Turns every tracking call into one line in AppLogger. Each public method passes its arguments to
 * logEvent, and the purchase helpers first build a label from price and currency. The context
 * arguments play no part in the line. The aliases below let callers use several names for the same
 * object.
 */
package unnamed

import android.app.Activity
import android.content.Context

/**
 * The app's event log: each event becomes one line in the app's own log (AppLogger):
 * "event==category==action==label".
 */
object Analytics {
    fun logEvent(context: Context?, category: String, action: String, label: String?) {
        // A null label becomes empty: ("Page", "Main", null) logs event==Page==Main==.
        AppLogger.logAsync("event==$category==$action==${label ?: ""}")
    }

    fun log(context: Context?, category: String, action: String, label: String?) =
        logEvent(context, category, action, label)

    fun trackEvent(context: Context?, category: String, action: String, label: String?) =
        logEvent(context, category, action, label)

    fun report(context: Context?, category: String, action: String, label: String?) =
        logEvent(context, category, action, label)

    fun track(activity: Context?, category: String, action: String, label: String?) =
        logEvent(activity, category, action, label)

    /** A screen view, named by the activity's class. */
    fun trackPage(activity: Activity) = logEvent(activity, "Page", activity.localClassName, "")

    /**
     * Price and currency are joined by a space and trimmed, so ("1.99", null) gives "1.99" and
     * both null give an empty label.
     */
    fun logPurchaseDone(context: Context?, price: String?, currency: String?) =
        logEvent(context, "Purchase", "done", "${price ?: ""} ${currency ?: ""}".trim())

    fun logPurchaseEnd(context: Context?, price: String?, currency: String?) =
        logEvent(context, "Purchase", "end", "${price ?: ""} ${currency ?: ""}".trim())

    fun logBuyNow(context: Context?, price: String?, currency: String?) =
        logEvent(context, "Purchase", "buy_now", "${price ?: ""} ${currency ?: ""}".trim())
}

/**
 * Each alias refers to this same object, not a separate logger.
 */
typealias EventTracker = Analytics
typealias EventLogger = Analytics
typealias EventReporter = Analytics
typealias EventUtils = Analytics
typealias PageTracker = Analytics
