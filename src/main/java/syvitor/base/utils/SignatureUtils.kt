package syvitor.base.utils

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Base64

import java.security.MessageDigest

/**
 * Fingerprints of the first signing certificate: SHA-1 hex, SHA-256 hex, or SHA-1 Base64. Each
 * method returns an empty string, never an exception, when no signature is found or any step
 * fails.
 */
object SignatureUtils {  // 使用 object 关键字定义工具类

    /**
     * 获取当前应用的签名信息（SHA1 格式）
     * @param context 上下文对象，用于获取包管理器
     * @return 返回格式化的签名字符串（小写十六进制格式），获取失败时返回空字符串
     */
    fun getAppSignature(context: Context): String {
        // Stays empty if there are no signatures or if any call below throws.
        var signatureHex = ""
        try {
            // 获取包信息（包含签名数据）
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {  // Android 9.0+
                // 使用新API获取签名信息
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES  // 获取签名证书标志
                )
            } else {
                // 兼容旧版本API（Android 8.1及以下）
                @Suppress("DEPRECATION")  // 压制过时警告
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNATURES  // 获取签名标志
                )
            }

            // 提取签名数组
            val signatures: Array<Signature>? = when {
                // From API 28 signers come from signingInfo, the only field that
                // GET_SIGNING_CERTIFICATES fills; below that, from the legacy signatures field.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {  // Android 9.0+
                    // 获取 APK 包含的签名证书
                    packageInfo.signingInfo?.apkContentsSigners
                }
                else -> @Suppress("DEPRECATION") packageInfo.signatures  // 旧版本使用
            }

            // 安全解包签名数组
            if (!signatures.isNullOrEmpty()) {
                // 使用 SHA1 算法生成签名摘要
                val md = MessageDigest.getInstance("SHA-1")
                // Only index 0 is hashed. When several signers are returned, the result depends on
                // their order.
                md.update(signatures[0].toByteArray())  // 取第一个签名证书
                // SHA-1 gives 20 bytes, so the result is 40 hex chars. %02x prints each byte
                // unsigned, e.g. -1 becomes ff and 10 becomes 0a.
                val digest = md.digest()  // 生成摘要

                // 将字节数组转换为小写十六进制字符串（无分隔符）
                signatureHex = digest.joinToString("") { byte ->
                    "%02x".format(byte)
                }
            }
        } catch (e: Exception) {
            // 获取失败时返回空字符串
        }
        return signatureHex
    }

    /**
     * 获取当前应用的签名信息（SHA256 格式）
     * @param context 上下文对象
     * @return 返回格式化的签名信息字符串，获取失败时返回空字符串
     */
    fun getAppSignatureCompat(context: Context): String {
        var signatureHex = ""
        try {
            // 根据系统版本选择不同的API获取签名
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Android 9.0+ 使用 GET_SIGNING_CERTIFICATES 标志
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
            } else {
                // Android 9 以下版本使用弃用的 GET_SIGNATURES 标志
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNATURES
                )
            }

            // 提取签名证书数组
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Android 9.0+ 使用新的签名获取方式
                packageInfo.signingInfo?.apkContentsSigners
            } else {
                // 旧版本使用已弃用的 signatures 属性
                @Suppress("DEPRECATION")
                packageInfo.signatures
            }

            // As in the other two methods, signingInfo is used from API 28.
            if (!signatures.isNullOrEmpty()) {
                // 使用 SHA256 算法获取更安全的签名哈希
                val digest = MessageDigest.getInstance("SHA-256")
                digest.update(signatures[0].toByteArray())

                // SHA-256 gives 32 bytes, so the hex string is 64 chars, lowercase, with no
                // separators.
                val hash = digest.digest()  // 获取二进制哈希

                // 将字节数组转换为小写十六进制字符串（无分隔符）
                signatureHex = hash.joinToString("") { byte ->
                    "%02x".format(byte)
                }
            }
        } catch (e: Exception) {
            // 获取失败时返回空字符串
        }
        return signatureHex
    }

    /**
     * 获取当前应用的签名信息（Base64 编码）
     * @param context 上下文对象
     * @return 返回 Base64 编码的签名字符串，获取失败时返回空字符串
     */
    fun getAppBase64Signature(context: Context): String {
        var signatureBase64 = ""
        try {
            // 获取包信息（版本兼容处理）
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNATURES
                )
            }

            // 提取签名证书数组
            val signatures = when {
                // Same API 28 switch as getAppSignature, so both methods hash the same
                // certificate.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                    packageInfo.signingInfo?.apkContentsSigners
                }
                else -> @Suppress("DEPRECATION") packageInfo.signatures
            }

            if (!signatures.isNullOrEmpty()) {
                // 使用 SHA1 算法获取哈希
                val digest = MessageDigest.getInstance("SHA-1")
                // The 20-byte SHA-1 encodes to 28 Base64 chars ending in one '='. Base64.DEFAULT
                // also appends a trailing newline, so callers comparing strings must account for
                // it.
                digest.update(signatures[0].toByteArray())

                // 将二进制哈希转换为 Base64 字符串
                signatureBase64 = Base64.encodeToString(digest.digest(), Base64.DEFAULT)
            }
        } catch (e: Exception) {
            // 获取失败时返回空字符串
        }
        return signatureBase64
    }
}
