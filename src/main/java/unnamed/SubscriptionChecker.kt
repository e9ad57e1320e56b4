package unnamed

import android.app.Activity
import android.content.Context

/**
 * The gate in front of a transfer: a registration accepted by the licence server, or an active
 * subscription.
 */
object SubscriptionChecker {
    /**
     * Calls onResult with 4 when a registration is stored, else with the store's answer:
     * 1 active subscription, 2 billing unavailable, 3 none.
     */
    fun check(activity: Activity, sku: String, cb: SubscriptionCallback) {
        if (registered(activity)) return cb.onResult(4)
        BillingManager.instance.queryActiveSubscription(activity, sku) { cb.onResult(it) }
    }

    fun checkSubscription(activity: Activity, sku: String, cb: SubscriptionCallback) = check(activity, sku, cb)

    /**
     * A stored registration goes to onRegisterResult(email, code); billing unavailable to
     * onDisconnected; anything else to onTokenResult(orderId, token).
     */
    fun querySubscription(activity: Activity, sku: String, cb: SubscriptionCallback) {
        if (registered(activity)) return cb.onRegisterResult(LoginManager.email(activity), LoginManager.code(activity))
        BillingManager.instance.querySubscriptionPurchases(sku) { orderId, token ->
            if (orderId == "" && token == "") cb.onDisconnected() else cb.onTokenResult(orderId, token)
        }
    }

    private fun registered(ctx: Context) =
        !LoginManager.email(ctx).isNullOrEmpty() && !LoginManager.code(ctx).isNullOrEmpty()
}

typealias SubscriptionHelper = SubscriptionChecker
