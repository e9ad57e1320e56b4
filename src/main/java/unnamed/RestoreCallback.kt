package unnamed

/**
 * Result of BillingManager.queryActiveSubscription: 1 found, 2 billing not ready, 3 none.
 */
fun interface RestoreCallback {
    fun onRestoreResult(code: Int)
}
