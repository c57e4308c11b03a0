// Stand-in for Google Play Billing, which can't be had here: only the members Shop calls. It answers
// unpaid: no product has a price and nothing is bought until a test's own call says so
// (BillingClient.prices, BillingClient.completePurchase). Callbacks come later on the main thread.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

/**
 * All clients share the companion's prices, pending and listeners: build() registers each client's
 * listener, so completePurchase reaches every client built since the last reset(), and
 * consumeAsync removes a purchase from pending by its token.
 */
private fun post(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

class BillingResult(val responseCode: Int)

class SkuDetails(val sku: String, val price: String)

class Purchase(val purchaseToken: String, val skus: ArrayList<String>) {
    /**
     * These values are fixed for every purchase here, while Play Billing reports each purchase's
     * own state and acknowledgement.
     */
    val purchaseState = PurchaseState.PURCHASED
    val isAcknowledged = false

    object PurchaseState {
        const val PURCHASED = 1
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>)
}

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {
    class Builder {
        private var skus: List<String> = emptyList()
        private var type = BillingClient.SkuType.INAPP
        fun setSkusList(skusList: List<String>) = apply { skus = ArrayList(skusList) }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails?) {
    class Builder {
        private var details: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { details = skuDetails }
        fun build() = BillingFlowParams(details)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = ConsumeParams(token)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private lateinit var listener: PurchasesUpdatedListener
        /**
         * This call is ignored here, while Play Billing's build() throws if pending purchases were
         * not enabled.
         */
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener).also { listeners.add(listener) }
    }

    fun startConnection(listener: BillingClientStateListener) {
        // Setup succeeds here only once prices has been filled, while Play Billing's result comes
        // from the Play service.
        val code = if (prices.isEmpty()) BillingResponseCode.BILLING_UNAVAILABLE else BillingResponseCode.OK
        post { listener.onBillingSetupFinished(BillingResult(code)) }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val found = params.skusList.mapNotNull { sku -> prices[sku]?.let { SkuDetails(sku, it) } }
        // Here one unknown id fails the whole query with an empty list, while Play Billing answers
        // OK with only the details it found.
        val code = if (found.size == params.skusList.size) BillingResponseCode.OK else BillingResponseCode.ITEM_UNAVAILABLE
        val list = if (code == BillingResponseCode.OK) found.toMutableList() else mutableListOf()
        post { listener.onSkuDetailsResponse(BillingResult(code), list) }
    }

    // Unpaid: the flow ends as if the user had backed out.
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val result = BillingResult(BillingResponseCode.USER_CANCELED)
        post { listener.onPurchasesUpdated(result, null) }
        return result
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val owned = pending.removeAll { it.purchaseToken == params.purchaseToken }
        val code = if (owned) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        post { listener.onConsumeResponse(BillingResult(code), params.purchaseToken) }
    }

    fun queryPurchasesAsync(productType: String, listener: PurchasesResponseListener) {
        val list = ArrayList(pending)
        post { listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), list) }
    }

    companion object {
        /** Product id -> price text; empty unless a test fills it. */
        @JvmField val prices = mutableMapOf<String, String>()
        /** Purchases not yet consumed; empty unless a test calls [completePurchase]. */
        @JvmField val pending = mutableListOf<Purchase>()
        private val listeners = mutableListOf<PurchasesUpdatedListener>()

        @JvmStatic fun newBuilder(context: Context) = Builder()

        /** A test's own purchase of [sku]: kept pending and reported to every built client. */
        @JvmStatic fun completePurchase(sku: String): Purchase {
            val purchase = Purchase(UUID.randomUUID().toString(), arrayListOf(sku))
            pending.add(purchase)
            val targets = listeners.toList()
            post { targets.forEach { it.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase)) } }
            return purchase
        }

        /** Forgets prices, pending purchases and built clients (for a test's own clean start). */
        @JvmStatic fun reset() {
            prices.clear()
            pending.clear()
            listeners.clear()
        }
    }
}
