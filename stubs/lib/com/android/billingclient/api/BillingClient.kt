// Stand-in for Play billing, 1.x API as the app calls it: there is no Play Store here. Setup
// finishes OK; queryPurchases lists what the account owns; querySkuDetailsAsync answers each asked
// SKU with a price; launchBillingFlow answers unpaid (USER_CANCELED) unless a test's own call has
// set payNextFlow, in which case it reports OK with the purchase and the SKU is owned from then on.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

/**
 * Unlike Play Billing, which answers through the Play Store service later, every call here calls
 * its listener at once, before returning, and a disconnect is never reported.
 */
class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    object BillingResponse {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        fun build(): BillingClient = BillingClient(listener)
    }

    fun startConnection(listener: BillingClientStateListener) {
        listener.onBillingSetupFinished(BillingResponse.OK)
    }

    /**
     * skuType is ignored, so every owned SKU is listed, not only those of that type.
     */
    fun queryPurchases(skuType: String): Purchase.PurchasesResult =
        Purchase.PurchasesResult(BillingResponse.OK, owned.map { Purchase(it) })

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        // Each asked SKU gets the same fixed price, whether Play would know it or not.
        listener.onSkuDetailsResponse(BillingResponse.OK, params.skusList.map { SkuDetails(it, "0.99 EUR") })
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        val sku = params.skuDetails!!.sku
        if (!payNextFlow) {
            listener?.onPurchasesUpdated(BillingResponse.USER_CANCELED, null)
            return BillingResponse.USER_CANCELED
        }
        payNextFlow = false
        owned.add(sku)
        listener?.onPurchasesUpdated(BillingResponse.OK, listOf(Purchase(sku)))
        return BillingResponse.OK
    }

    companion object {
        /** Set only by a test's own call: the next billing flow is paid. */
        var payNextFlow = false

        /** The SKUs the account owns. */
        val owned = mutableSetOf<String>()

        fun newBuilder(context: Context): Builder = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResponseCode: Int)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>?)
}

class Purchase(val sku: String) {
    class PurchasesResult(val responseCode: Int, val purchasesList: List<Purchase>)
}

class SkuDetails(val sku: String, val price: String)

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {
    class Builder internal constructor() {
        private var skus: List<String> = emptyList()
        private var type = BillingClient.SkuType.INAPP

        fun setSkusList(skusList: List<String>): Builder = apply { skus = skusList }

        fun setType(type: String): Builder = apply { this.type = type }

        fun build(): SkuDetailsParams = SkuDetailsParams(skus, type)
    }

    companion object {
        fun newBuilder(): Builder = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails?) {
    class Builder internal constructor() {
        private var details: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails?): Builder = apply { details = skuDetails }

        fun build(): BillingFlowParams = BillingFlowParams(details)
    }

    companion object {
        fun newBuilder(): Builder = Builder()
    }
}
