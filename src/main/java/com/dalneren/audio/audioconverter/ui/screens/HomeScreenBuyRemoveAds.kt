/*
 * Launch action for the remove-ads purchase. It runs on the IO dispatcher and checks the purchase
 * view model's billing connection. When billing is not connected it raises the internet error
 * dialog. Otherwise it waits for the products list and starts the purchase with the activity found
 * from the context.
 */
package com.dalneren.audio.audioconverter.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalneren.audio.audioconverter.ui.viewmodel.PurchaseViewModel
import com.dalneren.audio.audioconverter.utils.CommonUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import timber.log.Timber

class HomeScreenBuyRemoveAds(private val scope: CoroutineScope, private val viewModelPurchase: PurchaseViewModel,
                   private val context: Context, private val showPurchaseErrorInternetDialog: MutableState<Boolean>): () -> Unit {
    override fun invoke() {
        scope.launch(Dispatchers.IO) {
            val connected = viewModelPurchase.billingConnectionState.value
            // A null connection state counts as not connected, the same as false.
            if(connected != true){
                showPurchaseErrorInternetDialog.value = true
            } else {
                val products = viewModelPurchase.productsForSaleFlows.first()
                Timber.i("productsForSaleFlows: $products")
                viewModelPurchase.buyRemoveAds(products, with(CommonUtil) { context.findActivity() })
            }
        }
    }
}
