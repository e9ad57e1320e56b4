/*
 * Answers a subscription purchase query for SubsQueryCallback. It checks each purchase's product
 * ids against skuList and reports the order id and token of the first match. It reports null, null
 * when the query failed, returned nothing or nothing matched.
 */
package unnamed

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener

class PurchaseQueryListener(
    val skuList: List<String?>,
    val restoreCallback: SubsQueryCallback?
) : PurchasesResponseListener {
    override fun onQueryPurchasesResponse(result: BillingResult, purchaseList: MutableList<Purchase>) {
        if (result.responseCode == 0 && purchaseList.isNotEmpty()) {
            for (purchase in purchaseList) {
                for (sku in purchase.skus) {
                    for (subId in skuList) {
                        if (sku == subId) {
                            restoreCallback?.onResult(purchase.orderId, purchase.purchaseToken)
                            return
                        }
                    }
                }
            }
        }

        restoreCallback?.onResult(null, null)
    }
}
