package syvitor.ad

import syvitor.common.AdSource

/**
 * Carries the ad source and revenue data of each displayed ad.
 */
interface AdRevenueListener {
    /**
     * Invoked after an ad has been successfully displayed
     *
     * @param adSource platform name
     * @param adData revenue data
     */
    fun onAdRevenuePaid(adSource: AdSource, adData: AdData)
}
