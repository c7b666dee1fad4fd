/*
 * Checks the remove-ads purchase through the billing stub. A paid flow saves removeAds as 1 and
 * offers a restart, and an unpaid one changes nothing. A purchase owned at start hides the button.
 * The interstitial is loaded only while removeAds is 0.
 */
package fr.dratelor

import android.view.View
import com.android.billingclient.api.BillingClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class StoreTest : AppTest() {
    private fun removeAdsButton(main: MainActivity) = main.findViewById<View>(R.id.remove_ads)

    @Test
    fun paidPurchaseRemovesAdsAndRestarts() {
        val main = launch()
        // Set after launch, so only this click's flow is paid.
        BillingClient.payNextFlow = true
        removeAdsButton(main).performClick()
        assertEquals(1, prefloader.LoadPref("removeAds", main))
        assertEquals(setOf(main.getString(R.string.sku)), BillingClient.owned)

        // The dialog's restart button starts SplashActivity and finishes the current activity.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.restart).performClick()
        assertEquals(SplashActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(true, main.isFinishing)
    }

    @Test
    fun unpaidPurchaseChangesNothing() {
        val main = launch()
        removeAdsButton(main).performClick()
        assertEquals(0, prefloader.LoadPref("removeAds", main))
        assertEquals(View.VISIBLE, removeAdsButton(main).visibility)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun ownedPurchaseFoundAtStartHidesAdsAndButton() {
        // Added before launch, so the owned-purchase check at start finds it.
        BillingClient.owned.add(app.getString(R.string.sku))
        val main = launch()
        assertEquals(1, prefloader.LoadPref("removeAds", main))
        assertEquals(View.GONE, removeAdsButton(main).visibility)
    }

    @Test
    fun interstitialIsLoadedOnlyWhileAdsAreShown() {
        assertNotNull(interstitial(launch()))

        prefloader.SavePref("removeAds", "1", app)
        val main = launch()
        assertNull(interstitial(main))
        // With ads removed, showInter neither shows nor loads an ad.
        main.showInter()
        assertNull(interstitial(main))
    }
}
