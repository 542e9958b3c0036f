// STAND-IN for the YF data agent's init callback (see YFDataAgent).
package com.fineboost.sdk.dataacqu.listener

interface AcquInitCallBack {
    fun onInitSuccess()
    fun onInitFailed(errorMsg: String)
}
