/*
 * Declares string constants for the adapter version name and a Magnite SDK version.
 */
package io.cloudx.adapter.magnite

const val AdapterVersionName = "3.2.0"

const val MagniteAdsVersion = "0.0.14"
