/*
 * Wraps the platform vibrator: each call looks up the device's Vibrator again, checks that it has
 * a motor, and then vibrates once, plays a timing pattern or cancels. API 26 and later go through
 * VibrationEffect, and older releases use the deprecated duration and pattern calls.
 */
package syvitor.base.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.widget.Toast

import androidx.core.content.ContextCompat

/**
 * 机器震动工具类
 */
object VibrateUtils {

    /**
     *
     * 获取Vibrator
     */
    @SuppressLint("ServiceCast")
    private fun getVibrate(context: Context): Vibrator? {
        // From API 31 the default vibrator comes from VibratorManager; any failure in the lookup
        // is logged and yields null, which every caller treats as having no vibrator.
        return try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                val  vibratorManager = ContextCompat.getSystemService(context,VibratorManager::class.java) as VibratorManager
                vibratorManager.defaultVibrator
            } else {
                ContextCompat.getSystemService(context,Vibrator::class.java)
            }
        }catch (e: Exception){
            Log.e("=== VibrateUtils ===", "error:${e}")
            null
        }
    }

    fun hasVibrator(context: Context): Boolean {
        val mVibrator = getVibrate(context) ?: return false
        return mVibrator.hasVibrator()
    }

    fun vibrate(context: Context, milliseconds: Long, effect: Int = -1){
        //震动之前检查是否具有振动马达
        if (!hasVibrator(context)) {
            Toast.makeText(context, "当前设备不支持振动", Toast.LENGTH_SHORT).show()
            return
        }
        // A zero or negative duration is dropped silently, but only after the motor check, so a
        // device without a motor still shows the toast.
        if (milliseconds <= 0) return
        val mVibrator = getVibrate(context) ?: return
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                // Predefined effects are used only from API 29, so on older releases every effect,
                // and any unknown one, falls back to -1; for example, EFFECT_TICK on API 28 yields
                // a one-shot of the given length. A predefined effect ignores milliseconds,
                // because createPredefined takes no duration.
                val mEffect = when(effect){
                    //以系统默认的效果震动
                    -1 -> -1
                    //效果描述轻敲手机时的反馈。
                    VibrationEffect.EFFECT_CLICK -> if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) VibrationEffect.EFFECT_CLICK else -1
                    //双击效果。
                    VibrationEffect.EFFECT_DOUBLE_CLICK -> if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) VibrationEffect.EFFECT_DOUBLE_CLICK else -1
                    //重击效果。
                    VibrationEffect.EFFECT_HEAVY_CLICK -> if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) VibrationEffect.EFFECT_HEAVY_CLICK else -1
                    //效果描述在虚拟键盘上选择项目时的反馈。
                    VibrationEffect.EFFECT_TICK -> if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) VibrationEffect.EFFECT_TICK else -1
                    //effect效果之外的
                    else -> -1
                }
                //create VibrationEffect
                val vibrationEffect = if (mEffect == -1) VibrationEffect.createOneShot(milliseconds, mEffect) else VibrationEffect.createPredefined(mEffect)
                mVibrator.vibrate(vibrationEffect)
            } catch (e: Exception){
                Log.e("=== VibrateUtils ===", "error:${e}")
            }
        } else {
            // Below API 26 only the duration is used, and effect is ignored.
            mVibrator.vibrate(milliseconds)
        }
    }

    fun vibratePattern(context: Context,pattern: LongArray,repeat: Int) {
        //震动之前检查是否具有振动马达
        if (!hasVibrator(context)) {
            Toast.makeText(context, "当前设备不支持振动", Toast.LENGTH_SHORT).show()
            return
        }
        // An empty pattern returns without vibrating; repeat must be -1 or an index into pattern,
        // and on API 26 and later a bad index is caught and logged.
        if (pattern.isEmpty()) return
        val mVibrator = getVibrate(context) ?: return
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                /*
                pattern —— 振动模式，等待时间与振动时间交替排列
                repeat —— 从 pattern 的该下标开始重复振动，-1 表示不重复
                 */
                //create VibrationEffect
                val vibrationEffect = VibrationEffect.createWaveform(pattern, repeat)
                mVibrator.vibrate(vibrationEffect)
            } catch (e: Exception){
                Log.e("=== VibrateUtils ===", "error:${e}")
            }
        } else {
            mVibrator.vibrate(pattern,repeat)
        }
    }

    /**
     * Stops any vibration in progress on the looked-up vibrator; if none is available it returns
     * quietly.
     */
    fun cancel(context: Context){
        val mVibrator = getVibrate(context) ?: return
        mVibrator.cancel()
    }
}
