/*
 * Fits photos into a square of SIZE pixels: it gives a power-of-two decode sampling factor, a
 * centred cover placement and a rotation angle taken from the EXIF orientation.
 */
package at.melratec.pro

object PhotoGeometry {
    const val SIZE = 512

    data class Placement(val scale: Double, val left: Double, val top: Double, val width: Double, val height: Double)

    fun cover(width: Int, height: Int, size: Int = SIZE): Placement {
        require(width > 0 && height > 0)
        /**
         * Scaling by the shorter side fills the square; for 1024x768 at 512 the scale is 0.667,
         * giving 682.67x512 with left -85.33 and top 0.
         */
        val scale = size.toDouble() / minOf(width, height)
        val scaledWidth = width * scale
        val scaledHeight = height * scale
        return Placement(scale, (size.toDouble() - scaledWidth) / 2, (size.toDouble() - scaledHeight) / 2, scaledWidth, scaledHeight)
    }

    fun sampleSize(width: Int, height: Int, size: Int = SIZE): Int {
        require(width > 0 && height > 0)
        var result = 1
        // This doubles while the shorter side stays at least size; for 2000x1500 at 512,
        // 1500/2=750 passes and 1500/4=375 stops, so it returns 2.
        while (minOf(width, height) / (result * 2) >= size) result *= 2
        return result
    }

    fun degrees(exifOrientation: Int): Int = when (exifOrientation) {
        androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_90 -> 90
        androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_180 -> 180
        androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }
}
