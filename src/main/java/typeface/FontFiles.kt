package typeface

import android.content.Context
import android.content.res.Resources
import java.io.File
import java.io.IOException

object FontFiles {
    // A new file in the cache directory, or null when it can't be made.
    fun createTempFile(context: Context): File? = try {
        File.createTempFile(".font", null, context.cacheDir)
    } catch (e: IOException) {
        null
    }

    // Copies the raw resource into file; false when it can't be read or written.
    fun copyResourceToFile(file: File, resources: Resources, id: Int): Boolean = try {
        resources.openRawResource(id).use { input -> file.outputStream().use { input.copyTo(it) } }
        true
    } catch (e: IOException) {
        false
    } catch (e: Resources.NotFoundException) {
        false
    }
}
