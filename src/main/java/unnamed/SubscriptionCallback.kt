package unnamed

/**
 * Answers of SubscriptionChecker: onResult for check, the other three for querySubscription.
 * All are empty by default, so a caller overrides only those it waits for.
 */
interface SubscriptionCallback {
    fun onResult(code: Int) {}

    fun onDisconnected() {}

    fun onTokenResult(orderId: String?, token: String?) {}

    fun onRegisterResult(email: String?, code: String?) {}
}

typealias SubscribeCallback = SubscriptionCallback
