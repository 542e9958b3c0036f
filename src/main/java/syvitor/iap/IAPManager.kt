/*
 * Forwards purchase, consume and query requests to a YFIAPController built from the Activity
 * passed to the constructor. Each method delegates directly and adds no checks of its own, so any
 * behaviour or result comes from the controller.
 */
package syvitor.iap

import android.app.Activity

class IAPManager(activity: Activity) {

    private var myYFIAPController: YFIAPController? = null

    init {
        if (myYFIAPController == null) {
            myYFIAPController = YFIAPController(activity)
        }
    }

    companion object {

        /**
         * Shared slot for an IAPManager; this class never assigns it, so whoever reads it depends
         * on some caller having set it first.
         */
        var Instance: IAPManager? = null
    }

    /**
     * 查询商品详情(IAP)
     */
    fun queryProductDetails() {
        myYFIAPController!!.queryProductDetails()
    }

    /**
     * IAP商品购买
     * @param productId : 商品ID
     * @param productType : 商品类型
     * @param productName : 商品名称
     * @param priceDefault : 商品默认价格
     */
    fun purchase(productId: String, productType: String, productName: String, priceDefault: Double) {
        myYFIAPController!!.purchase(productId, productType, productName, priceDefault)
    }

    /**
     * 商品消耗
     * @param productId : 商品ID
     * @param token : token
     */
    fun consumeProduct(productId: String, token: String) {
        // The third argument is always true here; callers of this method cannot choose it.
        myYFIAPController!!.consumeProduct(productId, token, true)
    }

    /**
     * 查询商店中无限制商品(未完成订单)
     *
     */
    fun queryInApp() {
        // The literal "inapp" is passed unchanged as the product type, just as querySubs passes
        // "subs".
        myYFIAPController!!.queryProduct("inapp")
    }

    /**
     * 查询订阅商品(未完成订单)
     *
     */
    fun querySubs() {
        myYFIAPController!!.queryProduct("subs")
    }

    /**
     * 查询补单(未完成订单)
     */
    fun querySubsPlus() {
        myYFIAPController!!.querySubsPlus()
    }
}
