/*
 * Narrows the wrapper's billing flows to the "ad_removal" product: a flag for whether any purchase
 * holds it and a stream of its product details, while purchases and the acknowledgement state pass
 * through unchanged. All four are wired once in init from the wrapper's flows.
 */
package com.dalneren.audio.audioconverter.billing

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

class PurchaseDataService(billingClientWrapper: BillingClientWrapper) {

    val alreadyBought : Flow<Boolean>
    val basicProductDetails : Flow<ProductDetails>
    val purchases : Flow<List<Purchase>>
    val isNewPurchaseAcknowledged : StateFlow<Boolean>

    init {
        // True when any purchase contains the ad removal product
        alreadyBought = billingClientWrapper.purchases.map { value ->
            value.any {
                    purchase -> purchase.products.contains("ad_removal")
            }
        }.flowOn(Dispatchers.IO)

        // Maps lacking the key are dropped here, so the non-null assertion below cannot throw.
        basicProductDetails = billingClientWrapper.productWithProductDetails.filter {
            it.containsKey("ad_removal")
        }.map {
            it["ad_removal"]!!
        }

        purchases = billingClientWrapper.purchases
        isNewPurchaseAcknowledged = billingClientWrapper.isNewPurchaseAcknowledged
    }
}
