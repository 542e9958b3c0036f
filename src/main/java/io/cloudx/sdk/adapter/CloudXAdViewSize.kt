/*
 * Gives a banner slot's width and height in dp, with the two standard banner sizes as constants.
 */
package io.cloudx.sdk.adapter

/**
 * A banner slot's size in dp.
 */
data class CloudXAdViewSize(val w: Int, val h: Int) {
    companion object {
        /** The standard banner, 320x50. */
        @JvmField
        val standard = CloudXAdViewSize(320, 50)

        /** The medium rectangle, 300x250. */
        @JvmField
        val MREC = CloudXAdViewSize(300, 250)
    }
}
