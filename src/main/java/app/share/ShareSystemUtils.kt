/*
 * Writes a bitmap as a full-quality PNG into the cache's share folder; a false result from
 * compress and any exception both give null.
 */
package app.share

import android.graphics.Bitmap
import com.xiangzi.libcommon.AppGlobals
import java.io.File

/**
 * Saves pictures where the FileProvider shares them (res/xml/file_paths.xml: cache/share/).
 */
internal object ShareSystemUtils {

    /** Writes the bitmap as a PNG and returns its file, or null when it can't be written. */
    fun saveBitmap(bitmap: Bitmap): File? = try {
        val dir = File(AppGlobals.getApplication().cacheDir, "share").apply { mkdirs() }
        // The fixed name means each save overwrites the previous picture.
        val file = File(dir, "share_image.png")
        val written = file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        if (written) file else null
    } catch (e: Exception) {
        null
    }
}
