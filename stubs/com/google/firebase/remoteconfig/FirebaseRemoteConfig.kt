// STAND-IN for Firebase Remote Config: the server's values are the setting
// `firebase.remoteconfig` (a JSON object of keys and values); without it the fetch fails, as it
// does with no server to reach.
package com.google.firebase.remoteconfig

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import org.json.JSONObject

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 43200
    }
}

fun remoteConfigSettings(init: FirebaseRemoteConfigSettings.Builder.() -> Unit) =
    FirebaseRemoteConfigSettings(FirebaseRemoteConfigSettings.Builder().apply(init).minimumFetchIntervalInSeconds)

class FirebaseRemoteConfig internal constructor() {
    private var active = JSONObject()
    var settings = FirebaseRemoteConfigSettings(43200)
        private set

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    // Ignores the minimum fetch interval and re-reads the property on each call, while the library
    // serves cached values inside that interval.
    fun fetchAndActivate(): Task<Boolean> {
        val fetched = System.getProperty("firebase.remoteconfig")
            ?: return Tasks.forException(Exception("The remote config server could not be reached"))
        val changed = fetched != active.toString()
        active = JSONObject(fetched)
        Log.i("Firebase", "remote config activated $active")
        return Tasks.forResult(changed)
    }

    fun getString(key: String): String = active.optString(key, "")

    internal companion object {
        val instance = FirebaseRemoteConfig()
    }
}

val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.instance
