/*
 * Delivers IAP results to Unity through UnityPlayer.UnitySendMessage, always targeting the game
 * object "UACommunication". Each result kind has its own fixed receiver method, except
 * subscription queries, where the caller names the receiver. Payloads are plain strings, and
 * IAPUtil assembles most of them as pipe-separated fields in a fixed order.
 */
package syvitor.iap

import com.unity3d.player.UnityPlayer

object IAPUACommunication {
    private val tag = "=== IAPUACommunication ==="

    /**
     * IAP购买成功回调;
     * @param purchaseResult: 返回购买结果,字符串通过|分割
     *
     */
    fun purchaseSuccessCallBack(purchaseResult: String) {
        UnityPlayer.UnitySendMessage("UACommunication", "PayCallBack", purchaseResult)
    }

    /**
     * 一键恢复回调
     * @param result：返回购买结果,字符串通过|分割
     */
    fun queryPurchaseInAppCallBack(result: String) {
        // Receives an empty string when IAPUtil finds no complete orderId and productId pair.
        UnityPlayer.UnitySendMessage("UACommunication", "RecoveryPlayerDropPay", result)
    }

    /**
     * 获取商品信息回调
     * @param detailResult：返回商品详情,字符串通过|分割
     *
     */
    fun queryProductDetailsSuccessCallBack(detailResult: String) {
        // The receiver name must match the Unity-side method character for character, or the
        // message is not handled.
        UnityPlayer.UnitySendMessage("UACommunication", "ItemDeTials", detailResult)
    }

    /**
     * 订阅查询回调
     * @param result：返回购买结果,字符串通过|分割
     *
     */
    fun queryPurchaseSubsSuccessCallBack(callbackName: String, result: String) {
        // The receiver comes from callbackName, so the caller decides which Unity method handles
        // the result.
        UnityPlayer.UnitySendMessage("UACommunication", callbackName, result)
    }

    /**
     * 交易验证调用回传
     *
     */
    fun verifyPurchaseCallBack(result: String) {
        UnityPlayer.UnitySendMessage("UACommunication", "PurchaseVerify", result)
    }

    /**
     * 消耗商品回调
     *
     * @param result : 返回消耗结果
     */
    fun consumeProductSuccessCallBack(
        result: String
    ) {
        UnityPlayer.UnitySendMessage("UACommunication", "ConsumeProductSuccessCallBack", result)
    }

    /**
     * IAP失败回调
     *
     * @param result : 失败描述
     */
    fun failCallBack(result: String) {
        UnityPlayer.UnitySendMessage("UACommunication", "IAPFailCallBack", result)
    }

}
