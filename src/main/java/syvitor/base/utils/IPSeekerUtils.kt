/*
 * Fetches location details for the current IP address from a fixed JSON endpoint, handing the
 * success and failure callbacks straight to HttpRequestUtils.getHttp, which alone decides when
 * each runs.
 */
package syvitor.base.utils

import androidx.appcompat.app.AppCompatActivity

class IPSeekerUtils {

    companion object {

        fun ipLocation(activity: AppCompatActivity,
                       success: (data: String) -> Unit,
                        failed: (code: Int, msg: String) -> Unit) {
            //获取当前IP地址信息
            HttpRequestUtils.getHttp(activity,
                "http://ip-api.com/json",
                "",
                "",
                success,
                failed
            )
        }
    }
}
