package unnamed

/**
 * The store's price of a product; both values are null when the store gives none.
 */
interface SkuDetailsCallback {
    fun onResult(price: String?, currency: String?)
}

typealias PriceCallback = SkuDetailsCallback
typealias SkuDetailsListener = SkuDetailsCallback
