/*
 * Adapter initialization contract; its thread requirement defaults to MAIN unless overridden.
 */
package io.cloudx.sdk.adapter

interface CloudXAdapterInitializer {
    val initThreadRequirement: CloudXAdapterThreadRequirement
        get() = CloudXAdapterThreadRequirement.MAIN

    fun initialize(params: CloudXAdapterInitParams)
}
