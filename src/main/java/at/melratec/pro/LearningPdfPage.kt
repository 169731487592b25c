/*
 * Builds the learning-material screens: a tile that opens a full-height bottom sheet listing
 * catalog topics with a live search field, and a preview sheet that renders one topic as a PDF.
 * largeSheet wraps the panel from largeSheetPanel in a bottom-anchored dialog, and libraryContent
 * fills that panel's fixed search row and scrolling body. Tapping a topic opens
 * learningPdfPreview. It runs a LearningPdfJob, caches the bytes under the export folder and shows
 * the pages through a PdfRenderer, which stays open until the dialog is dismissed.
 * prepareLearningPdf runs the same job and caching without any UI.
 */
package at.melratec.pro

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.format.Formatter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import java.io.File
import java.util.Locale

/**
 * Holds only the 24 RGB bits; the alpha byte is added where the colour is used, so tint(PINK, 46)
 * yields 0x2EF472B6.
 */
const val PINK = 0xF472B6

/**
 * Tapping the tile calls learningPdfLibrary, which builds and shows the sheet itself.
 */
internal fun MainActivity.pdfFunctionTile() = FunctionTile(
    R.drawable.symbol_doc_text,
    PINK,
    "Lernunterlagen",
    "Themen als A4-PDF mitnehmen",
    "PDF",
    "Lernunterlagen. Themen als A4-PDF mitnehmen. Öffnen"
) { learningPdfLibrary() }

/**
 * Builds a centred, pressable row with an icon tinted rgb over a translucent background of the
 * same colour; clipToOutline keeps drawing inside the rounded background's outline.
 */
internal fun MainActivity.learningTool(
    title: String,
    symbol: Int,
    rgb: Int,
    action: () -> Unit
): View = row().apply {
    gravity = Gravity.CENTER
    minimumHeight = dp(44)
    setPadding(dp(12), dp(4), dp(12), dp(4))
    // tint keeps the low 24 bits and puts 46 (0x2E) in the alpha byte, so the background is the
    // icon colour at roughly 18 percent opacity.
    background = Design.rounded(tint(rgb, 46), dp(12))
    addView(iconRes(symbol, 22, color(rgb)))
    addView(text(title, 15f, bold = true).apply { setPadding(dp(8), 0, 0, 0) })
    clipToOutline = true
    pressable(this, title, action)
}

/**
 * Stacks a grab handle, a title row with a close button, the fixed area and the body; tag lets the
 * whole panel be found by tag.
 */
private fun MainActivity.largeSheetPanel(
    title: String,
    tag: String,
    fixed: LinearLayout,
    body: FrameLayout,
    close: () -> Unit
): LinearLayout {
    val outer = dp(22).toFloat()
    return LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        this.tag = tag
        background = GradientDrawable().apply {
            setColor(theme.background)
            // GradientDrawable takes radii as x/y pairs for top-left, top-right, bottom-right and
            // bottom-left, so only the top two corners are rounded.
            cornerRadii = floatArrayOf(outer, outer, outer, outer, 0f, 0f, 0f, 0f)
        }
        addView(View(context).apply {
            background = Design.rounded(theme.line, dp(3))
            // The grab handle is decorative and is skipped by accessibility services.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(dp(36), dp(5)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = dp(8)
        })
        addView(row().apply {
            setPadding(dp(20), dp(4), dp(12), dp(4))
            addView(text(title, 17f, theme.ink, true).apply { this.tag = "sheet_title" },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(roundIconButton("close", "Schließen") { close() })
        })
        addView(fixed)
        // Zero height with weight 1 gives the body whatever height is left, so the fixed rows stay
        // in place while body content scrolls.
        addView(body, LinearLayout.LayoutParams(-1, 0, 1f))
    }
}

/**
 * Hands the dialog and the two empty containers to build, then sets the content, sizes the window
 * and shows the dialog before returning it.
 */
private fun MainActivity.largeSheet(
    title: String,
    tag: String,
    build: (Dialog, LinearLayout, FrameLayout) -> Unit
): Dialog {
    val dialog = Dialog(this)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    val fixed = column()
    val body = FrameLayout(this)
    val panel = largeSheetPanel(title, tag, fixed, body) { dialog.dismiss() }
    val content = FrameLayout(this).apply {
        addView(panel, FrameLayout.LayoutParams(-1, -1))
    }
    // build runs before the dialog is shown, so callers can add views and register a dismiss
    // listener before the window appears.
    build(dialog, fixed, body)
    dialog.setContentView(content)
    dialog.window?.apply {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The window fills the screen with a transparent background and sits at the bottom, so
        // only the panel's rounded top shows over the dimmed screen.
        setLayout(-1, -1)
        setGravity(Gravity.BOTTOM)
        setDimAmount(0.35f)
        setWindowAnimations(android.R.style.Animation_InputMethod)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setDecorFitsSystemWindows(false)
            transparentNavigation(this)
            // On API 30 and later the window draws edge to edge, and insets are applied by hand.
            content.setOnApplyWindowInsetsListener { _, insets ->
                val bars = insets.getInsets(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.ime()
                )
                // The union of system-bar and keyboard insets takes the larger value on each edge.
                // With a 300 px keyboard and a 48 px navigation bar, the panel gets 300 px of
                // bottom padding, which keeps the fields above the keyboard.
                content.setPadding(0, bars.top + dp(12), 0, 0)
                panel.setPadding(0, 0, 0, bars.bottom)
                insets
            }
        } else {
            // Without inset handling, older versions get a fixed 36 dp gap above the sheet.
            content.setPadding(0, dp(36), 0, 0)
        }
    }
    dialog.show()
    return dialog
}

internal fun MainActivity.learningPdfLibrary(): Dialog =
    largeSheet("Lernunterlagen", "learning_pdfs") { _, fixed, body ->
        libraryContent(fixed, body)
    }

/**
 * Builds the same panel without a dialog, prefilled with query; the close action is empty, and the
 * caller must attach the returned view.
 */
internal fun MainActivity.learningPdfLibraryPanel(query: String): View {
    val fixed = column()
    val body = FrameLayout(this)
    val panel = largeSheetPanel("Lernunterlagen", "learning_pdfs", fixed, body) {}
    libraryContent(fixed, body, query)
    return panel
}

private fun MainActivity.libraryContent(
    fixed: LinearLayout,
    body: FrameLayout,
    query: String = ""
) {
    val list = column(20).apply { setPadding(dp(20), dp(4), dp(20), dp(28)) }
    val search = EditText(this).apply {
        hint = "Thema suchen"
        textSize = 17f
        setTextColor(theme.ink)
        setHintTextColor(theme.muted)
        isSingleLine = true
        // The filter variation and the no-suggestions flag stop the keyboard from offering
        // corrections while the user searches.
        inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_FILTER or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        imeOptions = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        background = null
        tag = "learning_pdfs_search"
        setPadding(dp(8), dp(10), dp(8), dp(10))
    }
    // The search key only hides the keyboard and clears focus, because the list already refreshes
    // on every text change; returning true consumes the action.
    search.setOnEditorActionListener { view, _, _ ->
        (search.context.getSystemService(Context.INPUT_METHOD_SERVICE)
            as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
        view.clearFocus()
        true
    }
    val clear = iconRes(R.drawable.symbol_search_clear, 44, theme.muted).apply {
        setPadding(dp(12), dp(12), dp(12), dp(12))
        visibility = View.GONE
    }
    // Setting empty text fires afterTextChanged, which hides this button and rebuilds the list.
    pressable(clear, "Suche löschen") { search.setText("") }
    fixed.addView(
        row().apply {
            setPadding(dp(14), dp(2), dp(4), dp(2))
            minimumHeight = dp(48)
            background = Design.rounded(theme.surface, dp(12))
            addView(iconRes(R.drawable.symbol_search, 20, theme.muted))
            addView(search, LinearLayout.LayoutParams(0, -2, 1f))
            addView(clear)
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                setMargins(dp(16), dp(4), dp(16), dp(8))
            }
        }
    )

    // Rebuilds the topic list for the current search text.
    fun fill() {
        // Each call discards and recreates every row, so the intro text is always the first child.
        list.removeAllViews()
        list.addView(text(
            "Lesetexte, Rückblicke, Formeln und Schaubilder zum Speichern oder Ausdrucken. Wähle ein Thema für die Vorschau.",
            15f,
            theme.muted
        ))
        // The raw search text goes to LearningPdfLibrary.topics; it is trimmed only for the
        // no-results heading.
        val topics = LearningPdfLibrary.topics(
            catalog,
            catalog.topics(state.profile),
            search.text.toString()
        )
        // With no matches, a heading quoting the query and a spelling hint are shown, and the
        // method returns before the count label and the list are built.
        if (topics.isEmpty()) {
            list.addView(text(
                "Keine Ergebnisse für „${search.text.toString().trim()}“", 20f, bold = true
            ).apply {
                gravity = Gravity.CENTER
                setPadding(0, dp(32), 0, dp(4))
            })
            list.addView(text(
                "Prüfe die Schreibweise oder versuche eine neue Suche.",
                15f,
                theme.muted
            ).apply { gravity = Gravity.CENTER })
            return
        }
        // Locale.ROOT makes the upper-casing independent of the device language.
        list.addView(text(LearningPdfLibrary.countLabel(topics.size).uppercase(Locale.ROOT), 12f, theme.muted, true)
            .apply {
                setPadding(0, dp(18), 0, dp(4))
            })
        list.addView(column().apply {
            background = Design.rounded(theme.surface, dp(14))
            topics.forEachIndexed { index, topic ->
                if (index > 0) {
                    addView(separator(theme.line).apply {
                        (layoutParams as LinearLayout.LayoutParams).leftMargin = dp(48)
                    })
                }
                addView(row().apply {
                    setPadding(dp(14), dp(8), dp(12), dp(8))
                    minimumHeight = dp(52)
                    tag = "learning_pdf_topic_${topic.id}"
                    addView(iconRes(R.drawable.symbol_doc_text, 22, theme.accent))
                    addView(column().apply {
                        setPadding(dp(12), 0, dp(8), 0)
                        addView(text(topic.title, 17f, bold = true))
                        if (topic.draft) {
                            addView(text("Eigene Lernfassung · Freigabe offen", 12f,
                                theme.muted))
                        }
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                    addView(text("›", 22f, theme.muted))
                    // The accessibility label adds the draft note only for draft topics, matching
                    // the visible subtitle.
                    pressable(this, "${topic.title}${if (topic.draft) ". Eigene Lernfassung, Freigabe offen" else ""}. Vorschau öffnen") {
                        search.clearFocus()
                        // Building the request or opening the preview can throw LearningPdfError;
                        // its message is then shown in a separate sheet.
                        try { learningPdfPreview(topic, LearningPdfRequest.topic(topic)) }
                        catch (e: LearningPdfError) { notPrepared(e.message.orEmpty()) }
                    }
                })
            }
        })
    }

    search.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(
            value: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) = Unit
        override fun onTextChanged(
            value: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) = Unit
        // Shows the clear button only while there is text, and rebuilds the list on every edit.
        override fun afterTextChanged(value: Editable?) {
            clear.visibility = if (value.isNullOrEmpty()) View.GONE else View.VISIBLE
            fill()
        }
    })
    // The watcher is already registered, so setText(query) fills the list and shows the clear
    // button through it; with an empty query no change fires, so fill is called directly.
    if (query.isNotEmpty()) search.setText(query) else fill()
    body.addView(ScrollView(this).apply {
        addView(list)
        tag = "learning_pdfs_list"
    }, FrameLayout.LayoutParams(-1, -1))
}

/**
 * Shows a small sheet with the error message and a button that dismisses it.
 */
private fun MainActivity.notPrepared(message: String) {
    appSheet("PDF nicht vorbereitet") { dialog ->
        addView(text(message, 17f))
        addView(button("Verstanden", false) { dialog.dismiss() })
    }
}

/**
 * Shows a progress view, then replaces it with either an error message or the rendered pages plus
 * save and share actions once the job reports.
 */
internal fun MainActivity.learningPdfPreview(topic: Topic, request: LearningPdfRequest): Dialog =
    largeSheet("PDF-Vorschau", "learning_pdf_preview") { dialog, _, body ->
        val progress = column(24).apply {
            gravity = Gravity.CENTER
            addView(ProgressBar(context), LinearLayout.LayoutParams(-2, -2).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            })
            addView(text("Lernunterlage als PDF vorbereiten …", 15f, theme.muted).apply {
                gravity = Gravity.CENTER
            })
        }
        body.addView(progress, FrameLayout.LayoutParams(-1, -1))

        // Kept outside the callback so the dismiss listener can close whatever was opened; both
        // stay null unless a cached file was opened.
        var parcel: ParcelFileDescriptor? = null
        var renderer: PdfRenderer? = null
        val job = LearningPdfJob(this, request, topic.media) { result ->
            if (!dialog.isShowing) return@LearningPdfJob
            body.removeAllViews()
            result.exceptionOrNull()?.let { error ->
                body.addView(column(24).apply {
                    gravity = Gravity.CENTER
                    tag = "lesson_pdf_error"
                    addView(text("PDF nicht erstellt", 22f, bold = true).apply {
                        gravity = Gravity.CENTER
                    })
                    // If the error has no message, the RENDERING kind's message is shown.
                    addView(text(error.message ?: LearningPdfError.Kind.RENDERING.message,
                        15f, theme.muted).apply { gravity = Gravity.CENTER })
                }, FrameLayout.LayoutParams(-1, -1))
            }
            result.onSuccess { pdf ->
                val fileName = LearningPdfRequest.shareName(request.topicTitle)
                // The bytes are cached and then read back from the export folder under the same
                // name; a failed write leaves file null.
                val file = try {
                    WorkshopExport.cache(this, fileName, pdf.bytes)
                    File("$cacheDir/export", fileName)
                } catch (_: Exception) {
                    null
                }
                body.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    // Without a file, or if opening fails, no page view is added, but save and
                    // share still work from the in-memory bytes.
                    if (file != null) {
                        try {
                            parcel = ParcelFileDescriptor.open(
                                file,
                                ParcelFileDescriptor.MODE_READ_ONLY
                            )
                            renderer = PdfRenderer(checkNotNull(parcel)).also {
                                addView(pdfPages(it),
                                    LinearLayout.LayoutParams(-1, 0, 1f))
                            }
                        } catch (_: Exception) {
                            // parcel may already be open here; it is still closed by the dismiss
                            // listener.
                            renderer = null
                        }
                    }
                    val saveHint = text("", 13f, theme.muted).apply {
                        gravity = Gravity.CENTER
                        visibility = View.GONE
                        tag = "lesson_pdf_result"
                    }
                    addView(column(16).apply {
                        setBackgroundColor(theme.surface)
                        // Uses the singular for one page (1 → "Seite", 3 → "Seiten"); the size
                        // comes from Formatter.formatFileSize on the byte count.
                        addView(text(
                            "A4 · ${pdf.pageCount} ${if (pdf.pageCount == 1) "Seite" else "Seiten"} · ${Formatter.formatFileSize(context, pdf.bytes.size.toLong())}",
                            13f,
                            theme.ink
                        ).apply {
                            gravity = Gravity.CENTER
                            tag = "lesson_pdf_ready"
                        })
                        // Saving uses LearningPdfRequest.filename plus ".pdf", while caching and
                        // sharing use shareName; the reply text is shown in saveHint.
                        addView(flowButton("PDF in Dateien sichern") {
                            LearningPdfFlow.save(
                                this@learningPdfPreview,
                                LearningPdfRequest.filename(request.topicTitle) + ".pdf",
                                pdf.bytes
                            ) { reply ->
                                saveHint.text = reply
                                saveHint.visibility = View.VISIBLE
                            }
                        }.apply { tag = "lesson_pdf_save" })
                        addView(textButton("Teilen", theme.accent) {
                            WorkshopExport.share(this@learningPdfPreview, fileName, pdf.bytes)
                        }.apply { tag = "lesson_pdf_share" })
                        addView(saveHint)
                    }, LinearLayout.LayoutParams(-1, -2))
                }, FrameLayout.LayoutParams(-1, -1))
            }
        }
        // Cancels the job and closes the renderer before its descriptor; close errors are
        // swallowed so dismissing never throws.
        dialog.setOnDismissListener {
            job.cancel()
            try { renderer?.close() } catch (_: Exception) {}
            try { parcel?.close() } catch (_: Exception) {}
        }
        // Posting delays the start until after largeSheet has shown the dialog and set this
        // listener, so the spinner is visible first.
        Handler(Looper.getMainLooper()).post { job.start() }
    }

/**
 * Building the request can throw synchronously. Later failures, including a failed cache write
 * caught by mapCatching, reach done as a failed Result, and a success carries the cached file
 * paired with the PDF. No handle to cancel the job is returned.
 */
@Throws(LearningPdfError::class)
internal fun MainActivity.prepareLearningPdf(
    topic: Topic,
    done: (Result<Pair<File, LearningPdfResult>>) -> Unit
) {
    val request = LearningPdfRequest.topic(topic)
    LearningPdfJob(this, request, topic.media) { result ->
        done(result.mapCatching { pdf ->
            val fileName = LearningPdfRequest.shareName(request.topicTitle)
            WorkshopExport.cache(this, fileName, pdf.bytes)
            File("$cacheDir/export", fileName) to pdf
        })
    }.start()
}

// Replaces the alpha channel of an RGB colour.
private fun tint(rgb: Int, alpha: Int) = rgb and 0xFFFFFF or (alpha shl 24)
