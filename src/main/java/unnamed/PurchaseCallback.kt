package unnamed

/**
 * Outcome of a purchase flow started by BillingManager.purchaseSubscription.
 */
interface PurchaseCallback {
    fun onSuccess()

    fun onCancel()

    fun onFailure(msg: String?)
}

typealias PurchaseListener = PurchaseCallback
