// Replacement for the ScreenShott library, which no registry here serves: draws a view into a
// bitmap and saves a bitmap as a JPEG into the public Pictures folder.
package github.nisrulz.screenshott

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.view.View
import java.io.File

class ScreenShott private constructor() {

    fun takeScreenShotOfRootView(view: View): Bitmap {
        // Draws the given view itself, whereas the ScreenShott library first switches to the
        // view's root view.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /** Each save gets a file of its own, named after [name]. */
    fun saveScreenshotToPicturesFolder(context: Context, bitmap: Bitmap, name: String): File {
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        folder.mkdirs()
        val file = File.createTempFile(name + "_", ".jpg", folder)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    companion object {
        private val instance = ScreenShott()

        @JvmStatic
        fun getInstance() = instance
    }
}
