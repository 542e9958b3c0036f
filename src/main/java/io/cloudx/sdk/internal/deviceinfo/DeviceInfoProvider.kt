/*
 * Gathers device facts for bid requests: build data, OS version, language, carrier and a tablet
 * flag, plus the Android id sent as the vendor id. Each provider is handed out by a
 * ContextSingleton, and values are read afresh on every call.
 */
package io.cloudx.sdk.internal.deviceinfo

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import io.cloudx.sdk.internal.util.ContextSingleton
import java.util.Locale

internal data class DeviceInfo(
    val manufacturer: String,
    val model: String,
    val hwVersion: String,
    val os: String,
    val osVersion: String,
    val language: String,
    val mobileCarrier: String,
    val isTablet: Boolean
)

internal class DeviceInfoProvider(private val context: Context) {
    fun getDeviceInfo(): DeviceInfo {
        // Without a telephony service or an operator name, the carrier is an empty string.
        val carrier = (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperatorName.orEmpty()
        // Masking keeps only the screen size class; large and xlarge both count as a tablet, since
        // their constants come after normal.
        val screenLayout = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return DeviceInfo(
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            hwVersion = Build.HARDWARE,
            os = "android",
            osVersion = Build.VERSION.RELEASE,
            language = Locale.getDefault().language,
            mobileCarrier = carrier,
            isTablet = screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE
        )
    }

    companion object {
        private val singleton = ContextSingleton { context -> DeviceInfoProvider(context) }

        fun instance(context: Context): DeviceInfoProvider = singleton.get(context)
    }
}

/** OpenRTB device types: 5 tablet, 4 phone. */
internal fun toOrtbDeviceType(deviceInfo: DeviceInfo): Int = if (deviceInfo.isTablet) 5 else 4

/** The Android id, which the bid request sends as the vendor id (ifv). */
internal class AndroidIdProvider(private val context: Context) {
    /**
     * A null Android id becomes an empty string; the suppression silences lint's warning about
     * hardware ids.
     */
    @SuppressLint("HardwareIds")
    fun getAndroidId(): String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

    companion object {
        private val singleton = ContextSingleton { context -> AndroidIdProvider(context) }

        fun instance(context: Context): AndroidIdProvider = singleton.get(context)
    }
}
