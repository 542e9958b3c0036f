// STAND-IN for the YF billing utilities over the Play store (a billing service that no machine
// here reaches): the members the app calls, over the real Play Billing `Purchase`. The store
// answers unpaid: a purchase flow ends cancelled unless a test's own call (addPaidPurchase) has
// put a paid order in the account. Product details come from the SKUs the app registers, priced
// by the cents that end each SKU ("cash.499" is 4.99) in the store's currency, USD.
package com.yifants.sdk.purchase

import android.app.Activity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.Purchase
import org.json.JSONObject

class GoogleDetails(
    val productId: String,
    val formattedPrice: String,
    val description: String,
    val priceCurrencyCode: String,
    val priceAmountMicros: Long
)

class GoogleBillingUtil private constructor() {

    interface OnStartSetupFinishedListener {
        fun onSetupSuccess()
        fun onSetupFail(responseCode: Int)
        fun onSetupError()
    }

    interface OnQueryFinishedListener {
        fun onQuerySuccess(skuType: String?, skuDetailsList: MutableList<GoogleDetails>?)
        fun onQueryFail(responseCode: Int, skuType: String?, skuDetailsList: MutableList<GoogleDetails>?)
        fun onQueryError()
    }

    interface OnQueryUnConsumeOrderListener {
        fun onQueryUnConsumeSuccess(responseCode: Int, ordersList: MutableList<GooglePurchase>)
        fun onQueryUnConsumeFail(responseCode: Int, msg: String?)
    }

    interface OnPurchaseFinishedListener {
        fun onPurchaseCompleted(responseCode: Int, bpurchase: Purchase?)
        fun onPurchasePending(responseCode: Int, bpurchase: Purchase?)
        fun onPurchaseCanceled()
        fun onPurchaseFailed(responseCode: Int)
        fun onPurchaseError(msg: String?)
    }

    interface OnConsumeFinishedListener {
        fun onConsumeSuccess(purchaseToken: String?)
        fun onConsumeFail(responseCode: Int, purchaseToken: String?)
        fun onRepeatConsume(purchaseToken: String?)
    }

    fun interface OnQueryHistoryQurchaseListener {
        fun onQueryHistory(productType: String, responseCode: Int, listPurchaseHistory: MutableList<Purchase>?)
    }

    fun interface OnQueryPurchasesAsyncListener {
        fun onQueryPurchases(productType: String, listPurchase: MutableList<Purchase>?)
    }

    interface OnQuerySubValidListener {
        fun onQuerySubValidFinish(p: GooglePurchase)
        fun onQuerySubValidFail(subSKU: String, responseCode: Int, msg: String)
    }

    private var verifier: VerifyPurchaseUtil? = null
    private var inAppSkus = emptyArray<String>()
    private var subsSkus = emptyArray<String>()
    private var autoConsume = true
    private var setupListener: OnStartSetupFinishedListener? = null
    private var queryListener: OnQueryFinishedListener? = null
    private var purchaseListener: OnPurchaseFinishedListener? = null
    private var consumeListener: OnConsumeFinishedListener? = null
    private var purchasesListener: OnQueryPurchasesAsyncListener? = null

    fun setDebugAble(debug: Boolean) = this
    fun setAutoVerifyPurchase(util: VerifyPurchaseUtil?) = apply { verifier = util }
    fun setInAppSKUS(skus: Array<String>) = apply { inAppSkus = skus }
    fun setSubsSKUS(skus: Array<String>) = apply { subsSkus = skus }
    fun setAutoConsumeAsync(auto: Boolean) = apply { autoConsume = auto }
    fun setOnStartSetupFinishedListener(l: OnStartSetupFinishedListener) = apply { setupListener = l }
    fun setOnQueryFinishedListener(l: OnQueryFinishedListener) = apply { queryListener = l }
    fun setOnQueryUnConsumeOrderListener(l: OnQueryUnConsumeOrderListener) = this
    fun setOnPurchaseFinishedListener(l: OnPurchaseFinishedListener) = apply { purchaseListener = l }
    fun setOnConsumeFinishedListener(l: OnConsumeFinishedListener) = apply { consumeListener = l }
    fun setOnQueryHistoryQurchaseListener(l: OnQueryHistoryQurchaseListener) = this
    fun setOnQueryPurchasesAsyncListener(l: OnQueryPurchasesAsyncListener) = apply { purchasesListener = l }

    /**
     * Setup reports success before build returns; Play Billing connects to the store
     * asynchronously and can report failure.
     */
    fun build(activity: Activity) = apply { setupListener?.onSetupSuccess() }

    /**
     * Details come at once from the registered SKUs, with no store query, and a SKU whose last
     * part is no number is left out; Play Billing asks the store.
     */
    fun queryInventoryInApp() = queryListener?.onQuerySuccess(ProductType.INAPP, details(inAppSkus))
    fun queryInventorySubs() = queryListener?.onQuerySuccess(ProductType.SUBS, details(subsSkus))

    fun queryPurchasesInApp() = purchasesListener?.onQueryPurchases(ProductType.INAPP, owned(ProductType.INAPP))
    fun queryPurchasesSubs() = purchasesListener?.onQueryPurchases(ProductType.SUBS, owned(ProductType.SUBS))

    fun purchaseInApp(activity: Activity, productId: String) = purchase(productId, inAppSkus)
    fun purchaseSubs(activity: Activity, productId: String) = purchase(productId, subsSkus)

    private fun purchase(productId: String, skus: Array<String>) {
        val listener = purchaseListener ?: return
        // An unregistered or unpriced product fails as ITEM_UNAVAILABLE here, and the activity
        // goes unused, whereas Play Billing opens its purchase screen over it.
        if (productId !in skus || priceMicros(productId) == null) return listener.onPurchaseFailed(BillingResponseCode.ITEM_UNAVAILABLE)
        val paid = account.firstOrNull { it.products.contains(productId) } ?: return listener.onPurchaseCanceled()
        listener.onPurchaseCompleted(BillingResponseCode.OK, paid)
        verifier?.verify(paid)
        if (autoConsume && productId in inAppSkus) consumeAsync(paid.purchaseToken)
    }

    fun consumeAsync(purchaseToken: String) {
        // The listener is answered before this returns; Play Billing's consumeAsync answers later,
        // after the store replies.
        val owned = account.firstOrNull { it.purchaseToken == purchaseToken }
        when {
            owned != null && typeOf(owned.products.last()) == ProductType.SUBS -> consumeListener?.onConsumeFail(BillingResponseCode.DEVELOPER_ERROR, purchaseToken)
            owned != null -> { account.remove(owned); consumed += purchaseToken; consumeListener?.onConsumeSuccess(purchaseToken) }
            purchaseToken in consumed -> consumeListener?.onRepeatConsume(purchaseToken)
            else -> consumeListener?.onConsumeFail(BillingResponseCode.ITEM_NOT_OWNED, purchaseToken)
        }
    }

    private fun owned(type: String) = account.filter { typeOf(it.products.last()) == type }.toMutableList()

    private fun typeOf(productId: String) = if (productId in subsSkus) ProductType.SUBS else ProductType.INAPP

    /**
     * The description is the SKU part before the price (cash for cash.499), not the text the store
     * listing holds for the product.
     */
    private fun details(skus: Array<String>) = skus.mapNotNull { sku ->
        priceMicros(sku)?.let { GoogleDetails(sku, "$" + "%.2f".format(java.util.Locale.US, it / 1e6), sku.split('.').dropLast(1).last(), "USD", it) }
    }.toMutableList()

    companion object {
        private val instance = GoogleBillingUtil()

        /** Paid orders in the store's account that are not consumed yet. */
        private val account = mutableListOf<Purchase>()
        private val consumed = mutableSetOf<String>()
        private var orders = 0

        @JvmStatic
        fun getInstance() = instance

        /** The price in micros that the SKU's last part gives in cents, or null when it is no price. */
        internal fun priceMicros(productId: String) = productId.substringAfterLast('.').toLongOrNull()?.times(10_000)

        internal fun typeOf(productId: String) = instance.typeOf(productId)

        internal fun owned(purchaseToken: String) = account.firstOrNull { it.purchaseToken == purchaseToken }

        /** Only for a test's own call: a paid order for [productId], as the store would hold it. */
        fun addPaidPurchase(productId: String, purchaseTime: Long = System.currentTimeMillis()): Purchase {
            // Order ids and tokens come from a counter: the first order for cash.499 gets
            // GPA.0000-1 and token token-1-cash.499, where the Play store issues its own.
            val id = ++orders
            val json = JSONObject().put("orderId", "GPA.0000-$id").put("packageName", "store.account")
                .put("productId", productId).put("purchaseTime", purchaseTime).put("purchaseState", 0)
                .put("purchaseToken", "token-$id-$productId").put("acknowledged", false)
            return Purchase(json.toString(), "signature-$id").also { account += it }
        }
    }
}
