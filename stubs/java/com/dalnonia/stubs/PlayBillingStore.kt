// Stands for Google Play's billing service behind the billing library's client. It is connected,
// holds no purchase (the subscription is unpaid) and has no product details, and a purchase flow
// pays nothing. Only a test's own call changes that: own(sku) buys the subscription, unavailable()
// takes the service away. Its Builder shadow, registered for every run in
// src/test/resources/robolectric.properties, hands it to the app in place of the library's client.
package com.dalnonia.stubs

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PriceChangeConfirmationListener
import com.android.billingclient.api.PriceChangeFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

class PlayBillingStore : BillingClient() {
    private var started = false

    override fun startConnection(listener: BillingClientStateListener) {
        started = true
        Handler(Looper.getMainLooper()).post { listener.onBillingSetupFinished(result()) }
    }

    override fun isReady() = started && available

    override fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) {
        val purchases = if (available) owned.map { purchase(it) } else emptyList()
        listener.onQueryPurchasesResponse(result(), purchases.toMutableList())
    }

    override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) =
        listener.onSkuDetailsResponse(result(), emptyList())

    /** The flow starts and the buyer never pays: no purchase reaches the app's listener. */
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams) = result()

    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) =
        listener.onAcknowledgePurchaseResponse(result())

    // The app calls none of these.
    override fun getConnectionState() = throw UnsupportedOperationException()
    override fun isFeatureSupported(feature: String) = throw UnsupportedOperationException()
    override fun queryPurchases(skuType: String) = throw UnsupportedOperationException()
    override fun consumeAsync(p: ConsumeParams, l: ConsumeResponseListener) = throw UnsupportedOperationException()
    override fun endConnection() = throw UnsupportedOperationException()
    override fun launchPriceChangeConfirmationFlow(a: Activity, p: PriceChangeFlowParams, l: PriceChangeConfirmationListener) = throw UnsupportedOperationException()
    override fun queryPurchaseHistoryAsync(skuType: String, l: PurchaseHistoryResponseListener) = throw UnsupportedOperationException()

    /** The library's builder, which hands out this store. */
    @Implements(className = "com.android.billingclient.api.BillingClient\$Builder", isInAndroidSdk = false)
    class Builder {
        @Implementation
        protected fun build(): BillingClient = PlayBillingStore()
    }

    companion object {
        private val owned = mutableSetOf<String>()
        private var available = true

        /** The store reports an active purchase of [sku]. */
        fun own(sku: String) {
            owned += sku
        }

        /** The store can't be reached: setup and queries answer BILLING_UNAVAILABLE. */
        fun unavailable() {
            available = false
        }

        /** Back to the default: connected and unpaid. */
        fun reset() {
            owned.clear()
            available = true
        }

        private fun result() = BillingResult.newBuilder()
            .setResponseCode(if (available) BillingResponseCode.OK else BillingResponseCode.BILLING_UNAVAILABLE)
            .build()

        private fun purchase(sku: String) = Purchase(
            JSONObject().put("orderId", "order-$sku").put("productId", sku)
                .put("purchaseToken", "token-$sku").put("purchaseState", 0).toString(), ""
        )
    }
}
