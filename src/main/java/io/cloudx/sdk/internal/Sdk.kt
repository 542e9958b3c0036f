package io.cloudx.sdk.internal

/** The SDK's version, reported to the servers and to adapters. */
internal const val SDK_VERSION = "3.2.0"
