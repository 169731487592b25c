/*
 * Renders a document into SVG bytes. A CircuitCanvas is laid out off-screen with an uncalculated
 * snapshot, and its drawing is replayed into an SvgCanvas below a title band. The view is laid out
 * at width times density pixels, and the SVG canvas scales back by 1/density, so output
 * coordinates are in density-independent units. Text placed into XML goes through escaped, which
 * throws IllegalArgumentException on overlong input or characters outside XML 1.0 before
 * entity-escaping.
 */
package at.melratec.pro

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Paint
import at.melratec.rechenkern.WorkbenchDocument

/** Exports the document circuit as a standalone SVG without live measurements. */
object WorkshopSvg {
    const val MAX_BYTES = 16 * 1024 * 1024
    const val NAME = "MelraTec-Schaltbild.svg"

    fun escaped(input: String): String {
        // Labels over 4096 UTF-16 units throw IllegalArgumentException carrying the user-facing
        // size message.
        require(input.length <= 4096) {
            "Das Schaltbild ist für diesen Export zu groß. Die Schaltung bleibt unverändert; ihre vollständige Dokumentdatei kann separat exportiert werden."
        }
        // Only code points allowed in XML 1.0 documents
        require(input.codePoints().allMatch {
                it == 9 || it == 10 || it == 13 ||
                    it in 0x20..0xD7FF || it in 0xE000..0xFFFD ||
                    it in 0x10000..0x10FFFF
            }) {
            "Eine Beschriftung enthält Zeichen, die in einer SVG-Datei nicht erlaubt sind. Bitte prüfe Namen und Netzbezeichnungen."
        }
        // The ampersand is replaced first, because replacing it later would turn entities already
        // inserted, such as &lt;, into &amp;lt;.
        return input.replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")
    }

    fun render(context: Context, doc: WorkbenchDocument): WorkshopPdf.Result {
        doc.validate()
        val pts = doc.parts.map { it.position } + doc.junctions.map { it.position } +
            doc.wires.flatMap { it.points }
        // Size is the point spread plus a 160-unit margin, then clamped. For example, x from 40 to
        // 1000 gives 960+160=1120, while a spread of 100 gives 260, which is raised to 320.
        val width = if (pts.isEmpty()) 320 else
            (pts.maxOf { it.x } - pts.minOf { it.x } + 160).coerceIn(320, 2400)
        val height = if (pts.isEmpty()) 240 else
            (pts.maxOf { it.y } - pts.minOf { it.y } + 160).coerceIn(240, 2400)
        val titleHeight = 70
        // Copies the configuration with the night bits forced to NIGHT_NO, so the canvas resolves
        // day-mode colors against the white background whatever the device theme.
        val mode = context.resources.configuration
            .let(::Configuration)
            .apply { uiMode = uiMode and Configuration.UI_MODE_NIGHT_MASK.inv() or
                Configuration.UI_MODE_NIGHT_NO }
        val localized = context.createConfigurationContext(mode)
        val density = localized.resources.displayMetrics.density
        val view = CircuitCanvas(localized).apply {
            print = true
            layout(0, 0, (width * density).toInt(), (height * density).toInt())
            show(WorkshopSnapshot.uncalculated(doc))
        }
        val canvas = SvgCanvas(width, height + titleHeight)
        canvas.drawColor(Color.WHITE)
        val ink = Color.rgb(23, 35, 51)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            .apply { color = ink; textSize = 18f }
        canvas.drawText(doc.title, 16f, 32f, paint); paint.textSize = 11f
        canvas.drawText("Revision ${doc.revision} · ohne Live-Messwerte", 16f, 54f, paint)
        // Drawing shifts below the 70-unit title band and divides by density, so the view's
        // pixel-based drawing lands in SVG units.
        canvas.save(); canvas.translate(0f, titleHeight.toFloat())
        canvas.scale(1f / density, 1f / density); view.drawDocument(canvas)
        canvas.restore()
        val content = (
            """<?xml version="1.0" encoding="UTF-8"?>
""" +
            """<svg xmlns="http://www.w3.org/2000/svg" version="1.1" viewBox="0 0 $width ${height + titleHeight}" width="$width" height="${height + titleHeight}">
""" +
            "<title>${escaped(doc.title)}</title>" +
            "<desc>${escaped("Dokumentschaltung ohne Live-Messwerte, Stromanimation und Laufzeitzustände. Schalter zeigen Dokumentparameter; Relais den gespeicherten Anfangskontakt.")} Projekt ${escaped(doc.id)}, Revision ${doc.revision}.</desc>\n" +
            canvas.body() + "</svg>\n"
        ).toByteArray(Charsets.UTF_8)
        require(content.size <= MAX_BYTES) {
            "Das Schaltbild ist für diesen Export zu groß. Die Schaltung bleibt unverändert; ihre vollständige Dokumentdatei kann separat exportiert werden."
        }
        return WorkshopPdf.Result(content, false, view.printScale())
    }
}
