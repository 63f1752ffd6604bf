@file:JvmName("WriteAtomicallyKt")
package com.altero.pugpigbolt.util

import java.io.File
import java.io.IOException

/** Writes to a temporary file beside this one and renames it over this one; false on failure. */
fun File.writeAtomically(bytes: ByteArray): Boolean {
    // The temporary file sits in the same folder, so the rename never crosses file systems.
    val temp = File(parentFile, "$name.tmp")
    return try {
        parentFile?.mkdirs()
        temp.writeBytes(bytes)
        // renameTo reports failure by returning false, not by throwing, so the temporary file is
        // removed here too.
        temp.renameTo(this) || run { temp.delete(); false }
    } catch (e: IOException) {
        temp.delete()
        false
    }
}
