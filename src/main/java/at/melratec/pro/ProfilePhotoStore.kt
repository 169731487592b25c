package at.melratec.pro

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

/**
 * The profile photo, kept as a single JPEG in `noBackupFilesDir` and cached in memory.
 */
internal object ProfilePhotoStore {
    private var cached: Bitmap? = null
    /**
     * This is separate from cached because null also means "no photo"; this flag avoids rereading
     * the file for that case.
     */
    private var loaded = false

    /**
     * Bumped by every change ([save], [remove] and [reload]) while the store is locked,
     * so readers can tell when the cached photo has changed.
     */
    @Volatile
    var generation = 0L
        private set

    fun file(context: Context): File =
        File(context.noBackupFilesDir, "profile-photo.jpg")

    @Synchronized
    fun image(context: Context): Bitmap? {
        if (!loaded) {
            // A missing or undecodable file leaves the cache null. Since loaded becomes true, the
            // file is not read again until reload.
            cached = file(context).takeIf { it.isFile }?.let { BitmapFactory.decodeFile(it.path) }
            loaded = true
        }
        return cached
    }

    /** Drops the cache so the next [image] reads the file again. */
    @Synchronized
    fun reload() {
        cached = null
        loaded = false
        generation++
    }

    @Synchronized
    @Throws(IOException::class)
    fun save(context: Context, source: Bitmap) {
        if (source.width <= 0 || source.height <= 0) throw IOException("Leeres Bild")
        val crop = PhotoGeometry.cover(source.width, source.height)
        // Always 512×512. The white fill shows wherever the source has transparency, since JPEG
        // cannot store alpha.
        val squared = Bitmap.createBitmap(PhotoGeometry.SIZE, PhotoGeometry.SIZE, Bitmap.Config.ARGB_8888)
        Canvas(squared).apply {
            drawColor(Color.WHITE)
            drawBitmap(
                source,
                null,
                RectF(
                    crop.left.toFloat(),
                    crop.top.toFloat(),
                    (crop.left + crop.width).toFloat(),
                    (crop.top + crop.height).toFloat(),
                ),
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
            )
        }
        // Encoded once: this buffer is both what lands on disk and what is cached,
        // so the two can never disagree about what the user picked.
        val encoded = ByteArrayOutputStream().also {
            squared.compress(Bitmap.CompressFormat.JPEG, 80, it)
        }.toByteArray()
        squared.recycle()
        val target = file(context)
        target.parentFile?.mkdirs()
        // The staging file is in the same directory as the target, so the rename stays on one
        // filesystem.
        val staging = File(target.parentFile, "${target.name}.tmp")
        // Stage first, then rename: a crash while writing must not leave the file
        // the user already had half-replaced.
        staging.outputStream().use {
            it.write(encoded)
            // Flushed to storage before the rename, so an abrupt reboot cannot leave
            // the renamed file without its image data.
            it.fd.sync()
        }
        if (!staging.renameTo(target)) {
            // A failed rename leaves no stray staging file behind, and the existing photo stays
            // untouched.
            staging.delete()
            throw IOException("Bild nicht gespeichert")
        }
        cached = BitmapFactory.decodeByteArray(encoded, 0, encoded.size)
        loaded = true
        generation++
    }

    @Synchronized
    @Throws(IOException::class)
    fun remove(context: Context) {
        val target = file(context)
        // An already absent file is not an error, so removing twice succeeds.
        if (target.exists() && !target.delete()) throw IOException("Bild nicht entfernt")
        cached = null
        // After a delete the store is known to be empty, so the next image() call skips the disk.
        loaded = true
        generation++
    }

    /**
     * Decodes a content Uri, downsampled via [PhotoGeometry.sampleSize] and turned
     * upright according to its EXIF orientation.
     */
    @Throws(IOException::class)
    fun decode(context: Context, uri: Uri): Bitmap {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().also { it.inJustDecodeBounds = true }
        // A bounds-only decode always returns null; only the sizes it fills in matter.
        val probe = resolver.openInputStream(uri) ?: throw IOException("Bild nicht lesbar")
        probe.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("Kein Bild")
        val options = BitmapFactory.Options().apply {
            inSampleSize = PhotoGeometry.sampleSize(bounds.outWidth, bounds.outHeight)
        }
        // The stream is opened again because the bounds probe already consumed the first one. EXIF
        // reading below opens a third stream.
        val frame = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IOException("Bild nicht lesbar")
        val degrees =
            runCatching {
                // A broken EXIF block must not fail a decode that has already
                // succeeded; it only costs the rotation.
                resolver.openInputStream(uri)?.use {
                    PhotoGeometry.degrees(ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
                } ?: 0
            }.getOrDefault(0)
        // An upright image is returned as decoded, with no rotated copy.
        if (degrees == 0) return frame
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, matrix, true)
    }
}
