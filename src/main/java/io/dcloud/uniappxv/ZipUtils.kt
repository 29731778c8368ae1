/*
 * Extracts every entry of a zip file, optionally password-protected, into a destination directory
 * using zip4j.
 */
package io.dcloud.uniappxv

import java.io.File
import java.nio.charset.Charset
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException

/**
 * zip解压工具类
 */
object ZipUtils {

    @Throws(ZipException::class)
    fun extractZip(file: File, destination: String, password: String?) {
        var destination = destination
        // Only "/" is checked; otherwise the platform separator is appended.
        if (!destination.endsWith("/")) {
            destination += File.separatorChar
        }
        val destinationDirectory = File(destination)
        if (!destinationDirectory.exists()) {
            destinationDirectory.mkdirs()
        }
        val zipFile = ZipFile(file, password?.toCharArray())
        // Entry names are decoded as UTF-8.
        zipFile.charset = Charset.forName("UTF-8")
        zipFile.extractAll(destinationDirectory.path)
    }
}
