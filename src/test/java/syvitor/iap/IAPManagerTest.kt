/*
 * Robolectric tests of IAPManager's purchase flow against GoogleBillingUtil, where addPaidPurchase
 * marks a product as paid. The tests observe the manager only through the log: "Unity" lines
 * record UACommunication calls and "YFDataAgent" lines record analytics events. The two helpers
 * cut these lines back to their arguments.
 */
package syvitor.iap

import com.yifants.sdk.purchase.GoogleBillingUtil
import ninja.creed2.sniper.real3d.action.free.android.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class IAPManagerTest {
    private val iap: IAPManager

    /**
     * Building and setting up MainActivity is expected to create the manager, so Instance is
     * non-null afterwards. Each test gets its own instance of this class, and with it its own
     * activity.
     */
    init {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        iap = IAPManager.Instance!!
    }

    /**
     * Turns a line such as UACommunication.SubsState(1) into "1": the text after the first
     * parenthesis, minus the last character.
     */
    private fun unity(method: String) = ShadowLog.getLogsForTag("Unity").map { it.msg }
        .filter { it.startsWith("UACommunication.$method(") }.map { it.substringAfter('(').dropLast(1) }

    private fun yf(event: String) = ShadowLog.getLogsForTag("YFDataAgent").map { it.msg }
        .filter { it.startsWith("event $event ") }.map { JSONObject(it.substringAfter("event $event ")) }

    @Test
    fun productDetailsComeFromTheRegisteredSkus() {
        iap.queryProductDetails()
        val details = unity("ItemDeTials")
        assertEquals(42 + 12, details.size)
        assertEquals("$0.99|ninja.creed2.sniper.real3d.action.free.android.cash.099|cash|USD|0.99", details[0])
        assertEquals("$69.99|ninja.creed2.sniper.vip365plus.6999|vip365plus|USD|69.99", details.last())
    }

    @Test
    fun unpaidPurchaseEndsCancelled() {
        iap.queryProductDetails()
        iap.purchase("ninja.creed2.sniper.real3d.action.free.android.cash.499", "inApp", "cash", 4.99)
        // With no paid purchase added, buying ends as USER_CANCELED (code 1) and sends a
        // pay_cancel event that carries the product name. An unknown product gives code 4,
        // ITEM_UNAVAILABLE.
        assertEquals(listOf("false||0||||USD|1|USER_CANCELED"), unity("PayCallBack"))
        assertEquals("cash", yf("pay_cancel").single().getString("prod_name"))
        iap.purchase("no.such.product", "inApp", "none", 0.0)
        assertEquals("false||0||||USD|4|ITEM_UNAVAILABLE", unity("PayCallBack")[1])
    }

    @Test
    fun paidPurchaseCompletesIsConsumedAndVerified() {
        val sku = "ninja.creed2.sniper.real3d.action.free.android.diam.999"
        val paid = GoogleBillingUtil.addPaidPurchase(sku, 1700000000000)
        iap.purchase(sku, "inApp", "diamonds", 9.99)
        // Fields are success|product id|purchase time|token|signature|order id||code|code name,
        // all taken from the record that addPaidPurchase returned.
        assertEquals(listOf("true|$sku|1700000000000|${paid.purchaseToken}|${paid.signature}|${paid.orderId}||0|OK"), unity("PayCallBack"))
        val result = yf("pay_result").single()
        assertEquals(listOf(sku, "diamonds", 9.99, true), listOf(result["prod_id"], result["prod_name"], result["price"], result["is_first_time"]))
        assertEquals(listOf("1"), unity("PurchaseVerify"))
        // Once the verified purchase is consumed, nothing is left to restore, so the recovery
        // message is an empty string.
        iap.queryInApp()
        assertEquals(listOf(""), unity("RecoveryPlayerDropPay"))

        GoogleBillingUtil.addPaidPurchase(sku)
        iap.purchase(sku, "inApp", "diamonds", 9.99)
        assertEquals(false, yf("pay_result")[1]["is_first_time"])
    }

    @Test
    fun lostOrderIsRestoredAndConsumed() {
        val sku = "ninja.creed2.sniper.real3d.action.free.android.pack.999"
        val lost = GoogleBillingUtil.addPaidPurchase(sku, 1700000000000)
        iap.queryInApp()
        // A purchase paid outside purchase() is reported for recovery as token|product id.
        assertEquals(listOf("${lost.purchaseToken}|$sku"), unity("RecoveryPlayerDropPay"))
        iap.consumeProduct(sku, lost.purchaseToken)
        assertEquals(listOf("true|$sku|1700000000000|${lost.purchaseToken}|${lost.signature}|${lost.orderId}||8|ITEM_NOT_OWNED"), unity("PayCallBack"))
        // Consuming the same token a second time must send no further PayCallBack.
        iap.consumeProduct(sku, lost.purchaseToken)
        assertEquals(1, unity("PayCallBack").size)
    }

    @Test
    fun subscriptionsCountOnlyOnTheirOwnList() {
        iap.querySubs()
        iap.querySubsPlus()
        GoogleBillingUtil.addPaidPurchase("ninja.creed2.sniper.android.vip30.1299")
        iap.querySubs()
        iap.querySubsPlus()
        // Runs whatever the queries queued on the main looper before the next paid purchase is
        // added.
        ShadowLooper.idleMainLooper()
        GoogleBillingUtil.addPaidPurchase("ninja.creed2.sniper.vip30plus.1299")
        iap.querySubsPlus()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("0", "1"), unity("SubsState"))
        assertEquals(listOf("false", "false", "true"), unity("SubsPlusState"))
    }
}
