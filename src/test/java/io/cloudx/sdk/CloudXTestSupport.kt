/*
 * Shared setup for the Robolectric tests. Each test class's companion starts the local HTTP server
 * before its tests and stops it afterwards. initialize brings CloudX up against that server and
 * returns the SdkContext the tests inspect.
 */
package io.cloudx.sdk

import io.cloudx.sdk.internal.initialization.InitializationService
import io.cloudx.sdk.internal.initialization.SdkContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import standin.CloudXServer

/** The CloudX stand-in server for a test class, and the SDK initialized against it. */
object CloudXTestSupport {
    private var server: com.sun.net.httpserver.HttpServer? = null

    fun startServer() {
        server = CloudXServer.start()
    }

    fun stopServer() {
        // stop(0) closes at once without waiting for open exchanges.
        server?.stop(0)
    }

    /** Runs the main looper until [done], for at most 15 s of real time. */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // Robolectric runs main-looper tasks only when idled, so each pass idles the looper and
        // then sleeps 5 ms so background threads can progress; done is checked once more for the
        // assertion.
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
        assertTrue("timed out", done())
    }

    internal fun initialize(): SdkContext {
        var answer: String? = null
        CloudX.initialize(RuntimeEnvironment.getApplication(), CloudXInitializationConfiguration.builder("YOUR_CLOUDX_APP_KEY").build(),
            object : CloudXInitializationListener {
                override fun onInitialized(configuration: CloudXSdkConfiguration) { answer = "initialized ${configuration.accountId}" }
                override fun onInitializationFailed(cloudXError: CloudXError) { answer = cloudXError.formattedMessage }
            })
        await { answer != null }
        // A failure message or any account id other than 1001 fails the calling test here.
        assertEquals("initialized 1001", answer)
        return InitializationService.sdk!!
    }
}
