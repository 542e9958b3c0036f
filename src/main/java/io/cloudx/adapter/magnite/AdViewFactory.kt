/*
 * Maps CloudX ad view adapter parameters onto a Magnite ad view adapter, passing context, markup,
 * server extras, size, listener and logger through unchanged.
 */
package io.cloudx.adapter.magnite

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams

object AdViewFactory : CloudXAdViewAdapterFactory {
    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter {
        // with(params) lets the named arguments read the params fields directly.
        return with(params) {
            // A new adapter is built on every call.
            MagniteAdViewAdapter(
                context = context,
                adm = adm,
                serverExtras = serverExtras,
                adViewSize = adViewSize,
                listener = listener,
                logger = logger,
            )
        }
    }
}
