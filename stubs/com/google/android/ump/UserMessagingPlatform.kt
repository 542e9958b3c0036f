// STAND-IN for Google's User Messaging Platform (the consent service, which no machine here
// reaches): the members the game calls. The user is asked for consent until they answer; the
// form is a dialog on the screen, and the answer is stored as a consent platform stores it, in
// the app's default preferences under the IAB TCF keys, which the ad SDKs read.
package com.google.android.ump

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

interface ConsentInformation {
    val consentStatus: Int
    val isConsentFormAvailable: Boolean

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onConsentInfoUpdateSuccessListener: OnConsentInfoUpdateSuccessListener,
        onConsentInfoUpdateFailureListener: OnConsentInfoUpdateFailureListener
    )

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }

    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
    }
}

fun interface OnConsentFormDismissedListener {
    fun onConsentFormDismissed(formError: FormError?)
}

object UserMessagingPlatform {
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)

    private class Information(private val context: Context) : ConsentInformation {
        private var updated = false

        // Never gives NOT_REQUIRED: after an update the status is only OBTAINED or REQUIRED. The
        // real UMP SDK reports NOT_REQUIRED where no consent is needed.
        override val consentStatus: Int
            get() = when {
                !updated -> ConsentInformation.ConsentStatus.UNKNOWN
                prefs(context).contains("IABTCF_TCString") -> ConsentInformation.ConsentStatus.OBTAINED
                else -> ConsentInformation.ConsentStatus.REQUIRED
            }

        override val isConsentFormAvailable: Boolean get() = updated

        override fun requestConsentInfoUpdate(
            activity: Activity,
            params: ConsentRequestParameters,
            onConsentInfoUpdateSuccessListener: ConsentInformation.OnConsentInfoUpdateSuccessListener,
            onConsentInfoUpdateFailureListener: ConsentInformation.OnConsentInfoUpdateFailureListener
        ) {
            // Answers at once without any network request and always marks GDPR as applying. The
            // real SDK asks Google's servers, and when it cannot reach them it calls the failure
            // listener.
            updated = true
            prefs(context).edit().putInt("IABTCF_gdprApplies", 1).apply()
            onConsentInfoUpdateSuccessListener.onConsentInfoUpdateSuccess()
        }
    }

    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation = Information(context.applicationContext)

    /** Shows the consent form while no answer is stored; the listener hears when it is closed. */
    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) {
        if (prefs(activity).contains("IABTCF_TCString")) return listener.onConsentFormDismissed(null)
        showForm(activity, listener)
    }

    /** The form again, so the user can change their answer. */
    @JvmStatic
    fun showPrivacyOptionsForm(activity: Activity, listener: OnConsentFormDismissedListener) = showForm(activity, listener)

    private fun showForm(activity: Activity, listener: OnConsentFormDismissedListener) {
        val dialog = Dialog(activity)
        fun answer(consent: Boolean) {
            // The stored TC string is one fixed word per answer, whereas the real consent form
            // writes an encoded TCF string.
            prefs(activity).edit()
                .putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_PurposeConsents", if (consent) "1111111111" else "0000000000")
                .putString("IABTCF_TCString", if (consent) "consent-all" else "consent-none")
                .apply()
            dialog.dismiss()
            listener.onConsentFormDismissed(null)
        }
        dialog.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(activity).apply { text = "This app and its ad partners would like your consent to use your data for personalised ads." })
            addView(Button(activity).apply { text = "Consent"; setOnClickListener { answer(true) } })
            addView(Button(activity).apply { text = "Do not consent"; setOnClickListener { answer(false) } })
        })
        dialog.setCancelable(false)
        dialog.show()
    }
}
