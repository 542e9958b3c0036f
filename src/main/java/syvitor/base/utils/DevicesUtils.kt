/*
 * Collects device facts: locale, OS version, model, storage and RAM sizes, core count and CPU
 * frequencies, and getDevicesInfo packs them into a DevicesData and encodes it as a JSON string.
 * Storage comes from StatFs on the external storage directory, RAM from
 * ActivityManager.MemoryInfo, and frequencies from the cpufreq files under /sys. Byte counts go
 * through bytesToGigabytes and kHz readings through kHZToGHz, so every size and frequency field is
 * a rounded Double. Each getter reads the system afresh, with no cached state between calls.
 */
package syvitor.base.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * 获取设备信息
 * 包括国家、语言、CPU、内存、内部、系统版本、机型等。
 */
class DevicesUtils {
    /**
     * All helpers live in the companion, so callers use them as DevicesUtils.getModel() and so on,
     * without an instance.
     */
    companion object {
        /**
         * 获取手机内部空间总大小。单位：GB
         */
        fun getRomTotalSize(): Double {
            // There is no try here, so a StatFs failure propagates out of getRomTotalSize and
            // getDevicesInfo.
            val rom = StatFs(Environment.getExternalStorageDirectory().path)
            val blockSize = rom.blockSizeLong
            val totalBlocks = rom.blockCountLong
            // Multiplying by the block size gives bytes; for example, 4096 × 1,000,000 =
            // 4,096,000,000 bytes, divided by 1024³ gives 3.81.
            return bytesToGigabytes(blockSize * totalBlocks)
        }

        /**
         * 获取手机内部可用空间大小。单位：GB
         * 若获取不到则显示为0
         */
        fun getRomAvailableSize(): Double {
            // These start at zero so that if StatFs throws, the product at the end is 0 and the
            // method returns 0.0 instead of failing.
            var blockSize = 0L
            var availableBlocks = 0L
            try {
                val path = Environment.getExternalStorageDirectory()
                val rom = StatFs(path.path)
                blockSize = rom.blockSizeLong
                availableBlocks = rom.availableBlocksLong
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return bytesToGigabytes(blockSize * availableBlocks)
        }

        /**
         * 获取手机内存总大小。单位：GB
         */
        fun getRamTotalMemorySize(context: Context): Double {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            // getMemoryInfo fills the passed object in place, so it must run before totalMem is
            // read.
            activityManager.getMemoryInfo(memoryInfo)
            return bytesToGigabytes(memoryInfo.totalMem)
        }

        /**
         * 获取手机可用内存大小。单位：GB
         */
        fun getRamAvailableMemorySize(context: Context): Double {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            // availMem is read from the same kind of freshly filled snapshot, so it can differ
            // between calls.
            activityManager.getMemoryInfo(memoryInfo)
            return bytesToGigabytes(memoryInfo.availMem)
        }

        /**
         * 获取CPU核心数。
         * 结果：如果有两个核心，则返回 2.
         */
        fun getAvailableCoresNum() = Runtime.getRuntime().availableProcessors()

        /**
         * 获取cpu型号名称。
         */
        fun getCpuName(): String = Build.HARDWARE

        /**
         * 获取cpu最大频率（读取最后一个核心）。单位：GHz
         */
        @Throws(IOException::class)
        fun getMaxCpuFreq(): Double {
            // The last core's index is the core count minus one; with 8 cores this reads cpu7.
            val result = try {
                //文件路径获取最大cpu频率
                val cmd = arrayOf("/system/bin/cat", "/sys/devices/system/cpu/cpu${getAvailableCoresNum() - 1}/cpufreq/cpuinfo_max_freq")
                val process = ProcessBuilder(*cmd).start()
                val inputStream = process.inputStream
                val byte = ByteArray(24);var tempStr = ""
                // Each pass decodes the whole 24-byte buffer, so the text can carry a newline and
                // zero characters after the number; only the digit filter below makes it
                // parseable.
                while (inputStream.read(byte) != -1) tempStr += String(byte)
                inputStream.close()
                tempStr
            } catch (e: IOException) {
                e.printStackTrace()
                "N/A"
            }
            // On failure "N/A" has no digits, leaving an empty string; toLongOrNull gives null and
            // the result is 0.0. A reading of 2,400,000 kHz becomes 2.4 GHz.
            return result.filter { it.isDigit() }.toLongOrNull()?.kHZToGHz() ?: 0.0
        }

        /**
         * 获取cpu最小频率。单位：GHz
         */
        @Throws(IOException::class)
        fun getMinCpuFreq(): Double {
            val result = try {
                //文件路径获取最小cpu频率
                val cmd = arrayOf("/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq")
                // This runs cat as a child process and reads its standard output instead of
                // opening the file directly, unlike getCurCpuFreq.
                val process = ProcessBuilder(*cmd).start()
                val inputStream = process.inputStream
                val byte = ByteArray(24);var tempStr = ""
                while (inputStream.read(byte) != -1) tempStr += String(byte)
                inputStream.close()
                tempStr
            } catch (e: IOException) {
                e.printStackTrace()
                "N/A"
            }
            // A value such as 1,785,600 kHz becomes 1.7856 and rounds half-up to 1.8 GHz.
            return result.filter { it.isDigit() }.toLongOrNull()?.kHZToGHz() ?: 0.0
        }

        /**
         * 通过文件路径获取当前cpu频率。单位：GHz
         */
        @Throws(IOException::class)
        fun getCurCpuFreq(): Double {
            val result = try {
                // Only core 0 is read, so on devices whose cores scale separately this reflects
                // that one core.
                val curFreqFileReader = FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq")
                val bufferedReader = BufferedReader(curFreqFileReader)
                // use closes the buffered reader, and with it the FileReader, after taking the
                // first line.
                bufferedReader.use { it.readLine()?.trim()!! }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                "N/A"
            } catch (e: IOException) {
                e.printStackTrace()
                "N/A"
            }
            // Both caught exceptions map to "N/A", which ends as 0.0 through the same digit filter
            // as the other frequency readers.
            return result.filter { it.isDigit() }.toLongOrNull()?.kHZToGHz() ?: 0.0
        }

        /**
         * 获取机型。
         */
        fun getModel(): String = Build.MODEL

        /**
         * 获取系统版本。
         */
        fun getOsVersion(): String = Build.VERSION.RELEASE

        /**
         * 获取2位国家代码。
         */
        fun getRegion(): String = Locale.getDefault().country

        /**
         * 获取国家名称。
         */
        fun getDisplayCountry(): String = Locale.getDefault().displayCountry

        /**
         * 获取语言。
         */
        fun getLanguage(): String = Locale.getDefault().language

        /**
         * 字节换算成GB。保留2位小数。
         */
        fun bytesToGigabytes(bytes: Long) = BigDecimal(bytes.toDouble() / (1024 * 1024 * 1024)).setScale(2, RoundingMode.HALF_UP).toDouble()

        /**
         * 千赫兹换算成吉赫兹。保留1位小数。
         */
        fun Long.kHZToGHz() = BigDecimal(this * 0.000001).setScale(1, RoundingMode.HALF_UP).toDouble()

        /**
         * 将所有设备信息转换为json数据。
         */
        @Throws(IOException::class)
        fun getDevicesInfo(context: Context): String {
            // [DevicesData] 是接收数据的模型
            val data = DevicesData(
                getRegion(),
                getDisplayCountry(),
                getLanguage(),
                getOsVersion(),
                getModel(),
                getRomTotalSize(),
                getRomAvailableSize(),
                getRamTotalMemorySize(context),
                getRamAvailableMemorySize(context),
                getAvailableCoresNum(),
                getCpuName(),
                getMaxCpuFreq(),
                getMinCpuFreq(),
                getCurCpuFreq()
            )
            // 将数据转换为JSON字符串
            // The default Json instance writes every DevicesData property under its declared
            // name.
            return Json.encodeToString(DevicesData.serializer(), data)
        }
    }

    /**
     * 设备信息数据模型
     */
    @Serializable
    private data class DevicesData(
        val region: String,
        val displayCountry: String,
        val language: String,
        val osVersion: String,
        val model: String,
        val romTotalSize: Double,
        val romAvailableSize: Double,
        val ramTotalSize: Double,
        val ramAvailableSize: Double,
        val cpuCoresNum: Int,
        val cpuName: String,
        val maxCpuFreq: Double,
        val minCpuFreq: Double,
        val currentCpuFreq: Double
    )
}
