/*
 * Turns billing data into pipe-delimited strings and passes them to IAPUACommunication for Unity.
 * Each builder joins its fields with "|" in a fixed order, so the Unity side reads fields by
 * position. Fields are not escaped, so a value containing "|" would shift every later position.
 * Purchase results also append a text form of the response code, produced by
 * getPurchaseStateDescribe.
 */
package syvitor.iap

import android.text.TextUtils

import syvitor.common.PurchaseResponseState

object IAPUtil {

    private var queryDetailsCount = 0

    /**
     * 商品详情回调
     * @param formattedPrice : 格式化后的商品价格
     * @param productId : 商品ID
     * @param description : 商品描述
     * @param currencyCode : 商品货币代码
     * @param priceAmountMicros : 商品价格
     *
     */
    fun queryDetailsCallBack(
        formattedPrice: String = "",
        productId: String = "",
        description: String = "",
        currencyCode: String = "",
        priceAmountMicros: Double = 0.0
    ) {
        // Example: "$0.99", "gem_1", "Gems", "USD" and 990000.0 give
        // "$0.99|gem_1|Gems|USD|990000.0", because the Double prints with its ".0". Omitted
        // arguments still leave empty fields, so there are always five positions.
        IAPUACommunication.queryProductDetailsSuccessCallBack(
            formattedPrice + "|" +
            productId +"|"+
            description +"|"+
            currencyCode +"|"+
            priceAmountMicros
        )
    }

    /**
     * 调用的充值回调(补单、查询未完成订单也要走该回调)
     * @param isPurchase : 是否是新的订单,补单为false
     * @param productId : 商品ID
     * @param purchaseTime : 交易完成时间(补单没有)
     * @param purchaseToken : token
     * @param signature : 签名
     * @param orderId : 订单号
     * @param currencyCode : 货币代码
     * @param responseCode : 交易状态码
     */
    fun purchaseCallBackResult(
        isPurchase: Boolean,
        productId: String = "",
        purchaseTime: Long = 0,
        purchaseToken: String = "",
        signature: String = "",
        orderId: String = "",
        currencyCode: String = "",
        responseCode: Int
    ) {
        // Produces nine fields. isPurchase prints as "true" or "false" and purchaseTime prints as
        // plain digits. The last field is the PurchaseResponseState text for responseCode, or
        // empty if the code matches no listed state.
        IAPUACommunication.purchaseSuccessCallBack(
            isPurchase.toString() + "|" +
            productId + "|" +
            purchaseTime + "|" +
            purchaseToken + "|" +
            signature + "|" +
            orderId + "|" +
            currencyCode + "|" +
            responseCode + "|" +
            getPurchaseStateDescribe(responseCode)
        )
    }

    /**
     * 查询商店中无限制商品(未完成订单)回调
     * @param productId : 商品ID
     * @param orderId : 订单号
     *
     */
    fun queryPurchaseInAppJson(productId: String = "", orderId: String = "") {
        // Sends an empty string, not a partial pair, if either id is missing. The output puts
        // orderId first: ("gem_1", "GPA.1") gives "GPA.1|gem_1".
        if (productId.isEmpty() || orderId.isEmpty()) {
            IAPUACommunication.queryPurchaseInAppCallBack("")
        } else {
            IAPUACommunication.queryPurchaseInAppCallBack("$orderId|$productId")
        }
    }

    /**
     * 消耗商品回调
     * @param productId : 商品ID
     * @param purchaseToken : token
     * @param playerId : 玩家ID
     *
     */
    fun consumeProductCallBackResult(
        productId: String,
        purchaseToken: String,
        playerId: String
    ) {
        // Produces three fields in this order: productId, purchaseToken, playerId.
        IAPUACommunication.consumeProductSuccessCallBack(
            productId + "|" +
            purchaseToken + "|" +
            playerId
        )
    }

    /**
     * 失败回调
     * @param code : 错误码
     * @param productId :  商品ID
     * @param channel : 目前走的接口
     * @param msg : Debug Message 长度会很长
     *
     */
    fun failCallBackResult(
        code: Int,
        productId: String,
        channel: String,
        msg: String = ""
    ) {
        if (TextUtils.isEmpty(msg)) getPurchaseStateDescribe(code)
    }

    /**
     * 获取充值状态描述
     * @param purchaseCode : 状态码
     *
     */
    private fun getPurchaseStateDescribe(purchaseCode: Int): String {

        // Compares the code with each listed state's value from top to bottom, and the first match
        // returns that state's toString(). A code not listed here returns an empty string.
        return when (purchaseCode) {
            PurchaseResponseState.UNKNOWN.value -> PurchaseResponseState.UNKNOWN.toString()
            PurchaseResponseState.FEATURE_NOT_SUPPORTED.value -> PurchaseResponseState.FEATURE_NOT_SUPPORTED.toString()
            PurchaseResponseState.SERVICE_DISCONNECTED.value -> PurchaseResponseState.SERVICE_DISCONNECTED.toString()
            PurchaseResponseState.OK.value -> PurchaseResponseState.OK.toString()
            PurchaseResponseState.USER_CANCELED.value -> PurchaseResponseState.USER_CANCELED.toString()
            PurchaseResponseState.SERVICE_UNAVAILABLE.value -> PurchaseResponseState.SERVICE_UNAVAILABLE.toString()
            PurchaseResponseState.BILLING_UNAVAILABLE.value -> PurchaseResponseState.BILLING_UNAVAILABLE.toString()
            PurchaseResponseState.ITEM_UNAVAILABLE.value -> PurchaseResponseState.ITEM_UNAVAILABLE.toString()
            PurchaseResponseState.DEVELOPER_ERROR.value -> PurchaseResponseState.DEVELOPER_ERROR.toString()
            PurchaseResponseState.ERROR.value -> PurchaseResponseState.ERROR.toString()
            PurchaseResponseState.ITEM_ALREADY_OWNED.value -> PurchaseResponseState.ITEM_ALREADY_OWNED.toString()
            PurchaseResponseState.ITEM_NOT_OWNED.value -> PurchaseResponseState.ITEM_NOT_OWNED.toString()
            PurchaseResponseState.NETWORK_ERROR.value -> PurchaseResponseState.NETWORK_ERROR.toString()
            else -> ""

        }
    }

    fun verifyPurchase(
        productId: String,
        orderId: String,
        orderType: String,
        payStatus: String,
        price: Double,
        currency: String
    ) {

    }
}
