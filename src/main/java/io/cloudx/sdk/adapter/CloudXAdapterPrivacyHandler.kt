/*
 * Applies privacy params to an adapter; may throw JSONException.
 */
package io.cloudx.sdk.adapter

import org.json.JSONException

interface CloudXAdapterPrivacyHandler {
    @Throws(JSONException::class)
    fun updatePrivacySettings(params: CloudXAdapterPrivacyParams)
}
