package com.dalneren.audio.audioconverter.ui.viewmodel

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.dalneren.audio.audioconverter.billing.BillingClientWrapper
import com.dalneren.audio.audioconverter.billing.PurchaseDataService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

/** A purchase ViewModel.
 *
 *   The ViewModel connects to the billing client wrapper and provides simple APIs
 *   for Composable to launch purchases and check purchase and billing connection status.
 *
 */
class PurchaseViewModel(private val app: Application) : AndroidViewModel(app) {

    /**
     * Starts false, so observers see "not connected" until the billing callback answers.
     */
    private val _billingConnectionState = MutableLiveData<Boolean>(false)

    /**
     * Billing client wrapper owned by this ViewModel.
     */
    @VisibleForTesting
    internal val billingClient =
        BillingClientWrapper(app)

    /**
     * Repository that talks to the Billing Client.
     */
    private val repo = PurchaseDataService(billingClient)

    init {
        // The billingClient is responsible for the connecting to BillingClient.
        billingClient.startBillingConnection { ready ->
            _billingConnectionState.postValue(ready)
            if (ready) {
                // Verification only starts once the connection reports ready; if it reports false,
                // the stored ads flag is left as it was.
                initializePurchaseVerification()
            }
        }
    }

    /** billingConnectionState: provides a way for other ViewModels to query whether the BillingClient was successfully set up.
     * It is exposed as a LiveData as we transform the updates from the BillingClient callback
     * to the application layer.
     */
    val billingConnectionState: LiveData<Boolean> = _billingConnectionState

    /** currentPurchasesFlow: provides the current purchases as a Flow.
     */
    val currentPurchasesFlow: Flow<List<Purchase>> = repo.purchases

    /**
     * productsForSaleFlows: provides the details of the product for sale.
     */
    val productsForSaleFlows: Flow<ProductDetails> = repo.basicProductDetails

    /** isNewPurchaseAcknowledged: provides a way for other ViewModels to query whether the BillingClient
     * acknowledges the purchase.
     */
    val isNewPurchaseAcknowledged: StateFlow<Boolean> = repo.isNewPurchaseAcknowledged

    /** alreadyBought: provides a way for UI to query whether the product is already bought.*/
    val alreadyBought: Flow<Boolean> = repo.alreadyBought

    /** Terminate the billing connection when the view model is cleared. */
    override fun onCleared() {
        // After this, the wrapper's connection is closed and buyRemoveAds can no longer reach
        // billing.
        billingClient.terminateBillingConnection()
    }

    companion object {
        /**
         * Maximum number of current purchases allowed.
         */
        private const val MAX_CURRENT_PURCHASES_ALLOWED = 1
    }

    /** buyRemoveAds: launch billing flow for the given product. */
    fun buyRemoveAds(productDetails: ProductDetails, activity: Activity) {
        viewModelScope.launch(Dispatchers.IO) {
            // A billing flow here always carries exactly one product.
            val productDetailsParamsList = mutableListOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build()
            )

            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()
            billingClient.launchBillingFlow(activity, billingFlowParams)
        }
    }

    private fun initializePurchaseVerification() {
        // Any reader of the ads flag has to use this same file name and key.
        val appSharedPrefs = app.applicationContext
            .getSharedPreferences(
                "ADS_PREFERENCES_KEY",
                Context.MODE_PRIVATE
            )
        this.viewModelScope.launch {
            // Collects for the life of the ViewModel and overwrites the stored flag on every
            // emission, so a false emission clears an earlier true.
            alreadyBought.collect {
                appSharedPrefs
                    .edit().putBoolean("ADS_STATE_KEY", it).apply()
                Timber.i("Remoção de anúncios comprada " + (if (it) "SIM" else "NÃO"))
            }
        }
    }
}
