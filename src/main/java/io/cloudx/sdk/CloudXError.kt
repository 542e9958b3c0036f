/*
 * Models every reported failure as a CloudXError value that holds a code, a message and an
 * optional cause. CloudXErrorCode supplies the numbered codes and their default descriptions. Two
 * helpers build errors: one from a code with an optional message, and one from a thrown exception
 * chosen by its type. The adapters use both to turn network results into CloudX errors.
 */
package io.cloudx.sdk

import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Every failure the SDK reports: a [code], a readable [message] and the exception behind it, if
 * any.
 */
class CloudXError(
    val code: CloudXErrorCode,
    val message: String = code.description,
    val cause: Throwable? = null
) {
    /** The code's name and number with the message, e.g. "NO_FILL (300): No bids". */
    val formattedMessage: String
        get() = "${code.name} (${code.value}): $message"

    /**
     * Logs and string templates therefore show the code name and number, not just the text.
     */
    override fun toString() = formattedMessage
}

/**
 * Error codes, grouped by the hundreds: initialization, network, ad loading and showing, then the
 * adapters'.
 */
enum class CloudXErrorCode(val value: Int, val description: String) {
    /**
     * The 1xx codes cover SDK initialization.
     */
    NOT_INITIALIZED(100, "The SDK is not initialized"),
    INITIALIZATION_IN_PROGRESS(101, "The SDK is being initialized"),
    INITIALIZATION_FAILED(102, "The SDK failed to initialize"),
    INVALID_APP_KEY(103, "The app key is empty"),

    /**
     * The 2xx codes cover the SDK's own network requests.
     */
    NETWORK_ERROR(200, "Network error"),
    NETWORK_TIMEOUT(201, "The request timed out"),
    SERVER_ERROR(202, "The server returned an error"),
    INVALID_RESPONSE(203, "The server response could not be read"),
    REQUEST_REFUSED(204, "The server refused the request"),

    /**
     * The 3xx codes cover ad loading and showing.
     */
    NO_FILL(300, "No ad to show"),
    INVALID_AD_UNIT(301, "The ad unit is not in the SDK configuration"),
    AD_NOT_READY(302, "The ad is not ready"),
    AD_DESTROYED(303, "The ad was destroyed"),
    DISPLAY_FAILED(304, "The ad failed to display"),

    /**
     * The 4xx codes cover adapter and network SDK failures.
     */
    ADAPTER_NOT_FOUND(400, "No adapter is registered for the network"),
    ADAPTER_NOT_INITIALIZED(401, "The adapter's network SDK is not initialized"),
    ADAPTER_INITIALIZATION_ERROR(402, "The adapter's network SDK failed to initialize"),
    ADAPTER_INVALID_SERVER_EXTRAS(403, "The adapter's server extras are invalid"),
    ADAPTER_NO_FILL(404, "The network had no ad"),
    ADAPTER_SERVER_ERROR(405, "The network's server returned an error"),
    ADAPTER_NO_CONNECTION(406, "The network could not be reached"),
    ADAPTER_TIMEOUT(407, "The adapter did not answer in time"),
    ADAPTER_AD_NOT_READY(408, "The network's ad is not ready"),
    ADAPTER_AD_EXPIRED(409, "The network's ad expired"),
    ADAPTER_DISPLAY_FAILED(410, "The network's ad failed to display"),
    ADAPTER_MISSING_NATIVE_AD_ASSETS(411, "The native ad has no assets"),
    ADAPTER_INTERNAL_ERROR(412, "The adapter failed")
}

/**
 * A null message falls back to the code's description. For example, NO_FILL.toCloudXError()
 * formats as "NO_FILL (300): No ad to show".
 */
fun CloudXErrorCode.toCloudXError(message: String? = null, cause: Throwable? = null) =
    CloudXError(this, message ?: description, cause)

/**
 * Maps an exception to its error: timeouts, unreachable hosts and other I/O failures to their
 * network codes, anything else to an internal error.
 */
fun Throwable.toCloudXError(): CloudXError {
    // The first matching branch wins, and in java.net and java.io both timeout types and
    // UnknownHostException are IOExceptions. Timeouts must therefore be tested before the general
    // IOException branch.
    val code = when (this) {
        is SocketTimeoutException, is InterruptedIOException -> CloudXErrorCode.NETWORK_TIMEOUT
        is UnknownHostException, is IOException -> CloudXErrorCode.NETWORK_ERROR
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }
    // A null exception message falls back to the class's simple name, so a bare
    // SocketTimeoutException gives NETWORK_TIMEOUT with the message "SocketTimeoutException".
    return CloudXError(code, message ?: javaClass.simpleName, this)
}
