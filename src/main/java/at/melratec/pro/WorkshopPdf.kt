/*
 * Produces one A4 PDF page holding the circuit, a title, a revision line and two footer lines.
 * landscape picks the orientation, either from the caller's request or from the circuit's extent.
 * render then validates the document and draws it through a CircuitCanvas forced into day mode. It
 * returns the PDF bytes together with the orientation used and the canvas's print scale. The
 * PdfDocument is closed whether rendering succeeds or throws.
 */
package at.melratec.pro

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.TextPaint
import android.text.TextUtils
import at.melratec.rechenkern.WorkbenchDocument
import java.io.ByteArrayOutputStream

/// Renders the circuit as a single A4 PDF page.
object WorkshopPdf {
    /**
     * Carries the finished PDF bytes, the orientation actually used and the scale reported by the
     * circuit canvas.
     */
    class Result(val bytes: ByteArray, val landscape: Boolean, val scale: Float)

    /**
     * These are A4 sizes in PDF points at 72 per inch; render swaps them for landscape.
     */
    private const val A4_SHORT = 595
    private const val A4_LONG = 842

    /// PDF orientation: 0 derives it from the circuit extent, 2 means landscape, anything else portrait.
    fun landscape(doc: WorkbenchDocument, orientation: Int): Boolean {
        if (orientation != 0) {
            return orientation == 2
        }

        val points = doc.parts.map { it.position } +
            doc.junctions.map { it.position } +
            doc.wires.flatMap { it.points }

        // A document with no parts, junctions or wire points prints in portrait.
        if (points.isEmpty()) return false

        val width = points.maxOf { it.x } - points.minOf { it.x }
        val height = points.maxOf { it.y } - points.minOf { it.y }

        // The extent spans parts, junctions and wire points. For example, x from 0 to 400 and y
        // from 0 to 300 gives 400 > 300, so landscape; a square extent stays portrait.
        return width > height
    }

    fun render(
        context: Context,
        doc: WorkbenchDocument,
        orientation: Int = 0
    ): Result {
        doc.validate()

        val landscape = landscape(doc, orientation)
        val pageWidth = if (landscape) A4_LONG else A4_SHORT
        val pageHeight = if (landscape) A4_SHORT else A4_LONG
        // Always print in day mode.
        val configuration = Configuration(context.resources.configuration)
        // Clears only the night bits and sets night-no, keeping the other uiMode bits, so
        // resources load through printContext resolve as light variants.
        configuration.uiMode = configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv() or
            Configuration.UI_MODE_NIGHT_NO
        val printContext = context.createConfigurationContext(configuration)

        val density = printContext.resources.displayMetrics.density
        val title = 74f
        val margin = 36f
        val footer = 56f
        // The drawing box lies between a 74-point title band and a 56-point footer band, with
        // 36-point side margins; portrait gives 523 × 712 points.
        val drawing = RectF(
            margin, title, pageWidth - margin, pageHeight - footer
        )

        val circuit = CircuitCanvas(printContext).apply {
            print = true
            // The canvas is laid out in pixels, while the page is scaled by 1/density below, so
            // the circuit exactly fills the box; at density 2 the 523-point width becomes 1046 px.
            layout(
                0, 0,
                (drawing.width() * density).toInt(),
                (drawing.height() * density).toInt()
            )
            show(WorkshopSnapshot.uncalculated(doc))
        }

        val pdf = PdfDocument()

        try {
            val info = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create()
            val page = pdf.startPage(info)
            val canvas = page.canvas

            canvas.drawColor(Color.WHITE)
            canvas.save()
            canvas.translate(drawing.left, drawing.top)
            canvas.scale(1f / density, 1f / density)
            // The clip keeps circuit drawing out of the title and footer bands.
            canvas.clipRect(
                0f, 0f,
                drawing.width() * density,
                drawing.height() * density
            )
            circuit.drawDocument(canvas)
            canvas.restore()

            val scale = circuit.printScale()

            val ink = Color.rgb(23, 35, 51)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = ink
                typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                textSize = 17f
            }

            val available = pageWidth - margin * 2
            // Long titles are cut with an ellipsis to the 523- or 770-point width between the
            // margins.
            val fittedTitle = TextUtils.ellipsize(
                doc.title,
                TextPaint(paint),
                available,
                TextUtils.TruncateAt.END
            )

            // The title baseline is 42 points from the top, and the revision line below it is at
            // 59.
            canvas.drawText(fittedTitle.toString(), margin, title - 32f, paint)

            paint.textSize = 9f

            val orientationLabel =
                if (landscape) "Querformat" else "Hochformat"

            canvas.drawText(
                "Schaltplan · A4 $orientationLabel · Revision ${doc.revision}",
                margin,
                title - 15f,
                paint
            )

            canvas.drawText(
                "MelraTec Pro · gespeicherter Aufbau, ohne Live-Messwerte",
                margin,
                pageHeight - 35f,
                paint
            )

            paint.textSize = 8f

            canvas.drawText(
                "Schalter: Dokumentparameter · " +
                    "Relais: Anfangskontakt",
                margin,
                pageHeight - 22f,
                paint
            )

            pdf.finishPage(page)

            val output = ByteArrayOutputStream()
            pdf.writeTo(output)

            return Result(
                output.toByteArray(),
                landscape,
                scale
            )
        } finally {
            // Closing here also releases the document when drawing or writing throws.
            pdf.close()
        }
    }
}
