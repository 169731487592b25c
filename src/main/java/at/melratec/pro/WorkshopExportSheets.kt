/*
 * Builds two sheets for exporting a circuit document. One saves or shares the encoded document
 * bytes. The other renders the drawing as an A4 PDF or SVG and lets the user choose the format and
 * page orientation. Both sheets encode or render before they are shown, so the save and share
 * buttons act on bytes that already exist, and both reveal a shared hidden result line once a save
 * reports back. The image sheet keeps its format, orientation and current bytes in local variables
 * that the button lambdas capture. Every option change reruns one render closure, which rebuilds
 * the bytes and restyles the controls through select.
 */
package at.melratec.pro

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import at.melratec.rechenkern.WorkbenchDocument
import java.text.NumberFormat
import java.util.Locale

/** Export sheets for the circuit document file and its drawing as PDF or SVG. */
object WorkshopExportSheets {
    const val STATE_NOTICE =
        "Dokumentschaltung ohne Live-Messwerte, Stromanimation und Laufzeitzustände. " +
            "Schalter zeigen Dokumentparameter; Relais den gespeicherten Anfangskontakt."

    /**
     * Starts empty and hidden. The save callbacks fill it with the message they receive and make
     * it visible, so nothing shows until a save has reported.
     */
    private fun result(ui: WorkshopUI) = ui.text("", 15).apply {
        visibility = View.GONE
        tag = "export_result"
    }

    fun document(activity: Activity, doc: WorkbenchDocument) {
        val ui = WorkshopUI(activity)
        val resultText = result(ui)
        // Encodes once, up front. runCatching turns an encoding failure into an error line instead
        // of a crash, and the buttons below are added only when encoding succeeded.
        val encoded = runCatching { WorkshopDocumentCodec.encode(doc) }
        val content = ui.column(20).apply {
            addView(ui.text(doc.title, 18, true))
            addView(ui.text(
                "${doc.parts.size} Bauteile · ${doc.wires.size} Leitungen · Revision ${doc.revision}",
                15,
            ))
            addView(ui.text(
                "Exportiert wird die vollständige Schaltung mit Bauteilwerten, Leitungen und gespeicherten Anfangswerten. Laufende Simulationszeit, Messverläufe und flüchtige Schaltzustände sind kein Teil des Dokuments.",
                15,
                color = ui.theme.muted,
            ))
            encoded.exceptionOrNull()?.let { error ->
                addView(ui.text(WorkbenchStorage.describe(error), 15, color = color(0xC62828)).apply {
                    tag = "export_error"
                })
            }
            if (encoded.isSuccess) {
                // Save and share both capture this same byte array, so the file written and the
                // file shared are identical.
                val bytes = encoded.getOrThrow()
                addView(ui.primaryButton("In Dateien sichern") {
                    WorkshopExport.saveAs(activity, WorkshopExport.DOCUMENT_NAME, bytes) {
                        resultText.text = it
                        resultText.visibility = View.VISIBLE
                    }
                }.apply { tag = "export_save" }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(12) })
                addView(ui.button("Teilen") {
                    WorkshopExport.share(activity, WorkshopExport.DOCUMENT_NAME, bytes)
                }.apply { tag = "export_share" }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(8) })
            }
            addView(resultText)
        }
        WorkshopSheet(ui, "Schaltung exportieren", content, null).show()
    }

    fun image(activity: Activity, doc: WorkbenchDocument) {
        val ui = WorkshopUI(activity)
        val resultText = result(ui)
        // Mutable sheet state that the click handlers read at click time. orientation is the index
        // of the pressed orientation button (0 Automatisch, 1 Hochformat, 2 Querformat) and is
        // passed unchanged to the PDF renderer.
        var pdfFormat = true
        var orientation = 0
        var currentBytes: ByteArray? = null
        val status = ui.text("", 13, color = ui.theme.muted).apply { tag = "image_export_ready" }
        val large = ui.text(
            "Die vollständige Schaltung ist sehr groß. Kleine Beschriftungen lassen sich im PDF vergrößern; zum Drucken kannst du Querformat wählen.",
            13,
            color = ui.theme.muted,
        ).apply { visibility = View.GONE }
        val save = ui.primaryButton("A4-PDF in Dateien sichern") {
            // Does nothing while no rendering has succeeded. The file name follows the current
            // format, and it matches the bytes because every format change reruns render.
            currentBytes?.let {
                WorkshopExport.saveAs(activity, if (pdfFormat) {
                    WorkshopExport.PDF_NAME
                } else {
                    WorkshopSvg.NAME
                }, it) {
                    resultText.text = it
                    resultText.visibility = View.VISIBLE
                }
            }
        }
        save.tag = "image_export_save"
        val share = ui.button("Teilen") {
            currentBytes?.let {
                WorkshopExport.share(activity, if (pdfFormat) {
                    WorkshopExport.PDF_NAME
                } else {
                    WorkshopSvg.NAME
                }, it)
            }
        }
        share.tag = "image_export_share"
        // Declared lateinit because the format and orientation buttons capture it before the
        // closure is assigned below. That is safe only because the assignment happens before the
        // sheet is shown.
        lateinit var render: () -> Unit
        val formatButtons = listOf("A4-PDF", "SVG").mapIndexed { index, label ->
            ui.button(label) {
                pdfFormat = index == 0
                render()
            }.apply {
                textSize = 13f
                tag = "image_export_format_$index"
                contentDescription = "Dateiformat $label"
            }
        }
        val formatRow = ui.row().apply {
            formatButtons.forEachIndexed { index, button ->
                addView(button, LinearLayout.LayoutParams(0, ui.dp(44), 1f).apply {
                    // Zero width with weight 1 splits the row evenly, and only the buttons after
                    // the first get a left gap.
                    if (index > 0) leftMargin = ui.dp(6)
                })
            }
        }
        val formatNote = ui.text("DIN A4 · 210 × 297 mm · Vektorgrafik", 15)
        val orientationButtons = listOf("Automatisch", "Hochformat", "Querformat").mapIndexed { index, label ->
            ui.button(label) {
                orientation = index
                render()
            }.apply {
                textSize = 13f
                tag = "image_export_orientation_$index"
                contentDescription = "A4-Ausrichtung $label"
            }
        }
        val orientationHeader = ui.text("A4-AUSRICHTUNG", 12, true, ui.theme.muted)
            .apply { setPadding(0, ui.dp(10), 0, ui.dp(2)) }
        val orientationRow = ui.row().apply {
            orientationButtons.forEachIndexed { index, button ->
                addView(button, LinearLayout.LayoutParams(0, ui.dp(44), 1f).apply {
                    if (index > 0) leftMargin = ui.dp(6)
                })
            }
        }
        render = {
            currentBytes = try {
                // Orientation only affects the PDF. The SVG path ignores it, but the chosen index
                // survives switching formats back and forth.
                val exported = if (pdfFormat) WorkshopPdf.render(activity, doc, orientation) else WorkshopSvg.render(activity, doc)
                // The byte count uses German digit grouping, so 12345 bytes shows as 12.345.
                status.text = "${doc.parts.size} Bauteile · ${doc.wires.size} Leitungen · " +
                    "${NumberFormat.getIntegerInstance(Locale.GERMANY).format(exported.bytes.size)} Bytes"
                // Hint at small labels when the page has to shrink the drawing strongly
                large.visibility = if (pdfFormat && exported.scale * 9f < 6f) View.VISIBLE else View.GONE
                save.isEnabled = true
                share.isEnabled = true
                exported.bytes
            } catch (e: Exception) {
                status.text = WorkbenchStorage.describe(e)
                save.isEnabled = false
                share.isEnabled = false
                null
            }
            save.text = if (pdfFormat) "A4-PDF in Dateien sichern" else "SVG in Dateien sichern"
            formatNote.text = if (pdfFormat) {
                "DIN A4 · 210 × 297 mm · Vektorgrafik"
            } else {
                "SVG · Vektorgrafik · Revision ${doc.revision}"
            }
            listOf(orientationHeader, orientationRow).forEach { it.visibility = if (pdfFormat) View.VISIBLE else View.GONE }
            select(ui, formatRow, if (pdfFormat) 0 else 1)
            select(ui, orientationRow, orientation)
        }
        val content = ui.column(20).apply {
            addView(ui.text(doc.title, 18, true))
            addView(ui.text("DATEIFORMAT", 12, true, ui.theme.muted)
                .apply { setPadding(0, ui.dp(10), 0, ui.dp(2)) })
            addView(formatRow, LinearLayout.LayoutParams(-1, -2))
            addView(orientationHeader)
            addView(orientationRow, LinearLayout.LayoutParams(-1, -2))
            addView(formatNote)
            addView(large)
            addView(ui.text(STATE_NOTICE, 15, color = ui.theme.muted).apply { tag = "image_export_state_note" })
            addView(ui.text(
                "Bauteile, Leitungen, Anschlüsse, Namen und kurze Parameterangaben werden gezeichnet. Zum späteren Bearbeiten verwende zusätzlich den Export der Schaltungsdatei.",
                15,
                color = ui.theme.muted,
            ))
            addView(status)
            addView(save, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(12) })
            addView(share, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(8) })
            addView(resultText)
        }
        // The initial render fills the status line, the bytes and the button styles. Without it,
        // currentBytes stays null and save and share do nothing.
        render()
        WorkshopSheet(ui, "Schaltbild exportieren", content, null).show()
    }

    /**
     * Marks one button in a row as selected through its text colour, background and isSelected.
     * Every child of the row is cast to Button, so any row passed here must hold only buttons.
     */
    private fun select(ui: WorkshopUI, row: LinearLayout, selectedIndex: Int) {
        for (index in 0 until row.childCount) {
            (row.getChildAt(index) as Button).apply {
                val selected = index == selectedIndex
                setTextColor(if (selected) ui.theme.surface else ui.theme.accent)
                background = Design.rounded(if (selected) ui.theme.accent else ui.theme.wash, ui.dp(14))
                isSelected = selected
            }
        }
    }
}
