/*
 * Sets up billing and purchase verification when the controller is built, then passes their
 * asynchronous results on to IAPUtil and IAPUACommunication and sends analytics events. The public
 * calls queryProductDetails, queryProduct, querySubsPlus, purchase and consumeProduct only start
 * requests; every answer comes back through listeners registered in initIAP. A purchase first
 * stores the product id, name and default price. The completion callback then reports the order
 * and asks for it to be consumed, and the verifier's finish callback sends pay_result once
 * purchaseVerifyFlag is set. Subscription checks share one billing query: separate flags and
 * pending counters let the "subs" check and the "subsplus" check read the same result, and each
 * reports once when its counter reaches zero.
 */
package syvitor.iap

import android.app.Activity
import syvitor.analytics.AnalyticsYF
import syvitor.base.utils.LogUtils
import syvitor.common.CommonConstant
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.yifants.sdk.purchase.GoogleBillingUtil
import com.yifants.sdk.purchase.GoogleDetails
import com.yifants.sdk.purchase.GooglePurchase
import com.yifants.sdk.purchase.VerifyPurchaseUtil
import org.json.JSONObject

/**
 * 内购 IAP
 */
class YFIAPController(var activity: Activity) {
    /**
     * Prefix added to every log line so this class's messages can be filtered.
     */
    private val tag = "=== YFIAPController ==="
    /**
     * Built first in initIAP and handed to the billing helper for automatic verification;
     * querySubsPurchasesResult also calls it directly for subscription validity. The init block
     * fills it, so the later !! uses depend on construction having finished.
     */
    private var myVerifyPurchaseUtil: VerifyPurchaseUtil? = null // VPU
    private var myGoogleBillingUtil: GoogleBillingUtil? = null//GBU
    /**
     * Set by purchase and sent as price_default in pay_result. currencyCode is overwritten by each
     * product detail in a successful query, so it holds the currency of the last detail processed
     * and stays empty until a query succeeds.
     */
    private var mPriceDefault = 0.0//价格
    private var currencyCode = ""//货币类型,例:USD,RMB,JPY,KRW,EUR,BRL,RUB,GBP等

    // 连续订阅检测相关变量
    private var subsQueryInProgress = false
    /**
     * Becomes true when any checked subscription in subsList verifies as valid during the current
     * SubsState check; cleared after the check reports.
     */
    private var subsHasValid = false
    /**
     * Number of validity answers still expected for the current SubsState check; each
     * subsResultCallback call with isSubsQuery decrements it, and the report goes out when it
     * reaches zero or below.
     */
    private var subsPendingCount = 0

    // subsplus检测相关变量（与subs独立）
    private var subsPlusQueryInProgress = false
    /**
     * Same role as subsHasValid, but only for ids in subsPlusList and the SubsPlusState report.
     */
    private var subsPlusHasValid = false
    /**
     * Pending answers for the SubsPlusState check, counted down on its own so the two checks do
     * not disturb each other.
     */
    private var subsPlusPendingCount = 0

    /**
     * Ids that count toward SubsPlusState. They also appear in subsArr, so the billing helper
     * treats them as subscriptions.
     */
    private val subsPlusList = arrayOf(
        "ninja.creed2.sniper.android.vip7plus.499",
        "ninja.creed2.sniper.vip30plus.1299",
        "ninja.creed2.sniper.vip365plus.6999"
    )

    /**
     * Ids that count toward SubsState. Together with subsPlusList this matches subsArr entry for
     * entry, 9 plus 3 making 12.
     */
    private val subsList = arrayOf(
        "ninja.creed2.sniper.android.vip7.499",
        "ninja.creed2.sniper.android.vip30.1299",
        "ninja.creed2.sniper.android.vip365.6999",
        //VIP相关-连续订阅：
        "ninja.creed2.sniper.android.vip7p1.499",
        "ninja.creed2.sniper.android.vip7p2.999",
        "ninja.creed2.sniper.android.vip30p1.1999",
        "ninja.creed2.sniper.android.vip30p2.2999",
        "ninja.creed2.sniper.android.v365p1.4999",
        "ninja.creed2.sniper.android.v365p2.9999"
    )

    //站内商品
    private val inAppArr = arrayOf(
        // 购买钞票
        "ninja.creed2.sniper.real3d.action.free.android.cash.099",
        "ninja.creed2.sniper.real3d.action.free.android.cash.199",
        "ninja.creed2.sniper.real3d.action.free.android.cash.499",
        "ninja.creed2.sniper.real3d.action.free.android.cash.999",
        "ninja.creed2.sniper.real3d.action.free.android.cash.1999",
        "ninja.creed2.sniper.real3d.action.free.android.cash.2999",
        "ninja.creed2.sniper.real3d.action.free.android.cash.4999",
        "ninja.creed2.sniper.real3d.action.free.android.cash.9999",
        // 购买钻石
        "ninja.creed2.sniper.real3d.action.free.android.diam.099",
        "ninja.creed2.sniper.real3d.action.free.android.diam.199",
        "ninja.creed2.sniper.real3d.action.free.android.diam.499",
        "ninja.creed2.sniper.real3d.action.free.android.diam.999",
        "ninja.creed2.sniper.real3d.action.free.android.diam.1999",
        "ninja.creed2.sniper.real3d.action.free.android.diam.2999",
        "ninja.creed2.sniper.real3d.action.free.android.diam.4999",
        "ninja.creed2.sniper.real3d.action.free.android.diam.9999",
        "ninja.creed2.sniper.real3d.action.free.android.newpack.499",
        "ninja.creed2.sniper.real3d.action.free.android.pack.999",
        "ninja.creed2.sniper.real3d.action.free.android.weapontrial.1999",
        "ninja.creed2.sniper.real3d.action.free.android.maxweapontrial.3999",
        "ninja.creed2.sniper.real3d.action.free.android.packnoads.199",
        "ninja.creed2.sniper.real3d.action.free.android.bank.299",
        "ninja.creed2.sniper.real3d.action.free.android.2bank.499",
        "ninja.creed2.sniper.real3d.action.free.android.pack111.499",
        "ninja.creed2.sniper.real3d.action.free.android.dis1.2999",
        "ninja.creed2.sniper.real3d.action.free.android.dis2.4999",
        "ninja.creed2.sniper.real3d.action.free.android.dis3.9999",
        "ninja.creed2.sniper.real3d.action.free.android.dis4.2999",
        "ninja.creed2.sniper.real3d.action.free.android.dis5.4999",
        "ninja.creed2.sniper.real3d.action.free.android.dis6.9999",
        "ninja.creed2.sniper.real3d.action.free.android.weeklycard.499",
        "ninja.creed2.sniper.real3d.action.free.android.monthlycard.1299",
        "ninja.creed2.sniper.real3d.action.free.android.exclusivepack.499",
        "ninja.creed2.sniper.real3d.action.free.android.collectorspack.999",
        "ninja.creed2.sniper.real3d.action.free.android.normalloot.199",
        "ninja.creed2.sniper.real3d.action.free.android.collectorsloot.499",
        "ninja.creed2.sniper.android.pvpgold.499",
        "ninja.creed2.sniper.android.pvpgold.999",
        "ninja.creed2.sniper.android.pvpgold.1999",
        "ninja.creed2.sniper.android.pvpgold.2999",
        "ninja.creed2.sniper.android.pvpgold.4999",
        "ninja.creed2.sniper.android.pvpgold.9999"
    )

    //订阅
    private val subsArr = arrayOf(
        //VIP相关：
        "ninja.creed2.sniper.android.vip7.499",
        "ninja.creed2.sniper.android.vip30.1299",
        "ninja.creed2.sniper.android.vip365.6999",
        //VIP相关-连续订阅：
        "ninja.creed2.sniper.android.vip7p1.499",
        "ninja.creed2.sniper.android.vip7p2.999",
        "ninja.creed2.sniper.android.vip30p1.1999",
        "ninja.creed2.sniper.android.vip30p2.2999",
        "ninja.creed2.sniper.android.v365p1.4999",
        "ninja.creed2.sniper.android.v365p2.9999",
        "ninja.creed2.sniper.android.vip7plus.499",
        "ninja.creed2.sniper.vip30plus.1299",
        "ninja.creed2.sniper.vip365plus.6999"
    )

    /**
     * The helpers must exist before any public method runs, and every public method dereferences
     * them with !!.
     */
    init {
        // 初始化内购，用于商品查询和管理
        initIAP()
    }

    /**
     * 初始化内购
     */
    private fun initIAP() {
        //先构建VerifyPurchaseUtil,供GoogleBillingUtil自动校验订单使用
        myVerifyPurchaseUtil = VerifyPurchaseUtil.getInstance()
            .setMaxVerifyTime(15)
            .setOnVerifyPurchaseListener(object : VerifyPurchaseUtil.OnVerifyPurchaseListener {
                // Sends pay_result only after onPurchaseCompleted has set purchaseVerifyFlag.
                // is_first_time is written as the opposite of the stored isFirstTime flag, and the
                // flag is then set true. So if the flag was false, this order reports true and
                // every later order reports false.
                override fun onVerifyFinish(order: GooglePurchase?) {
                    if (purchaseVerifyFlag) {
                        if (order != null) {
                            AnalyticsYF.onEvent(
                                "pay_result",
                                JSONObject().apply {
                                    put("prod_id", order.productId)
                                    put("prod_name", mProductName)
                                    put("price_default", mPriceDefault)
                                    put("order_id", order.orderId)
                                    put("order_type", order.purchaseType)
                                    put("price", order.price)
                                    put("currency", currencyCode)
                                    put("pay_status", order.purchaseState)
                                    if (CommonConstant.getInstance().isFirstTime) {
                                        put("is_first_time", false)
                                    } else {
                                        put("is_first_time", true)
                                    }
                                }.toString()
                            )
                        }
                        CommonConstant.getInstance().isFirstTime = true
                    }

                    // Runs on every verification finish, whether or not pay_result was sent, and
                    // passes the order's purchase state on as a string.
                    IAPUACommunication.verifyPurchaseCallBack(order!!.purchaseState.toString())
                }

                // The error path only logs and sets isFirstTime true; it sends nothing to
                // IAPUACommunication or IAPUtil.
                override fun onVerifyError(responseCode: Int, order: GooglePurchase?) {

                    LogUtils.d("$tag onVerifyFinish ===> responseCode:$responseCode,order:$order")
                    CommonConstant.getInstance().isFirstTime = true
                }

            })
            .build(activity)

        // Automatic consumption is turned off, so goods are consumed only when consumeProduct is
        // called from the purchase callbacks or by a caller handling a lost order.
        myGoogleBillingUtil = GoogleBillingUtil.getInstance()
            .setDebugAble(LogUtils.isDebug)
            .setAutoVerifyPurchase(myVerifyPurchaseUtil)
            .setInAppSKUS(inAppArr)
            .setSubsSKUS(subsArr)
            .setAutoConsumeAsync(false)//关闭自动消耗
            .setOnStartSetupFinishedListener(object : GoogleBillingUtil.OnStartSetupFinishedListener {
                override fun onSetupSuccess() {
                    LogUtils.d("$tag onSetupSuccess ===>")
                }

                override fun onSetupFail(responseCode: Int) {
                    LogUtils.d("$tag onSetupFail ===> responseCode:$responseCode")
                }

                override fun onSetupError() {
                    LogUtils.d("$tag onSetupError ===>")
                }
            })
            .setOnQueryFinishedListener(object : GoogleBillingUtil.OnQueryFinishedListener {
                // Calls IAPUtil.queryDetailsCallBack once for each returned product. A null or
                // empty list gives a single call with default arguments, so the caller always
                // receives at least one reply.
                override fun onQuerySuccess(skuType: String?, skuDetailsList: MutableList<GoogleDetails>?) {
                    LogUtils.d("$tag onQuerySuccess ===>")
                    if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                        //返回空时以默认参数回调
                        IAPUtil.queryDetailsCallBack()
                    } else {
                        for (skuDetails in skuDetailsList) {
                            var productPrice: String = ""
                            var productId: String = ""
                            var productTitle: String = ""

                            var productPriceDefault: Double = 0.0
                            // A null element skips this block, so that callback gets empty
                            // strings, a price of 0.0 and whatever currency an earlier element
                            // stored.
                            skuDetails?.run {
                                productPrice = formattedPrice
                                productId = this.productId
                                productTitle = description
                                // Writes to the class-level field, which later purchase results
                                // send as currencyCode. Example: a priceAmountMicros of 4990000
                                // becomes 4990000 / 1000000.0 = 4.99 on the next line.
                                this@YFIAPController.currencyCode = priceCurrencyCode
                                productPriceDefault = priceAmountMicros / 1000000.0
                            }
                            IAPUtil.queryDetailsCallBack(
                                productPrice,
                                productId,
                                productTitle,
                                currencyCode,
                                productPriceDefault
                            )
                        }
                    }
                }

                // Failure also falls back to the default-argument callback, so the caller is
                // answered on every outcome of a query.
                override fun onQueryFail(
                    responseCode: Int,
                    skuType: String?,
                    skuDetailsList: MutableList<GoogleDetails>?
                ) {
                    LogUtils.d("$tag onQueryFail ===> responseCode:$responseCode")
                    IAPUtil.queryDetailsCallBack()
                }

                // Error is handled the same way as failure: a log line plus the default-argument
                // callback.
                override fun onQueryError() {
                    LogUtils.d("$tag onQueryError ===>")
                    IAPUtil.queryDetailsCallBack()
                }
            })
            .setOnQueryUnConsumeOrderListener(object : GoogleBillingUtil.OnQueryUnConsumeOrderListener {
                // Unconsumed orders are only logged here; the in-app purchase query below is where
                // they are picked up.
                override fun onQueryUnConsumeSuccess(responseCode: Int, ordersList: MutableList<GooglePurchase>) {
                    LogUtils.d("$tag onQueryUnConsumeSuccess ===> responseCode:$responseCode,ordersList:${ordersList.size}")
                }

                override fun onQueryUnConsumeFail(responseCode: Int, msg: String?) {
                    LogUtils.d("$tag onQueryUnConsumeFail ===> responseCode:$responseCode,msg:$msg")
                }
            })
            .setOnPurchaseFinishedListener(object : GoogleBillingUtil.OnPurchaseFinishedListener {
                // A non-null purchase reports success, then consumes. Any other case reports
                // failure with the billing response code and the current currency.
                override fun onPurchaseCompleted(responseCode: Int, bpurchase: Purchase?) {
                    LogUtils.d("$tag onPurchaseCompleted ===> responseCode:$responseCode")
                    if (bpurchase != null) {
                        var productId: String = ""
                        // Keeps the last entry of products; a purchase with one product yields
                        // that product's id.
                        for (sku in bpurchase.products) {
                            productId = sku
                        }
                        val purchaseTimes: Long = bpurchase.purchaseTime
                        val purchaseToken: String = bpurchase.purchaseToken
                        val signature: String = bpurchase.signature
                        val orderId: String = bpurchase.orderId!!
                        // Arms the pay_result event in the verifier's onVerifyFinish for this and
                        // later verifications.
                        purchaseVerifyFlag = true
                        IAPUtil.purchaseCallBackResult(
                            true,
                            productId,
                            purchaseTimes,
                            purchaseToken,
                            signature,
                            orderId,
                            currencyCode,
                            responseCode
                        )
                        // Passing false keeps onConsumeSuccess and onConsumeFail from sending a
                        // second result for this order.
                        consumeProduct(productId, bpurchase.purchaseToken, false)
                    } else {
                        IAPUtil.purchaseCallBackResult(
                            false,
                            responseCode = responseCode,
                            currencyCode = currencyCode
                        )
                    }
                }

                override fun onPurchasePending(responseCode: Int, bpurchase: Purchase?) {
                    LogUtils.d("$tag onPurchasePending ===> responseCode:$responseCode")
                    // Reports and consumes only when the response is OK and the state is already
                    // PURCHASED; in every other pending case nothing is reported.
                    if (bpurchase != null
                        && responseCode == BillingClient.BillingResponseCode.OK
                        && bpurchase.purchaseState == Purchase.PurchaseState.PURCHASED
                    ) {
                        var productId: String = ""
                        for (sku in bpurchase.products) {
                            productId = sku
                        }
                        IAPUtil.purchaseCallBackResult(
                            true,
                            productId,
                            bpurchase.purchaseTime,
                            bpurchase.purchaseToken,
                            bpurchase.signature,
                            bpurchase.orderId!!,
                            currencyCode,
                            responseCode
                        )
                        consumeProduct(productId, bpurchase.purchaseToken, false)
                    }
                }

                // Reports USER_CANCELED, then logs pay_cancel with the id and name stored by the
                // last purchase call.
                override fun onPurchaseCanceled() {
                    LogUtils.d("$tag onPurchaseCanceled ===>")
                    IAPUtil.purchaseCallBackResult(
                        false,
                        responseCode = BillingClient.BillingResponseCode.USER_CANCELED,
                        currencyCode = currencyCode
                    )

                    AnalyticsYF.onEvent(
                        "pay_cancel",
                        JSONObject().apply {
                            put("prod_id", mProductId)
                            put("prod_name", mProductName)
                        }.toString()
                    )
                }

                // Forwards the billing response code unchanged as a failed result.
                override fun onPurchaseFailed(responseCode: Int) {
                    LogUtils.d("$tag onPurchaseFailed ===> responseCode:$responseCode")
                    IAPUtil.purchaseCallBackResult(
                        false,
                        responseCode = responseCode,
                        currencyCode = currencyCode
                    )
                }

                // An error without a code is reported as BillingResponseCode.ERROR.
                override fun onPurchaseError(msg: String?) {
                    LogUtils.d("$tag onPurchaseError ===> msg:$msg")
                    IAPUtil.purchaseCallBackResult(
                        false,
                        responseCode = BillingClient.BillingResponseCode.ERROR,
                        currencyCode = currencyCode
                    )
                }

            })
            .setOnConsumeFinishedListener(object : GoogleBillingUtil.OnConsumeFinishedListener {
                // Reports only for a lost-order consume. It sends the stored consume* fields with
                // success and the fixed code 8, then clears the flag so later consumes stay
                // silent.
                override fun onConsumeSuccess(purchaseToken: String?) {
                    LogUtils.d("$tag onConsumeSuccess ===>")
                    if (isLostOrderAward) {
                        IAPUtil.purchaseCallBackResult(
                            true,
                            consumeProductId,
                            consumePurchasesTime,
                            consumePurchaseToken,
                            consumeSignature,
                            consumeOrderId,
                            currencyCode,
                            8
                        )
                        isLostOrderAward = false
                    }
                }

                // Same as onConsumeSuccess, but with a failure result; the flag is cleared either
                // way.
                override fun onConsumeFail(responseCode: Int, purchaseToken: String?) {
                    LogUtils.d("$tag onConsumeFail ===> responseCode:$responseCode")
                    if (isLostOrderAward) {
                        IAPUtil.purchaseCallBackResult(
                            false,
                            consumeProductId,
                            consumePurchasesTime,
                            consumePurchaseToken,
                            consumeSignature,
                            consumeOrderId,
                            currencyCode,
                            8
                        )
                        isLostOrderAward = false
                    }
                }

                // Consuming the same token again is only logged.
                override fun onRepeatConsume(purchaseToken: String?) {
                    LogUtils.d("$tag onRepeatConsume ===>")
                }

            })
            .setOnQueryHistoryQurchaseListener { productTYpe, responseCode, listPurchaseHistory ->
                //返回历史记录
                LogUtils.d("$tag HistoryQurchaseListener ===> responseCode:$responseCode")
            }.setOnQueryPurchasesAsyncListener { productType, listPurchase ->
                if (productType == BillingClient.ProductType.INAPP) {
                    // In-app results go to queryInAppPurchasesResult and subscription results to
                    // querySubsPurchasesResult; any other product type is ignored.
                    queryInAppPurchasesResult(listPurchase)
                } else if (productType == BillingClient.ProductType.SUBS) {
                    querySubsPurchasesResult(listPurchase)
                }
            }
            .build(activity)
    }


    /**
     * 查询商品详情
     */
    public fun queryProductDetails() {
        // Starts two separate detail queries. Each result arrives in onQuerySuccess or a failure
        // callback on its own, so IAPUtil can be called for in-app and subscription products in
        // either order.
        LogUtils.d("$tag queryProductDetails ===>")
        myGoogleBillingUtil!!.queryInventoryInApp()
        myGoogleBillingUtil!!.queryInventorySubs()
    }

    /**
     * 查询订单记录
     */
    public fun queryProduct(productType: String) {
        LogUtils.d("$tag queryProduct ===> productType:$productType")
        // Only the INAPP and SUBS strings start a query; any other value just logs.
        if (productType == BillingClient.ProductType.INAPP) {
            myGoogleBillingUtil!!.queryPurchasesInApp()
        } else if (productType == BillingClient.ProductType.SUBS) {
            // Must be set before the query starts so querySubsPurchasesResult knows this result
            // answers a SubsState check.
            subsQueryInProgress = true
            myGoogleBillingUtil!!.queryPurchasesSubs()
        }
    }

    /**
     * 查询subsPlus订阅状态
     */
    public fun querySubsPlus() {
        // Both checks use the same subscription query. If both are requested before a result
        // arrives, one result serves both, because querySubsPurchasesResult reads and clears both
        // flags together.
        subsPlusQueryInProgress = true
        myGoogleBillingUtil!!.queryPurchasesSubs()
    }

    /**
     * 跳转到支付,结果以回调的形式返回
     */
    public fun purchase(productId: String, productType: String, productName: String, priceDefault: Double) {
        LogUtils.d("$tag purchase ===>")
        mProductId = productId
        mProductName = productName
        mPriceDefault = priceDefault
        // The string "inApp" is mapped to INAPP and other strings pass through unchanged. A type
        // other than INAPP or SUBS stores the fields but starts no purchase flow.
        val realProductType: String = if (productType == "inApp") BillingClient.ProductType.INAPP else productType

        if (realProductType == BillingClient.ProductType.INAPP) {
            myGoogleBillingUtil!!.purchaseInApp(activity, productId)
        } else if (realProductType == BillingClient.ProductType.SUBS) {
            myGoogleBillingUtil!!.purchaseSubs(activity, productId)
        }
    }

    /**
     * 消耗商品
     * isLostOrderConsume:是否为丢单消耗
     */
    fun consumeProduct(productId: String, purchaseToken: String, isLostOrderConsume: Boolean) {
        LogUtils.d("$tag consumeProduct ===>")
        // Set before consumeAsync so the consume callbacks see the right mode. Callers passing
        // true should first fill the consume* fields through queryProduct with INAPP.
        this.isLostOrderAward = isLostOrderConsume
        myGoogleBillingUtil!!.consumeAsync(purchaseToken)
    }

    /**
     * Set by onPurchaseCompleted and read in onVerifyFinish to decide whether pay_result is sent.
     */
    private var purchaseVerifyFlag = false

    /**
     * Come from the last purchase call and are used only in analytics events.
     */
    private var mProductId: String = ""
    private var mProductName: String = ""

    /**
     * Public so callers can read or set them. queryInAppPurchasesResult fills them, and the
     * lost-order consume callbacks send them back through IAPUtil.
     */
    var consumeProductId: String = ""
    var consumeOrderId: String = ""
    var consumePurchaseToken: String = ""
    var consumePurchasesTime: Long = 0L
    var consumeSignature: String = ""
    /**
     * True only between a lost-order consumeProduct call and the next consume success or failure.
     */
    private var isLostOrderAward: Boolean = false

    /**
     * 处理内购订单查询结果,保存已购买订单的信息
     */
    private fun queryInAppPurchasesResult(listPurchase: MutableList<Purchase>?) {
        // A null list skips this loop. Each PURCHASED order overwrites the fields, so the last
        // purchased order in the list wins, and within it the last product id; orders in other
        // states are skipped.
        listPurchase?.run {
            LogUtils.d("$tag queryInAppPurchasesResult ===> purchaseList:${listPurchase.size}")
            for (purchase in listPurchase) {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    for (sku in purchase.products) {
                        consumeProductId = sku
                    }
                    consumeOrderId = purchase.orderId!!
                    consumePurchaseToken = purchase.purchaseToken
                    consumeSignature = purchase.signature
                    consumePurchasesTime = purchase.purchaseTime
                }
            }
        }
        // Runs even when no purchased order was found; the fields then keep the values of an
        // earlier query or their empty defaults.
        IAPUtil.queryPurchaseInAppJson(consumeProductId, consumePurchaseToken)

    }

    //订阅相关
    private fun querySubsPurchasesResult(listPurchase: MutableList<Purchase>?) {
        // 记录本次调用入口状态
        val needSubs = subsQueryInProgress
        // Reads and clears both flags at once, so this result answers exactly the checks that were
        // waiting and a later query starts clean.
        subsQueryInProgress = false
        val needSubsPlus = subsPlusQueryInProgress
        subsPlusQueryInProgress = false

        // 两个都不需要就直接返回
        if (!needSubs && !needSubsPlus) return

        // 初始化需要回调的字段
        if (needSubs) {
            // Resets the state of each requested check before counting; the other check's state is
            // left alone.
            subsHasValid = false
            subsPendingCount = 0
        }
        if (needSubsPlus) {
            subsPlusHasValid = false
            subsPlusPendingCount = 0
        }

        // 1. 订单为空：返回空状态
        if (listPurchase == null || listPurchase.isEmpty()) {
            // Empty list: one call with an empty id takes each requested counter from 0 to -1.
            // That reaches the reporting branch, which sends "0" or "false" and puts the counter
            // back to 0.
            subsResultCallback("", null, needSubs, needSubsPlus)
            return
        }

        LogUtils.d("$tag querySubsPurchasesResult ===> purchaseList:${listPurchase.size}")

        // 2. 遍历订单：异步校验
        // 记录待验证订单数
        var pendingCount: Int = 0

        // 遍历所有订单
        for (purchase in listPurchase) {
            // 只处理 PURCHASED 状态的有效订单
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                // Each product of each PURCHASED order adds one expected validity answer; orders
                // in other states add none.
                for (productId in purchase.products) {
                    pendingCount++
                    // 调用异步校验方法
                    myVerifyPurchaseUtil!!.isValidSubscription(
                        productId, purchase.purchaseToken,
                        object : GoogleBillingUtil.OnQuerySubValidListener {
                            // Passes the id captured from the loop; the result counts as valid
                            // only if the returned purchase passes isValidSub.
                            override fun onQuerySubValidFinish(p: GooglePurchase) {
                                // 校验完成：回调结果
                                subsResultCallback(productId, p, needSubs, needSubsPlus)
                            }

                            // Failure passes the verifier's id with a null purchase, so it counts
                            // down the pending number without marking anything valid.
                            override fun onQuerySubValidFail(subSKU: String, responseCode: Int, msg: String) {
                                subsResultCallback(subSKU, null, needSubs, needSubsPlus)
                            }
                        })
                }
            }
        }

        // 写入待验证总数
        if (needSubs) subsPendingCount = pendingCount
        // Both checks get the same total because one result serves both; each check then filters
        // answers by its own id list.
        if (needSubsPlus) subsPlusPendingCount = pendingCount

        // 3. 边界处理：没有订单需要验证时直接回调空状态
        if (pendingCount == 0) {
            // No PURCHASED order means no validity callbacks will come, so one empty call produces
            // the "not valid" report for each requested check.
            subsResultCallback("", null, needSubs, needSubsPlus)
        }
    }

    /**
     * Called once per validity answer, or once with an empty id when none will come. Example: two
     * purchased subscriptions give a count of 2. A valid vip30 answer sets subsHasValid and leaves
     * 1; an invalid second answer leaves 0, which sends "1".
     */
    private fun subsResultCallback(productId: String, purchase: GooglePurchase?, isSubsQuery: Boolean, isSubsPlusQuery: Boolean) {
        // 处理 subs
        if (isSubsQuery) {
            if (productId.isNotEmpty() && subsList.contains(productId) && purchase != null && purchase.isValidSub()) {
                subsHasValid = true
            }
            if (--subsPendingCount <= 0) {
                // SubsState is reported as "1" or "0". The flags are cleared so the next check
                // starts from "not valid".
                IAPUACommunication.queryPurchaseSubsSuccessCallBack("SubsState", if (subsHasValid) "1" else "0")
                subsHasValid = false
                subsPendingCount = 0
            }
        }
        // 处理 subsplus
        if (isSubsPlusQuery) {
            if (productId.isNotEmpty() && subsPlusList.contains(productId) && purchase != null && purchase.isValidSub()) {
                subsPlusHasValid = true
            }
            if (--subsPlusPendingCount <= 0) {
                // SubsPlusState is reported as "true" or "false" rather than the "1"/"0" used for
                // SubsState.
                IAPUACommunication.queryPurchaseSubsSuccessCallBack("SubsPlusState", if (subsPlusHasValid) "true" else "false")
                subsPlusHasValid = false
                subsPlusPendingCount = 0
            }
        }
    }
}
