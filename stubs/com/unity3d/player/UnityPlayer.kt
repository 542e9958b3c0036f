// STAND-IN for the Unity engine's player (the engine is not rebuilt here): a plain view where the
// game would render, and UnitySendMessage writes one log line per message that reaches Unity.
package com.unity3d.player

import android.content.Context
import android.util.Log
import android.widget.FrameLayout

class UnityPlayer(context: Context) : FrameLayout(context) {
    companion object {
        @JvmStatic
        fun UnitySendMessage(gameObject: String, method: String, message: String) {
            Log.i("Unity", "$gameObject.$method($message)")
        }
    }
}
