/*
 * Stand-ins for the native PDF writer (android.graphics.pdf.PdfDocument) and reader (PdfProcessor,
 * behind PdfRenderer), which Robolectric does not run. Pages are drawn on a bitmap canvas of the
 * page size; writeTo puts out a minimal PDF that names its page count, and the reader takes that
 * count, with A4 pages that render as blank. Only the learning PDF test installs them.
 */
package at.melratec.pro

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.FileInputStream
import java.io.OutputStream

@Implements(PdfDocument::class)
class SettingsPdfDocumentShadow {
    private var pages = 0

    @Implementation
    protected fun nativeCreateDocument(): Long = 1

    @Implementation
    protected fun nativeFinishPage(document: Long) {
        pages++
    }

    @Implementation
    protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        out.write("%PDF-1.4\n%Seiten $pages\n%%EOF\n".toByteArray())
    }

    @Implementation
    protected fun nativeClose(document: Long) = Unit

    companion object {
        @JvmStatic
        @Implementation
        protected fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long {
            // The page's canvas is the only owner of the native canvas: made without a Canvas object
            // of its own, nothing else frees it a second time when collected.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            return Canvas::class.java.getDeclaredMethod("nInitRaster", Long::class.javaPrimitiveType)
                .apply { isAccessible = true }.invoke(null, bitmap.nativeInstance) as Long
        }
    }
}

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
class SettingsPdfProcessorShadow {
    private var pages = 0

    @Implementation
    protected fun __constructor__() = Unit

    @Implementation
    protected fun create(input: ParcelFileDescriptor, params: LoadParams?) {
        val text = FileInputStream(input.fileDescriptor).readBytes().decodeToString()
        pages = Regex("%Seiten (\\d+)").find(text)?.groupValues?.get(1)?.toInt() ?: 0
    }

    @Implementation protected fun getNumPages(): Int = pages
    @Implementation protected fun getPageWidth(page: Int): Int = 595
    @Implementation protected fun getPageHeight(page: Int): Int = 842
    @Implementation protected fun retainPage(page: Int) = Unit
    @Implementation protected fun releasePage(page: Int) = Unit
    @Implementation protected fun renderPage(page: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?, params: RenderParams?, form: Boolean) = Unit
    @Implementation protected fun ensurePdfDestroyed() = Unit
}
