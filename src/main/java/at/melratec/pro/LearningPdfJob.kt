/*
 * Builds a learning-material PDF on the main thread one step at a time, then serializes it on a
 * background worker. start turns each section title, each reading block and each section's media
 * into a queued step. run executes each step in its own posted main-thread message, so other
 * main-thread work can run between steps. The private Writer owns the PdfDocument, the open page
 * and its canvas, and a running y cursor that every drawing call advances. After the last step,
 * close finishes the page, the worker writes the bytes, and done receives the result unless cancel
 * ran first. Errors go through fail, which discards the document.
 */
package at.melratec.pro

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Handler
import android.os.Looper
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import at.melratec.pro.lernbilder.LessonIllustrations
import at.melratec.pro.lernbilder.LessonStage
import at.melratec.pro.lernbilder.StageFormulaBridge
import at.melratec.pro.lernbilder.StagePainter
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors

internal class LearningPdfJob(
    private val activity: MainActivity,
    private val request: LearningPdfRequest,
    private val media: List<LearningMedium>,
    private val done: (Result<LearningPdfResult>) -> Unit
) {
    /**
     * All steps and the final callback are posted to this handler, so cancel can drop pending
     * steps with removeCallbacksAndMessages(null).
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Checked before each step and again before a finished result is delivered.
     */
    @Volatile private var cancelled = false
    /**
     * Non-null only while the document is being built; cleared once it is handed to the worker, or
     * after cancel or fail discards it.
     */
    private var writer: Writer? = null

    fun start() {
        try {
            // Runs before anything is allocated; a thrown error reaches fail like any other.
            request.checkSize()
            // Runs before the Writer is created, because its init already draws the first page
            // header.
            StageFormulaBridge.install(activity)
            val pdf = Writer(activity, request, media)
            writer = pdf
            // Order matters: a section with two blocks and a media id yields section, block 0,
            // block 1, media, which is four steps.
            val steps = mutableListOf<() -> Unit>()
            request.sections.forEachIndexed { index, section ->
                steps += { pdf.section(index, section) }
                section.blocks.forEachIndexed { blockIndex, block ->
                    steps += { pdf.block(section, blockIndex, block) }
                }
                // An empty id adds no step; an id missing from the catalog adds a step that media
                // ignores.
                if (section.mediaID.isNotEmpty()) steps += { pdf.media(section.mediaID) }
            }
            // The first step runs synchronously inside start; later steps run in posted messages.
            run(steps, 0)
        } catch (error: Exception) {
            fail(error)
        }
    }

    /**
     * Once the writer has been handed to the worker, writer is already null here, so the worker
     * still finishes, but its result is dropped by the cancelled check.
     */
    fun cancel() {
        // Set first so that any run or result message already in flight returns without effect.
        cancelled = true
        main.removeCallbacksAndMessages(null)
        writer?.discard()
        writer = null
    }

    // Each step runs in its own main-thread message; the finished document is serialized on the worker.
    private fun run(steps: List<() -> Unit>, index: Int) {
        if (cancelled) return
        try {
            if (index >= steps.size) {
                // A null writer means cancel or fail already ran.
                val readyWriter = writer ?: return
                // Finishes the last page and its footer before serialization; no more steps may
                // draw after this.
                readyWriter.close()
                writer = null
                // worker is one shared single thread, so serializations from several jobs run one
                // after another.
                worker.execute {
                    val result = try {
                        val output = ByteArrayOutputStream()
                        readyWriter.document.writeTo(output)
                        // The bytes are already in output, so the document can be closed before
                        // the size check.
                        readyWriter.discard()
                        val bytes = output.toByteArray()
                        // Output is capped at 20,000,000 bytes.
                        if (bytes.size > 20_000_000) {
                            throw LearningPdfError(LearningPdfError.Kind.TOO_LARGE)
                        }
                        Result.success(
                            LearningPdfResult(
                                bytes,
                                readyWriter.pageCount,
                                readyWriter.illustrations
                            )
                        )
                    } catch (error: Exception) {
                        readyWriter.discard()
                        Result.failure(error)
                    }
                    // Hops back to the main thread to deliver the result.
                    main.post { if (!cancelled) done(result) }
                }
            } else {
                steps[index].invoke()
                // The next step is posted only when this one returns normally; a thrown exception
                // ends the chain through fail.
                main.post { run(steps, index + 1) }
            }
        } catch (error: Exception) {
            fail(error)
        }
    }

    private fun fail(error: Exception) {
        writer?.discard()
        writer = null
        // Any other exception is reported as a RENDERING error, so callers only ever see
        // LearningPdfError.
        val pdfError = error as? LearningPdfError
            ?: LearningPdfError(LearningPdfError.Kind.RENDERING)
        if (!cancelled) done(Result.failure(pdfError))
    }

    /**
     * Holds all page state, so its methods must be called in order on one thread until close or
     * discard.
     */
    private class Writer(
        private val activity: MainActivity,
        private val request: LearningPdfRequest,
        private val catalogMedia: List<LearningMedium>
    ) {
        val document = PdfDocument()
        private lateinit var canvas: Canvas
        private var page: PdfDocument.Page? = null
        /**
         * True between startPage and finishPage; endPage and discard use it so a page is never
         * finished twice.
         */
        private var pageOpen = false
        private var closed = false
        var pageCount = 0
            private set
        var illustrations = 0
            private set
        /**
         * Vertical cursor in PDF points; this start value is replaced as soon as init calls
         * newPage.
         */
        private var y = (MARGIN + 50f)
        /**
         * 595 − 2 × 42 gives 511 points of usable width.
         */
        private val width = (PAGE_WIDTH - MARGIN * 2f)
        /**
         * 842 − 54 gives a content limit of 788, which leaves room for the footer at 815.
         */
        private val bottom = (PAGE_HEIGHT - 54f)
        private val data: FormulaData = Formulas.data(activity)
        private val painter = StagePainter()
        private val textPaint = TextPaint(
            Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG
        )
        private val shapes = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * A first page exists before any step runs, so canvas is always initialized.
         */
        init { newPage() }

        fun section(index: Int, section: LearningPdfSection) {
            // Every section after the first starts on a fresh page.
            if (index > 0) newPage()
            prose(section.title, 22f, true, ink)
            y += 8f
        }

        fun block(section: LearningPdfSection, index: Int, block: ReadingBlock) {
            // In scroll sections each block after the first gets its own page, and 380 points are
            // reserved for the title plus the 289-point illustration.
            if (index > 0 && section.scroll) newPage()
            ensure(if (section.scroll) 380f else 100f)
            prose("${index + 1}. ${block.title}", 18f, true, ink)
            if (section.scroll) illustration(section.stage, index)
            richText(block.body)
            if (block.fact.isNotEmpty()) fact(block.fact)
            y += 18f
        }

        private fun illustration(key: String, index: Int) {
            // Unknown stages and stages without a drawing return without painting or moving y.
            val stage = LessonStage.from(key) ?: return
            if (LessonIllustrations.drawing(stage) == null) return
            val side = 260f
            val frame = 273f
            ensure(frame + 16f)
            val save = canvas.save()
            // Centers the square: 42 + (511 − 260) / 2 = 167.5.
            canvas.translate(
                (MARGIN + (width - side) / 2f), y
            )
            canvas.clipRect(0f, 0f, side, frame)
            shapes.style = Paint.Style.FILL
            shapes.color = Design.night
            canvas.drawRect(0f, 0f, side, frame, shapes)
            val drawn = LessonIllustrations.draw(
                canvas, painter, stage, index.toDouble(), side, 0.0
            )
            canvas.restoreToCount(save)
            // The count advances only when the drawing succeeded, but y advances either way because
            // the background is painted either way.
            y += frame + 16f
            // The count advances only when the drawing succeeded, but y advances either way
            // because the background is painted either way.
            if (drawn) {
                illustrations += 1
            }
        }

        fun media(id: String) {
            // Unknown ids are skipped silently.
            val medium = catalogMedia.firstOrNull { it.id == id } ?: return
            val density = activity.resources.displayMetrics.density
            val host = FrameLayout(activity).apply {
                val pad = (16f * density).toInt()
                setPadding(pad, pad, pad, pad)
                setBackgroundColor(Color.WHITE)
            }
            val view = activity.learningMediaView(
                medium, palette = MediaPalette.LIGHT
            )
            (view.layoutParams as? LinearLayout.LayoutParams)?.topMargin = 0
            host.addView(view, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
            // Lays the view out offscreen at exactly 440 dp wide in pixels, with its height left
            // free.
            host.measure(
                View.MeasureSpec.makeMeasureSpec((440f * density).toInt(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            host.layout(0, 0, host.measuredWidth, host.measuredHeight)
            val heightDp = host.measuredHeight / density
            val viewportDp = 440f
            // A zero height, or 2000 dp or more, counts as a rendering failure.
            if (heightDp <= 0f || heightDp >= 2000f) {
                throw LearningPdfError(LearningPdfError.Kind.RENDERING)
            }
            // 511 / 440 exceeds 1, so in practice the height term decides: 1000 dp gives 0.6,
            // while anything over 1200 dp drops below 0.5 and fails as TOO_LARGE.
            val scale = minOf(1f, width / viewportDp, 600f / heightDp)
            if (scale < 0.50f) throw LearningPdfError(LearningPdfError.Kind.TOO_LARGE)
            ensure(heightDp * scale + 16f)
            val save = canvas.save()
            // Centers the scaled 440-dp-wide view horizontally.
            canvas.translate(
                (MARGIN + (width - viewportDp * scale) / 2f), y
            )
            // The view draws in pixels, so dividing by density converts to dp before scaling to
            // points; density 2 and scale 0.6 give 0.3.
            val rasterScale = scale / density
            canvas.scale(rasterScale, rasterScale)
            host.draw(canvas)
            canvas.restoreToCount(save)
            y += heightDp * scale + 16f
            illustrations += 1
        }

        fun newPage() {
            // Checked before a page is started, so requesting the 81st page throws.
            if (pageCount >= 80) {
                throw LearningPdfError(LearningPdfError.Kind.TOO_LARGE)
            }
            endPage()
            // Page numbers given to PageInfo are 1-based.
            val info = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageCount + 1).create()
            val started = document.startPage(info)
            page = started
            canvas = started.canvas
            pageOpen = true
            pageCount += 1
            val cv = canvas
            cv.drawColor(Color.WHITE)
            shapes.style = Paint.Style.FILL
            shapes.color = accent
            cv.drawRect(MARGIN, MARGIN - 24f, MARGIN + 32f, MARGIN - 21f, shapes)
            // The header text starts at 30; afterwards y is at least 86, the top of the content
            // area.
            y = MARGIN - 12f
            prose("MelraTec Pro  /  ${request.topicTitle}", 10f, false, accent)
            if (request.isDraft) prose("Eigene Lernfassung · fachliche Freigabe offen", 9f, false, ink)
            // A 10-pt header adds 18 points (14 for the line, 4 after the paragraph), so y =
            // max(60, 86) = 86 and the rule is drawn at 76.
            y = maxOf(y + 12f, MARGIN + 44f)
            shapes.style = Paint.Style.STROKE
            shapes.strokeWidth = 0.5f
            shapes.color = rule
            cv.drawLine(MARGIN, y - 10f, PAGE_WIDTH - MARGIN, y - 10f, shapes)
        }

        private fun endPage() {
            // Returns early when there is no open page, which together with closed makes close
            // repeatable.
            val active = page ?: return
            if (!pageOpen) return
            textPaint.textSize = 9f
            textPaint.typeface = Typeface.DEFAULT
            textPaint.color = ink
            // Footer showing the current page number, drawn just before the page is finished.
            canvas.drawText(
                "MelraTec Pro · ${pageCount}", MARGIN, (PAGE_HEIGHT - 27f), textPaint
            )
            document.finishPage(active)
            pageOpen = false
            page = null
        }

        fun close() {
            if (closed) return
            endPage()
            closed = true
        }

        /**
         * Finishes any open page first and ignores errors there, so document.close still runs.
         */
        fun discard() {
            try {
                if (pageOpen) page?.let { document.finishPage(it) }
            } catch (ignored: Exception) {
            }
            pageOpen = false
            document.close()
        }

        /**
         * If the height still does not fit on a fresh page (more than 788 − 86 = 702 points), the
         * content can never fit and is reported as TOO_LARGE.
         */
        private fun ensure(height: Float) {
            if (y + height > bottom) newPage()
            if (y + height > bottom) throw LearningPdfError(LearningPdfError.Kind.TOO_LARGE)
        }

        private fun prose(value: String, size: Float, bold: Boolean, color: Int) {
            val text = value.trim()
            // Blank text draws nothing and leaves y unchanged.
            if (text.isEmpty()) return
            textPaint.textSize = size
            textPaint.color = color
            textPaint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            // Each line break starts its own layout; empty paragraphs still add 4 points.
            for (paragraph in text.split("\n")) {
                if (paragraph.isNotEmpty()) {
                    val styled = inlineText(paragraph, data)
                    val layout = StaticLayout.Builder
                        .obtain(styled, 0, styled.length, textPaint, width.toInt())
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setIncludePad(false)
                        .setLineSpacing(0f, 1f)
                        .build()
                    // Lines are placed one by one so a page break can fall inside a paragraph.
                    for (line in 0 until layout.lineCount) {
                        val top = layout.getLineTop(line).toFloat()
                        val bottom = layout.getLineBottom(line).toFloat()
                        // At 11 pt a line takes at least 15.4 points.
                        val lineHeight = maxOf(size * 1.4f, bottom - top + 3f)
                        ensure(lineHeight)
                        val save = canvas.save()
                        // Shifts the layout so this line's top lands at y, and the clip hides its
                        // other lines.
                        canvas.translate(MARGIN, y - top)
                        canvas.clipRect(0f, top, width, bottom)
                        layout.draw(canvas)
                        canvas.restoreToCount(save)
                        y += lineHeight
                    }
                }
                y += 4f
            }
        }

        private fun fact(value: String) {
            ensure(90f)
            val originY = y
            // The side bar is drawn only if the whole fact stayed on the page where it started.
            val pages = pageCount
            prose("MERKEN", 9f, true, accent)
            richText(value)
            if (pageCount == pages) {
                shapes.style = Paint.Style.STROKE
                shapes.strokeWidth = 2f
                shapes.color = accent
                shapes.strokeCap = Paint.Cap.BUTT
                canvas.drawLine(MARGIN - 10f, originY, MARGIN - 10f, y - 3f, shapes)
            }
        }

        private fun richText(text: String) {
            data.contentSegments(text).forEach { segment ->
                when (segment) {
                    is FormulaData.Segment.Prose -> {
                        val line = segment.source.replace("**", "").trim()
                        // Segments made only of punctuation, after removing **, are skipped;
                        // otherwise the untrimmed source is drawn.
                        if (line.isNotEmpty() && line.any { it !in ".;,·" }) {
                            prose(segment.source, 11f, false, ink)
                        }
                    }
                    is FormulaData.Segment.Formula -> {
                        val expression = LearningMath.parseOrNull(segment.expression)
                        // An unparseable formula falls back to plain text.
                        if (expression == null) {
                            prose(segment.source, 11f, false, ink)
                            return@forEach
                        }
                        // A formula too wide at 17 pt is split into its equality steps, one line
                        // each.
                        val steps = if (MathLayout.of(expression, 17f, 1f).width > width) {
                            expression.equalitySteps
                        } else {
                            listOf(expression)
                        }
                        steps.forEach { step ->
                            val layout = MathLayout.of(step, 17f, 1f)
                            val mathScale = minOf(1f, width / maxOf(1f, layout.width))
                            // A step wider than 511 / 0.55, about 929 points, fails as TOO_LARGE
                            // instead of being shrunk further.
                            if (mathScale < 0.55f) throw LearningPdfError(LearningPdfError.Kind.TOO_LARGE)
                            ensure(layout.height * mathScale + 16f)
                            val save = canvas.save()
                            canvas.translate(MARGIN, y + 4f)
                            canvas.scale(mathScale, mathScale)
                            layout.draw(canvas, ink)
                            canvas.restoreToCount(save)
                            y += layout.height * mathScale + 16f
                        }
                    }
                }
            }
        }

        companion object {
            /**
             * A4 size in PDF points.
             */
            const val PAGE_WIDTH = 595
            const val PAGE_HEIGHT = 842
            const val MARGIN = 42f
            val ink = Color.rgb(20, 20, 20)
            val accent = Color.rgb(31, 66, 140)
            val rule = Color.rgb(204, 204, 204)
        }
    }

    companion object {
        /**
         * One daemon thread shared by all jobs; being a daemon, it does not keep the process
         * alive.
         */
        private val worker = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "Lernunterlagen").apply { isDaemon = true }
        }
    }
}
