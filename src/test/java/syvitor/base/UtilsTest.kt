/*
 * Robolectric tests for the base utilities: device info as JSON, signing-certificate fingerprints,
 * vibration, a preferences property delegate, HTTP GET and POST, and IP location lookup. Each test
 * drives a utility against Robolectric shadows or a loopback HTTP server, then checks what the
 * utility returns, shows or passes to its callbacks. The network tests poll with await, which
 * idles the main looper so that callbacks posted there can run. The signature test rewrites the
 * static Build.VERSION.SDK_INT and must put it back, because later tests read the same field.
 */
package syvitor.base

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.os.Build
import android.os.VibrationEffect
import android.os.VibratorManager
import android.os.vibrator.PrebakedSegment
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.util.ReflectionHelpers
import standin.IpLocationServer
import syvitor.base.utils.DevicesUtils
import syvitor.base.utils.HttpRequestUtils
import syvitor.base.utils.IPSeekerUtils
import syvitor.base.utils.SharedPreferencesDelegate
import syvitor.base.utils.SignatureUtils
import syvitor.base.utils.VibrateUtils

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun devicesInfoIsJsonOfEveryField() {
        val json = JSONObject(DevicesUtils.getDevicesInfo(context))
        // Exactly 14 keys are expected, so adding or dropping a device field breaks this count.
        // The core count must equal the JVM's own, and the maximum CPU frequency must be exactly
        // 0.0 here.
        assertEquals(14, json.length())
        assertEquals(Runtime.getRuntime().availableProcessors(), json.getInt("cpuCoresNum"))
        assertEquals(0.0, json.getDouble("maxCpuFreq"), 0.0)
    }

    @Test
    fun signatureFingerprintsOfTheFirstSigner() {
        assertEquals("", SignatureUtils.getAppSignature(context))
        val cert = byteArrayOf(1, 2, 3, 4)
        val info = SigningInfo()
        // Two signers are installed, but every expectation below hashes only the first certificate
        // (bytes 1, 2, 3, 4), so the second must be ignored.
        Shadow.extract<ShadowSigningInfo>(info).setSignatures(arrayOf(Signature(cert), Signature(byteArrayOf(9))))
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo = info
        // Gives lowercase hex with two digits per byte and no separator: a byte of 10 gives "0a",
        // and -1 gives "ff", because Java's formatter treats a Byte as unsigned for %x.
        fun hex(alg: String) = MessageDigest.getInstance(alg).digest(cert).joinToString("") { "%02x".format(it) }
        val sdk = Build.VERSION.SDK_INT
        try {
            // API 30 as on a device between 28 and 32, where only signingInfo is filled.
            for (level in listOf(sdk, Build.VERSION_CODES.R)) {
                // Set by reflection so that both the running level and 30 are exercised. The
                // finally block restores it even when an assertion fails.
                ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)
                assertEquals(hex("SHA-1"), SignatureUtils.getAppSignature(context))
                assertEquals(hex("SHA-256"), SignatureUtils.getAppSignatureCompat(context))
                assertEquals(java.util.Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(cert)) + "\n",
                    SignatureUtils.getAppBase64Signature(context))
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun vibratesOnlyWithAVibrator() {
        val vibrator = shadowOf(context.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        VibrateUtils.vibrate(context, 120)
        assertTrue(vibrator.isVibrating)
        assertEquals(120, vibrator.milliseconds)
        VibrateUtils.vibrate(context, 300, VibrationEffect.EFFECT_HEAVY_CLICK)
        // The played effect sits in ShadowVibrator's private static field, which is read here by
        // reflection. single() fails unless the effect call left exactly one segment, and the 300
        // ms argument is not checked.
        val played = ShadowVibrator::class.java.getDeclaredField("vibrationEffectSegments").apply { isAccessible = true }.get(null) as List<*>
        assertEquals(VibrationEffect.EFFECT_HEAVY_CLICK, (played.single() as PrebakedSegment).effectId)
        // A repeat index of -1 plays the pattern once: wait 0 ms, vibrate 200, pause 100, vibrate
        // 300, and the shadow must receive it unchanged.
        VibrateUtils.vibratePattern(context, longArrayOf(0, 200, 100, 300), -1)
        assertEquals(listOf(0L, 200L, 100L, 300L), vibrator.pattern.toList())
        VibrateUtils.cancel(context)
        assertTrue(vibrator.isCancelled)

        ShadowVibrator.reset()
        vibrator.setHasVibrator(false)
        VibrateUtils.vibrate(context, 120)
        assertFalse(vibrator.isVibrating)
        assertEquals("当前设备不支持振动", ShadowToast.getTextOfLatestToast())
    }

    /**
     * All properties share the file "prefs", each under its own key. The type of the default (Int,
     * Float, Long, Boolean or String) picks how a value is stored.
     */
    private class Prefs(context: Context) {
        var count by SharedPreferencesDelegate(context, "prefs", "count", 0)
        var ratio by SharedPreferencesDelegate(context, "prefs", "ratio", 0f)
        var time by SharedPreferencesDelegate(context, "prefs", "time", 0L)
        var first by SharedPreferencesDelegate(context, "prefs", "first", true)
        var name by SharedPreferencesDelegate(context, "prefs", "name", "")
        /**
         * A Char default typed as Any matches none of those types, so reading it and writing it
         * are both expected to throw "Unknown type".
         */
        var other by SharedPreferencesDelegate<Any>(context, "prefs", "other", 'x')
    }

    @Test
    fun prefsKeepEachTypeAndRefuseOthers() {
        Prefs(context).apply { count = 3; ratio = 0.5f; time = 7L; first = false; name = "ninja" }
        // A fresh instance reads what the first one wrote, so the values must persist in the
        // preferences file rather than in the delegates.
        val again = Prefs(context)
        assertEquals(listOf<Any>(3, 0.5f, 7L, false, "ninja"), listOf(again.count, again.ratio, again.time, again.first, again.name))
        assertEquals("Unknown type", runCatching { again.other }.exceptionOrNull()!!.message)
        assertEquals("Unknown type", runCatching { again.other = 'y' }.exceptionOrNull()!!.message)
    }

    /**
     * Checks done every 10 ms for up to 10 seconds. On timeout it returns quietly, and the
     * assertion that follows reports the missing result.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    @Test
    fun getAndPostReachTheServerAndNoNetworkIs400() {
        // Port 0 lets the system pick a free port, which is read back below. The handler echoes
        // method, query, Authorization header and body, and it answers 500 for the body "bad".
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = exchange.requestBody.readBytes().decodeToString()
                val reply = "${exchange.requestMethod} ${exchange.requestURI.query} ${exchange.requestHeaders.getFirst("Authorization")}\n $body"
                exchange.sendResponseHeaders(if (body == "bad") 500 else 200, 0)
                exchange.responseBody.use { it.write(reply.toByteArray()) }
            }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}/api"
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val results = mutableListOf<String>()
        // The expected text is the reply without its line break: "GET a=1 Bearer tok\n " with an
        // empty body arrives as "GET a=1 Bearer tok ". The token goes out as a Bearer header.
        HttpRequestUtils.getHttp(activity, url, "a=1", "tok", { results += it }, { code, msg -> results += "$code $msg" })
        await { results.size == 1 }
        HttpRequestUtils.postHttp(activity, url, "{\"t\":1}", "", { results += it }, { code, msg -> results += "$code $msg" })
        await { results.size == 2 }
        HttpRequestUtils.postHttp(activity, url, "bad", "", { results += it }, { code, msg -> results += "$code $msg" })
        await { results.size == 3 }
        server.stop(0)
        assertEquals(listOf("GET a=1 Bearer tok ", "POST null null {\"t\":1}", "401 POST null null bad"), results)

        // With no active network, both calls must fail with 400 before they return, since the
        // results are read without an await.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        HttpRequestUtils.getHttp(activity, url, "", "", { results += it }, { code, _ -> results += "$code" })
        HttpRequestUtils.postHttp(activity, url, "", "", { results += it }, { code, _ -> results += "$code" })
        assertEquals(listOf("400", "400"), results.drop(3))
    }

    @Test
    fun ipLocationAsksTheLocationService() {
        val server = IpLocationServer.start()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var answer = ""
        IPSeekerUtils.ipLocation(activity, { answer = it }, { code, msg -> answer = "$code $msg" })
        await { answer.isNotEmpty() }
        server.stop(0)
        assertEquals("fail", JSONObject(answer).getString("status"))
        assertEquals("127.0.0.1", JSONObject(answer).getString("query"))
    }
}
