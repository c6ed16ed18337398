/*
 * Checks the ad-removal purchase from three sides: the Home screen with and without the saved
 * ads-free flag, the alreadyBought stream of PurchaseDataService fed directly through the
 * wrapper's update callback, and BillingSecurity's signature check. Free apps is searched for
 * among the window's TextViews rather than in Compose semantics, so it is reached through the
 * View.texts helper.
 */
package com.dalneren.audio.audioconverter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.dalneren.audio.audioconverter.billing.BillingClientWrapper
import com.dalneren.audio.audioconverter.billing.BillingSecurity
import com.dalneren.audio.audioconverter.billing.PurchaseDataService
import com.dalneren.audio.audioconverter.billing.PurchaseManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * Collects the text of every TextView under this view, depth first, by recursing into each
     * ViewGroup's children; views that are neither add nothing.
     */
    private fun View.texts(): List<String> =
        listOfNotNull((this as? TextView)?.text?.toString()) +
            ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).texts() } } ?: emptyList())

    @Test
    fun unpaidHomeOffersRemoveAdsAndTheOfferWall() {
        val robot = AppRobot(folder.root).start()
        assertTrue(robot.texts().containsAll(listOf("More options", "Remove ads")))
        assertTrue("Free apps" in robot.activity.window.decorView.texts())
        // With no Play Store the billing connection is down: the click says so, and Cancel goes back to Home.
        robot.click("Remove ads")
        robot.waitFor("Purchase unavailable")
        assertTrue("The store could not be reached. Check your internet connection and try again." in robot.texts())
        robot.click("Cancel")
        assertFalse("Purchase unavailable" in robot.texts())
        assertTrue(robot.texts().containsAll(listOf("SELECT AUDIO", "Remove ads")))
    }

    @Test
    fun adsFreeHomeShowsNeitherTheOptionNorTheAdPlace() {
        val robot = AppRobot(folder.root)
        // commit writes the flag synchronously, unlike apply, so the value is stored before start
        // reads it.
        robot.app.getSharedPreferences(PurchaseManager.ADS_PREFERENCES_KEY, Context.MODE_PRIVATE)
            .edit().putBoolean(PurchaseManager.ADS_STATE_KEY, true).commit()
        robot.start()
        assertTrue("My converted audios" in robot.texts())
        assertFalse("Remove ads" in robot.texts())
        assertFalse("Free apps" in robot.activity.window.decorView.texts())
    }

    /**
     * Feeds one acknowledged purchase of productId straight into onPurchasesUpdated with an OK
     * result, with no store connection, and returns the first value alreadyBought emits.
     */
    private fun boughtAfter(productId: String): Boolean {
        val wrapper = BillingClientWrapper(AppRobot(folder.root).app)
        val service = PurchaseDataService(wrapper)
        val purchase = Purchase(
            """{"productId":"$productId","purchaseToken":"token","purchaseState":1,"acknowledged":true}""", "signature"
        )
        wrapper.onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), listOf(purchase)
        )
        return runBlocking { service.alreadyBought.first() }
    }

    @Test
    fun onlyTheAdRemovalPurchaseCountsAsBought() {
        assertTrue(boughtAfter("ad_removal"))
        assertFalse(boughtAfter("another_product"))
    }

    @Test
    fun purchasesAreVerifiedAgainstTheKey() {
        // The test expects android.test.purchased to pass with an empty signature, and a real
        // product id to fail both with an empty signature and with one that does not match.
        assertTrue(BillingSecurity.verifyPurchase("android.test.purchased", "{}", ""))
        assertFalse(BillingSecurity.verifyPurchase("order", "{\"productId\":\"ad_removal\"}", ""))
        assertFalse(BillingSecurity.verifyPurchase("order", "{\"productId\":\"ad_removal\"}", "c2lnbmF0dXJl"))
    }
}
