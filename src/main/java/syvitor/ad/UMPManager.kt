/*
 * Runs the User Messaging Platform consent flow for an Activity. requestUMP refreshes consent info
 * into the shared consentInformation. Its success callback calls loadForm, which shows the form
 * only when the status is REQUIRED. revocation reopens the privacy options form. Errors are only
 * logged.
 */
package syvitor.ad

import android.app.Activity
import syvitor.base.utils.LogUtils
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

class UMPManager {
    companion object {
        private const val TAG = "=== UMPManager ==="
        /**
         * loadForm reads this, so it relies on requestUMP having assigned it first. Reading it
         * before then throws.
         */
        private lateinit var consentInformation: ConsentInformation
        
        fun requestUMP(activity: Activity){
            val params: ConsentRequestParameters = ConsentRequestParameters.Builder().build()
            consentInformation = UserMessagingPlatform.getConsentInformation(activity)
            consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                {   
                    // Without an available form there is nothing to show, so the flow stops here.
                    if (consentInformation.isConsentFormAvailable) {
                        loadForm(activity)
                    }
                },
                { requestConsentError: FormError ->
                    LogUtils.d(
                        "$TAG requestUMP === requestConsentError ===> {" +
                                "code:${requestConsentError.errorCode}," +
                                "message:${requestConsentError.message}}"
                    )
                }
            )
        }

        private fun loadForm(activity: Activity) {
            val mConsentStatus = consentInformation.consentStatus
            LogUtils.d("$TAG loadForm ===> mConsentStatus:${mConsentStatus}")
            // The callback gets a null error when the form finishes without failure, so only
            // failures are logged.
            if (mConsentStatus== ConsentInformation.ConsentStatus.REQUIRED){
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity){
                    if (it != null) {
                        LogUtils.d("$TAG loadForm ===> {errorCode:${it.errorCode},errorMsg:${it.message}}")
                    }
                }
            }
        }

        fun revocation(activity: Activity) {
            // The form is posted to the UI thread so that this can be called from any thread.
            activity.runOnUiThread {
                UserMessagingPlatform.showPrivacyOptionsForm(activity){
                    if (it != null) {
                        LogUtils.d("$TAG revocation ===> {errorCode:${it.errorCode},errorMsg:${it.message}}")
                    }
                }
            }
        }
    }
}
