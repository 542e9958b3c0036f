/*
 * Lists the two thread choices an adapter can state for its calls.
 */
package io.cloudx.sdk.adapter

/**
 * The thread an adapter call must run on: the main thread, or any.
 */
enum class CloudXAdapterThreadRequirement {
    MAIN,
    ANY
}
