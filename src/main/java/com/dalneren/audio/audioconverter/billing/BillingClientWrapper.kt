/*
 * Wraps a Play Billing client so the app can observe one in-app product, the user's in-app
 * purchases and whether a new purchase was acknowledged, each exposed as a read-only StateFlow
 * over a private MutableStateFlow. Callers must run startBillingConnection first, because a
 * successful setup issues queryPurchases and queryProductDetails, whose async callbacks fill the
 * purchase list and the product map. launchBillingFlow starts a purchase, and its outcome comes
 * back through onPurchasesUpdated. That method stores the purchases and acknowledges each
 * unacknowledged one, checking its signature through BillingSecurity before raising the
 * acknowledged flag.
 */
package com.dalneren.audio.audioconverter.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.common.collect.ImmutableList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import timber.log.Timber

class BillingClientWrapper(context: Context) : PurchasesUpdatedListener,
    ProductDetailsResponseListener {

    /**
     * Keyed by product id, it starts empty and is replaced wholesale on each OK product-details
     * response, so collectors see either the empty map or the latest full set.
     */
    private val _productWithProductDetails =
        MutableStateFlow<Map<String, ProductDetails>>(mapOf())
    val productWithProductDetails: StateFlow<Map<String, ProductDetails>> =
        _productWithProductDetails.asStateFlow()

    private val _purchases = MutableStateFlow<List<Purchase>>(listOf())
    val purchases = _purchases.asStateFlow()

    /**
     * Set true only after an acknowledgement succeeds for a PURCHASED purchase whose signature
     * passes BillingSecurity; only a failed signature check sets it back to false.
     */
    private val _isNewPurchaseAcknowledged = MutableStateFlow(false)
    val isNewPurchaseAcknowledged = _isNewPurchaseAcknowledged.asStateFlow()

    /**
     * setListener(this) routes every purchase result from the client into onPurchasesUpdated on
     * this object.
     */
    private val billingClient: BillingClient =
        BillingClient.newBuilder(context)
            .setListener(this)
            .enablePendingPurchases()
            .build()

    /**
     * The callback gets true only on an OK setup, after both queries have been issued; their
     * results arrive later through the flows, so the callback does not mean the data is loaded.
     */
    fun startBillingConnection(onBillingConnectionState: (Boolean) -> Unit) {
        return billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Timber.d("Billing response OK")
                    queryPurchases()
                    queryProductDetails()
                    onBillingConnectionState(true)
                } else {
                    Timber.e("Não conectado: ${billingResult.debugMessage}")
                }
            }

            override fun onBillingServiceDisconnected() {
                Timber.i("Billing connection disconnected")
                // Reconnects by recursing with the same callback, so each later successful setup
                // re-runs both queries and calls the callback again.
                startBillingConnection(onBillingConnectionState)
            }
        })
    }

    fun queryPurchases() {
        if (!billingClient.isReady) {
            Timber.e("queryPurchases: BillingClient is not ready")
        }

        // Queries INAPP purchases only; on OK the flow is overwritten with the returned list,
        // empty included, while an error response leaves the previous value untouched.
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build()
        ) { billingResult, inAppPurchaseList ->
            when {
                billingResult.responseCode == BillingClient.BillingResponseCode.OK -> {
                    Timber.i("queryPurchases purchaseList $inAppPurchaseList")

                    if (inAppPurchaseList.isNotEmpty()) {
                        _purchases.value = inAppPurchaseList
                    } else {
                        _purchases.value = emptyList()
                    }
                }
                else -> {
                    Timber.e(billingResult.debugMessage)
                }
            }
        }
    }

    private fun isSignatureValid(productId: String?, purchase: Purchase): Boolean {
        return BillingSecurity.verifyPurchase(
            productId,
            purchase.originalJson,
            purchase.signature
        )
    }

    /**
     * Requests details for just the first entry of LIST_OF_PRODUCTS; the answer arrives in
     * onProductDetailsResponse because this object is passed as the listener.
     */
    fun queryProductDetails() {
        val params = QueryProductDetailsParams.newBuilder()
        val productList =
            ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(LIST_OF_PRODUCTS.first())
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )
        params.setProductList(productList).let { productDetailsParams ->
            billingClient.queryProductDetailsAsync(productDetailsParams.build(), this)
        }
    }

    override fun onProductDetailsResponse(
        billingResult: BillingResult,
        productDetailsList: MutableList<ProductDetails>
    ) {
        val responseCodeText = billingResult.responseCode
        val debugMessageText = billingResult.debugMessage

        if (responseCodeText == BillingClient.BillingResponseCode.OK) {
            // Defaults to an empty map, so an OK response with no products still clears any
            // earlier details.
            var productDetails = mapOf<String, ProductDetails>()
            Timber.i("onProductDetailsResponse responseCode: OK")
            if (productDetailsList.isEmpty()) {
                Timber.e(
                    "onProductDetailsResponse: " +
                            "Found null or empty ProductDetails. " +
                            "Check to see if the Products you requested are correctly published " +
                            "in the Google Play Console."
                )
            } else {
                // associateBy keeps the last entry for each productId, so duplicate ids collapse
                // into one map key.
                productDetails = productDetailsList.associateBy {
                    it.productId
                }
                Timber.i("productDetailsList = $productDetails")
            }
            _productWithProductDetails.value = productDetails

        } else {
            Timber.i("onProductDetailsResponse: $responseCodeText $debugMessageText")
        }
    }

    /**
     * Nothing is returned here; the outcome of the Play purchase screen is delivered
     * asynchronously to onPurchasesUpdated.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams) {
        if (!billingClient.isReady) {
            Timber.e("launchBillingFlow: BillingClient is not ready")
        }
        billingClient.launchBillingFlow(activity, params)
    }

    // Procuração para PurchasesUpdatedListener
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        Timber.i("onPurchasesUpdated.responseCode ${billingResult.responseCode}")
        Timber.i("onPurchasesUpdated.purchases ${purchases.isNullOrEmpty()}")

        // Only an OK response with at least one purchase changes state; USER_CANCELED is just
        // logged and any other failure is ignored, leaving purchases as they were.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && !purchases.isNullOrEmpty()
        ) {
            // Replaces the list with just this update's purchases instead of merging with what
            // queryPurchases stored.
            _purchases.value = purchases

            purchases.forEach { purchase ->
                acknowledgePurchases(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Timber.e("User has cancelled")
        }
    }

    /**
     * Already acknowledged purchases are skipped, so repeated updates for the same purchase
     * neither re-acknowledge it nor touch the flag.
     */
    private fun acknowledgePurchases(p: Purchase?) {
        p?.let { purchase ->
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()

                billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                    Timber.i("billingResult.responseCode ${billingResult.responseCode}")
                    Timber.i("purchaseState ${purchase.purchaseState}")

                    // A failed acknowledgement or a purchase not in the PURCHASED state, such as a
                    // pending one, leaves the flag unchanged.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        // verifyPurchase returns true at once for its listed test ids; otherwise
                        // it checks originalJson against the signature with its embedded RSA key.
                        if (isSignatureValid(purchase.orderId, purchase)) {
                            Timber.i("ASSINATURA VÁLIDA")
                            _isNewPurchaseAcknowledged.value = true
                        } else {
                            _isNewPurchaseAcknowledged.value = false
                            Timber.i("Assinatura inválida. Verifique se a sua chave pública está correta.")
                        }
                    }
                }
            }
        }
    }

    /**
     * No flows are cleared here, so collectors keep the last purchases, product details and flag
     * value.
     */
    fun terminateBillingConnection() {
        Timber.i("Terminating connection")
        billingClient.endConnection()
    }

    companion object {
        const val BUY_REMOVE_ADS = "ad_removal"

        /**
         * queryProductDetails reads only the first element, so adding ids here does not on its own
         * fetch their details.
         */
        private val LIST_OF_PRODUCTS = listOf(
            BUY_REMOVE_ADS
        )
    }
}
