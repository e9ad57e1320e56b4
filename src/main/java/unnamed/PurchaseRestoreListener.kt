/*
 * Turns a subscription purchase query into a restore code for RestoreCallback, using the codes
 * listed below. It also acknowledges, through the manager, the first purchase whose product id is
 * in skuList. The code is reported before acknowledgement starts, so the callback runs before the
 * purchase is acknowledged.
 */
package unnamed

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener

class PurchaseRestoreListener(
    val skuList: List<String?>,
    val restoreCallback: RestoreCallback?,
    val manager: BillingManager
) : PurchasesResponseListener {
    // restore result 1: subscription found, 3: none found, 2: query failed
    override fun onQueryPurchasesResponse(result: BillingResult, purchaseList: MutableList<Purchase>) {
        if (result.responseCode == 0) {
            if (purchaseList.isNotEmpty()) {
                for (purchase in purchaseList) {
                    for (sku in purchase.skus) {
                        for (subId in skuList) {
                            if (sku == subId) {
                                restoreCallback?.onRestoreResult(1)
                                manager.acknowledgePurchase(purchase)
                                return
                            }
                        }
                    }
                }
            }
            // Reached both for an empty list and for a list with no matching product id.
            restoreCallback?.onRestoreResult(3)
        } else {
            restoreCallback?.onRestoreResult(2)
        }
    }
}
