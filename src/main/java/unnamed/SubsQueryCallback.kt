package unnamed

/**
 * Result of BillingManager.querySubscriptionPurchases: ("", "") billing not ready, nulls none.
 */
fun interface SubsQueryCallback {
    fun onResult(orderId: String?, token: String?)
}
