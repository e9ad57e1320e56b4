/*
 * Wraps one shared Play Billing client for subscription products. startConnection builds the
 * client once and connects it. purchaseSubscription looks up a product and launches its purchase
 * flow, and the client's purchase listener passes each successful purchase to acknowledgePurchase.
 * The callback saved by purchaseSubscription is shared state: cancel and failure reach it from the
 * listener, and acknowledgement results reach it too, including for purchases found by the restore
 * path. The query methods need a ready client and otherwise report an empty result.
 */
package unnamed

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

class BillingManager {
    /**
     * Created only by the first startConnection call; the methods that use it with !! assume that
     * call has already happened.
     */
    private var billingClient: BillingClient? = null
    /**
     * Holds the code from the last finished setup attempt and stays 0 until the first
     * onBillingSetupFinished arrives.
     */
    var responseCode: Int = 0
    /**
     * Set by purchaseSubscription only once the client is ready, and kept until the next such
     * call.
     */
    private var purchaseCallback: PurchaseCallback? = null

    companion object {
        val instance: BillingManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            BillingManager()
        }
    }

    fun startConnection(context: Context) {
        if (billingClient == null) {
            // The listener is fixed when the client is built, so later startConnection calls with
            // another Context keep using it.
            billingClient = BillingClient.newBuilder(context)
                .setListener { result: BillingResult, purchases: List<Purchase>? ->
                    // response code 0: OK, 1: cancelled by the user
                    if (result.responseCode == 0 && purchases != null) {
                        for (purchase in purchases) {
                            // Success is reported only from acknowledgePurchase's own callback,
                            // not here.
                            acknowledgePurchase(purchase)
                        }
                    } else if (result.responseCode == 1) {
                        purchaseCallback?.onCancel()
                    } else {
                        purchaseCallback?.onFailure(result.responseCode.toString())
                    }
                }
                .enablePendingPurchases()
                .build()
        }

        // Runs on every call, even when the client already exists, so other methods can call this
        // to retry the connection.
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                responseCode = billingResult.responseCode
                when (billingResult.responseCode) {
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    /**
     * When the client is not ready, this only starts connecting and gives the callback nothing, so
     * the caller has to try again after setup.
     */
    fun purchaseSubscription(activity: Activity?, goodsId: String, callback: PurchaseCallback) {
        val client = billingClient
        if (client != null && client.isReady) {
            purchaseCallback = callback
            val skuList: List<String> = ArrayList<String>().apply {
                add(goodsId)
            }
            val params = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList).setType("subs")

            billingClient!!.querySkuDetailsAsync(
                params.build()
            ) { billingResult: BillingResult, skuDetailsList: List<SkuDetails>? ->
                if (billingResult.responseCode == 0 && skuDetailsList != null && skuDetailsList.isNotEmpty()) {
                    for (skuDetail in skuDetailsList) {
                        if (skuDetail.sku == goodsId) {
                            val flowParams =
                                BillingFlowParams.newBuilder().setSkuDetails(skuDetail).build()
                            val resultStart =
                                billingClient!!.launchBillingFlow(activity!!, flowParams)
                            // Code 0 means the flow started, and its outcome then arrives through
                            // the purchase listener set up in startConnection.
                            if (resultStart.responseCode != 0) {
                                callback.onFailure("not support")
                            }
                            return@querySkuDetailsAsync
                        }
                    }
                }
            }
        } else {
            startConnection(activity!!)
        }
    }

    /**
     * Acknowledges a purchase that is purchased and not yet acknowledged; any other purchase is
     * skipped with no callback. The result goes to the callback purchaseSubscription saved last,
     * or is dropped when none was saved.
     */
    fun acknowledgePurchase(purchase: Purchase) {
        // purchase state 1: purchased
        if (purchase.purchaseState == 1 && !purchase.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            billingClient!!.acknowledgePurchase(acknowledgePurchaseParams) { billingResult: BillingResult ->
                if (purchaseCallback == null) {
                    return@acknowledgePurchase
                }
                if (billingResult.responseCode == 0) {
                    purchaseCallback?.onSuccess()
                } else {
                    purchaseCallback?.onFailure(billingResult.debugMessage)
                }
            }
        }
    }

    fun queryActiveSubscription(
        context: Context,
        goodsIds: String,
        restoreCallback: RestoreCallback?
    ) {
        // When the client is not ready, this reports 2 (query failed) at once and starts
        // reconnecting, so a later call can succeed.
        if (billingClient == null || !billingClient!!.isReady) {
            restoreCallback?.onRestoreResult(2)
            startConnection(context)
            return
        }

        val skuList: List<String?> = ArrayList<String?>().apply {
            add(goodsIds)
        }
        // PurchaseRestoreListener gets this manager so it can acknowledge the purchase it finds.
        billingClient!!.queryPurchasesAsync(
            "subs",
            PurchaseRestoreListener(skuList, restoreCallback, this@BillingManager)
        )
    }

    /**
     * Reports the price and currency code of goodsId. It reports null, null when the client is not
     * ready, the query fails or no returned product has that id.
     */
    fun querySkuDetails(goodsId: String, callback: SkuDetailsCallback) {
        if (billingClient == null || !billingClient!!.isReady) {
            callback.onResult(null, null)
            return
        }

        val skuList: List<String?> = ArrayList<String?>().apply {
            add(goodsId)
        }
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType("subs")

        billingClient!!.querySkuDetailsAsync(
            params.build()
        ) { billingResult: BillingResult, skuDetailsList: List<SkuDetails>? ->
            if (billingResult.responseCode == 0 && skuDetailsList != null && skuDetailsList.isNotEmpty()) {
                for (skuDetail in skuDetailsList) {
                    if (skuDetail.sku == goodsId) {
                        callback.onResult(skuDetail.price, skuDetail.priceCurrencyCode)
                        return@querySkuDetailsAsync
                    }
                }
            }

            callback.onResult(null, null)
        }
    }

    fun querySubscriptionPurchases(goodsId: String, callback: SubsQueryCallback?) {
        if (billingClient == null || !billingClient!!.isReady) {
            // A client that is not ready gives empty strings, while PurchaseQueryListener gives
            // null, null when nothing matches.
            callback?.onResult("", "")
            return
        }

        val skuList: List<String?> = ArrayList<String?>().apply {
            add(goodsId)
        }
        billingClient!!.queryPurchasesAsync("subs", PurchaseQueryListener(skuList, callback))
    }
}
