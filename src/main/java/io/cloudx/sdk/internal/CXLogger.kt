/*
 * Creates CloudXLogger instances tagged with a component alone, or with a component and an ad unit
 * joined by a colon; for example, AdLoader and unit42 give AdLoader:unit42.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXLogger

/**
 * Makes the SDK's loggers, one per component (and ad unit).
 */
internal object CXLogger {
    fun forComponent(component: String) = CloudXLogger(component)

    fun forAdUnit(component: String, adUnitId: String) = CloudXLogger("$component:$adUnitId")

    fun w(component: String, message: String) = forComponent(component).w(message)
}
