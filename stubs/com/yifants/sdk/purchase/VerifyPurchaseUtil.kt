// STAND-IN for the YF purchase verification (see GoogleBillingUtil): an order verifies when the
// store's account holds it, and a subscription is valid while the account holds it.
package com.yifants.sdk.purchase

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase

/**
 * Builds a GooglePurchase from a Purchase's last product, priced and typed via GoogleBillingUtil,
 * for the shared instance's listener; subscription checks find the owned purchase by token and
 * answer on the main looper.
 */
class GooglePurchase(val productId: String, val orderId: String, val purchaseType: String, val price: Double, val purchaseState: Int) {
    fun isValidSub() = purchaseType == com.android.billingclient.api.BillingClient.ProductType.SUBS && purchaseState == Purchase.PurchaseState.PURCHASED
}

class VerifyPurchaseUtil private constructor() {

    interface OnVerifyPurchaseListener {
        fun onVerifyFinish(order: GooglePurchase?)
        fun onVerifyError(responseCode: Int, order: GooglePurchase?)
    }

    private var listener: OnVerifyPurchaseListener? = null
    private var maxVerifyTime = 0

    fun setMaxVerifyTime(times: Int) = apply { maxVerifyTime = times }
    fun setOnVerifyPurchaseListener(l: OnVerifyPurchaseListener) = apply { listener = l }
    fun build(activity: Activity) = this

    internal fun verify(purchase: Purchase) = listener?.onVerifyFinish(order(purchase))

    fun isValidSubscription(productId: String, purchaseToken: String, l: GoogleBillingUtil.OnQuerySubValidListener) {
        val purchase = GoogleBillingUtil.owned(purchaseToken)
        Handler(Looper.getMainLooper()).post {
            if (purchase == null || !purchase.products.contains(productId)) l.onQuerySubValidFail(productId, BillingResponseCode.ITEM_NOT_OWNED, "not owned")
            else l.onQuerySubValidFinish(order(purchase))
        }
    }

    private fun order(p: Purchase) = p.products.last().let { id ->
        GooglePurchase(id, p.orderId ?: "", GoogleBillingUtil.typeOf(id), (GoogleBillingUtil.priceMicros(id) ?: 0) / 1e6, p.purchaseState)
    }

    companion object {
        private val instance = VerifyPurchaseUtil()

        @JvmStatic
        fun getInstance() = instance
    }
}
