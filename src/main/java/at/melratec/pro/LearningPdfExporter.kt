/*
 * Shows each page of an open PdfRenderer as an image in a scrolling list. The adapter reports one
 * row per page. For each row it reuses or creates an ImageView, renders the page into a bitmap as
 * wide as the list's inner width, and keeps at most four rendered pages in an LruCache keyed by
 * page index. If the renderer is closed, or opening a page fails, that row shows no image.
 */
package at.melratec.pro

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.util.LruCache
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView

/** Lists the pages of a PDF as rendered images, caching the last few pages. */
internal fun MainActivity.pdfPages(renderer: PdfRenderer): View = ListView(this).apply {
    tag = "lesson_pdf_preview"
    divider = null
    setBackgroundColor(color(if (theme.dark) 0x0B0F16 else 0xE7EAF1))
    setPadding(dp(16), dp(8), dp(16), dp(8))
    clipToPadding = false
    // LruCache's default sizeOf counts entries, so the limit of four means four bitmaps, whatever
    // their byte size.
    val cache = object : LruCache<Int, Bitmap>(4) {}
    adapter = object : BaseAdapter() {
        override fun getCount() = renderer.pageCount
        override fun getItem(position: Int) = position
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val image = convertView as? ImageView ?: ImageView(this@pdfPages).apply {
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_CENTER
                layoutParams = AbsListView.LayoutParams(-1, -2)
                setPadding(0, dp(6), 0, dp(6))
            }
            // Before layout parent.width is 0, so the result is negative and is raised to dp(200).
            // At density 2, a 720 px parent minus 32 px padding on each side gives 656 px.
            val width = (parent.width - parent.paddingLeft - parent.paddingRight).coerceAtLeast(dp(200))
            val bitmap = cache.get(position) ?: try {
                renderer.openPage(position).use { page ->
                    Bitmap.createBitmap(width, page.height * width / page.width, Bitmap.Config.ARGB_8888).apply {
                        // A new ARGB bitmap is transparent, and render only draws the page
                        // content, so the white fill gives the page its paper background.
                        eraseColor(Color.WHITE)
                        page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        cache.put(position, this)
                    }
                }
            } catch (error: Exception) {
                // A null bitmap clears any page left in a recycled view rather than showing the
                // wrong page.
                null
            }
            image.setImageBitmap(bitmap)
            // Page numbers are shown 1-based to the user while positions are 0-based.
            image.contentDescription = "Seite ${position + 1} von ${renderer.pageCount}"
            return image
        }
    }
}
