/*
 * Callers branch on the two cases with when; Failure is a CXResult<Nothing>, so it fits any
 * CXResult<T>.
 */
package io.cloudx.sdk.internal.util

import io.cloudx.sdk.CloudXError

/**
 * A value, or the error that stopped it.
 */
internal sealed class CXResult<out T> {
    data class Success<out T>(val value: T) : CXResult<T>()
    data class Failure(val error: CloudXError) : CXResult<Nothing>()
}
