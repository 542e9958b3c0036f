// STAND-IN for the Magnite SDK's ad listeners (see MagniteSDK.kt).
package com.magnite.sdk.adsbase.adlisteners

import com.magnite.sdk.adsbase.Ad

interface AdEventListener {
    fun onReceiveAd(ad: Ad)
    fun onFailedToReceiveAd(ad: Ad?)
}

interface AdDisplayListener {
    fun adClicked(ad: Ad)
    fun adDisplayed(ad: Ad)
    fun adHidden(ad: Ad)
    fun adNotDisplayed(ad: Ad)
}
