/*
 * Models ad networks as a sealed hierarchy of fixed known-network objects plus an Unknown case for
 * any other name.
 */
package io.cloudx.sdk.internal

/**
 * List of known Ad Networks.
 */
sealed class AdNetwork(val networkName: String) {
    data object CloudX : AdNetwork(networkName = "CloudX")
    data object InMobi : AdNetwork(networkName = "InMobi")
    data object Magnite : AdNetwork(networkName = "Magnite")
    data object Meta : AdNetwork(networkName = "Meta")
    data object Mintegral : AdNetwork(networkName = "Mintegral")
    /**
     * The display name contains a space, unlike the object name.
     */
    data object UnityAds : AdNetwork(networkName = "Unity Ads")
    data object Vungle : AdNetwork(networkName = "Vungle")
    /**
     * As a data class, two Unknowns with equal names compare equal.
     */
    data class Unknown(val name: String) : AdNetwork(networkName = name)

    companion object {
        /**
         * Built lazily on first access; holds the seven known objects only, never Unknown.
         */
        val entries: List<AdNetwork> by lazy {
            listOf(CloudX, InMobi, Magnite, Meta, Mintegral, UnityAds, Vungle)
        }
    }
}
