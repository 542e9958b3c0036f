/*
 * Pairs each failure kind with a numeric code and a fixed message, which each constant overrides.
 */
package syvitor.base.utils

enum class MyError(val code:Int){
    /** 初始化失败 */
    INITIALIZE_FAILED(-2) {
        override val message
            get() = "初始化失败"
    },
    /** 服务器请求失败 */
    REQUEST_SERVER_FAILED(401) {
        override val message
            get() = "服务器请求失败"
    };

    abstract val message:String
}
