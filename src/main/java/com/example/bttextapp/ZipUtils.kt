/*
 * Compresses a single file into a new zip archive holding one entry named after the input,
 * streaming the bytes through a buffer instead of reading them all into memory.
 */
package com.example.bttextapp

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Utility per zippare file.
 */
object ZipUtils {
    @Throws(IOException::class)
    fun zipFile(input: File, output: File) {
        ZipOutputStream(BufferedOutputStream(FileOutputStream(output))).use { zos ->
            FileInputStream(input).use { fis ->
                zos.putNextEntry(ZipEntry(input.name))
                fis.copyTo(zos)
                zos.closeEntry()
            }
        }
    }
}
