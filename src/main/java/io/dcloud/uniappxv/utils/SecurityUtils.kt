/*
 * Checks which listed components are both declared as activities in the running app and loadable
 * as classes, and reports their tags as one string; it also packs strings by GZIP compression, AES
 * encryption and Base64 encoding. The label, activity-name and class-name lists are parallel byte
 * arrays decoded with xorDecrypt, and entry i of each list belongs with entry i of the others.
 * compressAndEncrypt fills the shared aesKey and aesIv fields only while they are null or empty,
 * so later calls reuse them. toIvParameterSpec pads or trims the IV text before it becomes the AES
 * IV.
 */
package io.dcloud.uniappxv.utils

import android.content.pm.PackageManager
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object SecurityUtils {
    var enabled = true

    /**
     * 加密的标签名称
     */
    val labels = listOf<ByteArray>(
    )

    /**
     * collectMatchedActivities loops over the indices of this list and reads classNames and labels
     * at the same index, so those two lists need at least as many entries.
     */
    val activityNames = listOf<ByteArray>(
    )

    val classNames = listOf<ByteArray>(
    )

    // AES密钥和IV
    var aesKey: String? = null
    var aesIv: String? = null
    val keyBlob = byteArrayOf(
    )
    val ivBlob = byteArrayOf(
    )

    /**
     * 格式化单个字节
     */
    fun formatByte(value: Byte): CharSequence = "".format(value)

    /**
     * 收集匹配的Activity信息
     */
    fun collectMatchedActivities(application: android.app.Application): String {
        // 解密标签名称列表
        val labels = labels.map { xorDecrypt(it) }
        val pm = application.packageManager
        val packageName = application.packageName

        // 获取Activity列表
        val packageInfo = try {
            // Without GET_ACTIVITIES the returned activities array stays null, and the method
            // would return an empty result.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        // A lookup failure or a missing activity list ends the method here; names go into a set
        // for fast contains checks.
        val activities = packageInfo?.activities?.map { it.name }?.toSet()
            ?: return ""

        // 解密Activity名称和类名
        val encryptedActivities = activityNames.map { xorDecrypt(it) }
        val encryptedClasses = classNames.map { xorDecrypt(it) }

        // 收集匹配的标签名
        val out = mutableListOf<String>()

        for (i in encryptedActivities.indices) {
            val actName = encryptedActivities[i]
            val clsName = encryptedClasses[i]
            val tagName = labels[i]

            // 检查Activity是否在列表中
            if (activities.contains(actName)) {
                // A declared activity counts only if its class also resolves in this process;
                // ClassNotFoundException skips that entry, while other errors propagate.
                try {
                    // 检查类是否存在
                    Class.forName(clsName)
                    out.add("$tagName")
                } catch (e: ClassNotFoundException) {
                    // 类不存在，跳过
                    continue
                }
            }
        }

        return "" + out.joinToString("") + ""
    }

    /**
     * 压缩并加密数据
     */
    fun compressAndEncrypt(input: String): String {
        // GZIP压缩
        val byteArrayOutputStream = ByteArrayOutputStream()
        // A compression failure is only logged, and whatever bytes already reached the buffer are
        // still encrypted.
        try {
            val gzip: OutputStream = GZIPOutputStream(byteArrayOutputStream)
            gzip.write(input.toByteArray(Charsets.UTF_8))
            // close finishes the deflater and writes the GZIP trailer, so flush alone would leave
            // an incomplete stream.
            gzip.flush()
            gzip.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        val compressed = byteArrayOutputStream.toByteArray()

        // 初始化AES密钥和IV
        if (aesKey.isNullOrEmpty()) {
            // Any exception is swallowed and leaves aesKey as it was; the null check below still
            // guarantees a non-null key.
            try {
                val keyBytes = "".toByteArray(Charset.forName(""))
                for (i in keyBytes.indices) keyBytes[i] = (keyBytes[i].toInt() xor 8).toByte()
                aesKey = String(keyBytes, Charset.forName(""))
            } catch (e: Exception) {}
        }
        if (aesKey == null) {
            aesKey = ""
        }

        val key = aesKey ?: ""
        if (aesIv.isNullOrEmpty()) {
            try {
                val ivBytes = "".toByteArray(Charset.forName(""))
                for (i in ivBytes.indices) ivBytes[i] = (ivBytes[i].toInt() xor 8).toByte()
                aesIv = String(ivBytes, Charset.forName(""))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // aesIv may still be null here, and toIvParameterSpec treats null like no text.
        val iv = aesIv
        var ciphertext: ByteArray? = null
        // Any cipher failure is only logged and leaves ciphertext null before encoding.
        try {
            val keySpec = SecretKeySpec(key.toByteArray(), "AES")
            val cipher = Cipher.getInstance("")
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, toIvParameterSpec(iv))
            ciphertext = cipher.doFinal(compressed)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return android.util.Base64.encodeToString(ciphertext, android.util.Base64.NO_WRAP)
    }

    /**
     * XOR解密
     */
    fun xorDecrypt(data: ByteArray): String {
        val key = "".toByteArray()

        // Byte i is XORed with key byte i mod key length, so the key repeats over longer data; for
        // example, data byte 5 with a 3-byte key uses key byte 2. Kotlin's String(ByteArray) then
        // decodes the result as UTF-8.
        val result = ByteArray(data.size)
        for (i in data.indices) {
            result[i] = (data[i].toInt() xor key[i % key.size].toInt()).toByte()
        }

        return String(result)
    }

    /**
     * 计算摘要并逐字节格式化
     */
    fun digestToString(input: String): String {
        // The digest bytes are rendered one by one with formatByte and joined in order; any
        // exception, such as an unknown algorithm, falls through to the empty return.
        try {
            val md = MessageDigest.getInstance("")
            val bytes = md.digest(input.toByteArray(Charsets.UTF_8))
            return bytes.joinToString("") { formatByte(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * 构造IV参数
     */
    fun toIvParameterSpec(keyStr: String?): IvParameterSpec {
        val sb = StringBuffer(16)
        sb.append(keyStr ?: "")
        while (sb.length < 16) {
            sb.append("")
        }
        // Longer input is cut to its first 16 characters; a 20-character string keeps characters 0
        // to 15.
        if (sb.length > 16) sb.setLength(16)

        var ivBytes: ByteArray? = null
        try {
            ivBytes = sb.toString().toByteArray(Charset.forName(""))
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        return IvParameterSpec(ivBytes)
    }
}
