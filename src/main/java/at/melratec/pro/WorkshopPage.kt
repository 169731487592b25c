/*
 * Builds the workshop screens: a home page with an animated demo circuit and example previews, a
 * searchable template library, and a circuit viewer that runs a live simulation. Editor, project
 * and exercise pages are built by their own classes and kept so that lifecycle calls reach them.
 * create picks the page by name and records it. resume and pause start and stop the main-thread
 * tick loop and the running simulation, and close shuts everything down. Preview canvases
 * registered while pages are built get their snapshots from one background worker, which posts the
 * results back through the main-thread handler.
 */
package at.melratec.pro

import android.animation.ValueAnimator
import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import at.melratec.rechenkern.WBEndpoint
import at.melratec.rechenkern.WBFlowField
import at.melratec.rechenkern.WBKind
import at.melratec.rechenkern.WBNumberFormat
import at.melratec.rechenkern.WBPart
import at.melratec.rechenkern.WBPoint
import at.melratec.rechenkern.WBTemplate
import at.melratec.rechenkern.WBWire
import at.melratec.rechenkern.WorkbenchDocument
import at.melratec.rechenkern.WorkbenchGeometry
import at.melratec.rechenkern.WorkbenchModelRegistry
import java.util.Locale
import java.util.concurrent.Executors

/** Werkstatt-Startseite, Vorlagenbibliothek und Schaltungsansicht. */
class WorkshopPage(
    private val activity: Activity,
    private val catalog: WorkshopCatalog,
    private val navigate: (String, String) -> Unit,
    private val back: () -> Unit
) : AutoCloseable {
    private val theme = Design(activity)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single daemon thread runs the preview sessions one after another, off the main thread.
     * close interrupts it with shutdownNow.
     */
    private val worker = Executors.newSingleThreadExecutor { task -> Thread(task, "Werkstatt-Vorschauen").apply { isDaemon = true } }
    /**
     * Assumes the application object is a LearningApp; the cast throws otherwise.
     */
    private val workspace = (activity.application as LearningApp).workshop
    /**
     * Set only by viewer, so it stays null on every other page and the lifecycle calls on it do
     * nothing there.
     */
    private var runtime: WorkshopRuntime? = null
    private var editor: CircuitEditorPage? = null
    private var projectLibrary: ProjectLibraryPage? = null
    private var exerciseLibrary: WorkshopExercisePage? = null
    /**
     * The selected library filter; the first entry of AREAS means no area filter.
     */
    private var libraryArea = AREAS[0]
    private var circuit: CircuitCanvas? = null
    private var scope: ScopePlot? = null
    private var status: TextView? = null
    private var heroReading: TextView? = null
    /**
     * Both demo snapshots stay null until the worker delivers them, and the tick draws nothing on
     * the hero until then.
     */
    private var demoOn: WorkshopSnapshot? = null
    private var demoOff: WorkshopSnapshot? = null
    /**
     * Each pair is a template id and its canvas. home and library append to it while they build
     * their cards, and the worker later reads it to fill the canvases.
     */
    private val previews = mutableListOf<Pair<String, CircuitCanvas>>()
    /**
     * Together with previewLoading, this ensures previews are requested once while loading and
     * never again after success.
     */
    private var previewLoaded = false
    /**
     * active follows resume and pause; closed is final and makes every posted callback return
     * early.
     */
    private var active = false
    private var closed = false
    private var hero: CircuitCanvas? = null
    /**
     * The page name passed to create. resume uses it to decide whether the tick loop runs.
     */
    private var kind = ""
    private var templateID = ""
    private var scopeValue: TextView? = null
    private var time: TextView? = null
    private var runningDot: android.view.View? = null
    private var pauseButton: FrameLayout? = null
    /**
     * The last snapshot shown in the viewer. switchList and the error handler read it.
     */
    private var current: WorkshopSnapshot? = null
    private var previewLoading = false
    /**
     * Position in the six-unit demo cycle. Starting at 2.2 lies inside the closed span 0.90..4.95,
     * so the first frames show the lamp lit.
     */
    private var phase = 2.2
    /**
     * Each run moves phase by 0.034 modulo 6.0 and shows the closed or open demo state on the
     * hero. It also animates the visible previews and reposts itself after 34 ms. From 2.2, the
     * switch opens after about 81 runs (2.75 / 0.034), and a full cycle takes about 176 runs,
     * roughly 6 s.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!active || closed) return
            // When system animations are off, phase stays frozen and the switch counts as closed.
            // The runnable is also not reposted, so only one static frame is drawn.
            val reduced = !ValueAnimator.areAnimatorsEnabled()
            val visible = Rect()
            // getGlobalVisibleRect returns false for a canvas that is entirely off screen, so
            // hidden canvases are skipped.
            hero?.let { canvas -> if (canvas.getGlobalVisibleRect(visible)) {
                if (!reduced) phase = (phase + 0.034) % 6.0
                // Im Demo-Zyklus ist der Schalter zwischen Phase 0,9 und 4,95 geschlossen.
                val circuitOn = reduced || phase in 0.90..4.95
                (if (circuitOn) demoOn else demoOff)?.let { demoState ->
                    canvas.setReducedMotion(reduced)
                    canvas.show(demoState)
                    canvas.animate(0.034)
                    // The circuit built by demoSession always contains the ammeter AM1, so first
                    // finds a part here.
                    val ammeter = demoState.document.parts.first { it.kind == WBKind.ammeter }
                    val current = demoState.frame.readings[ammeter.id]?.value
                    // The German locale gives a decimal comma, so 0.5 is shown as "0,50 A".
                    heroReading?.setText(if (circuitOn && current != null) String.format(Locale.GERMANY, "%.2f A", current) else "Schalter offen")
                }
            } }
            previews.forEach { (_, canvas) -> if (canvas.getGlobalVisibleRect(visible)) {
                canvas.setReducedMotion(reduced)
                canvas.animate(0.034)
            } }
            if (!reduced) handler.postDelayed(this, 34)
        }
    }

    /**
     * kind and templateID are stored before building because resume and fixture read them. An
     * unknown page name throws IllegalStateException. For "projects", the id "favorites" switches
     * the list to favourites only.
     */
    fun create(page: String, id: String = ""): View {
        kind = page
        templateID = id
        return when (page) {
            "workshop" -> home()
            "library" -> library()
            "editor" -> CircuitEditorPage(activity, workspace, id, navigate, back).also { editor = it }.create()
            "projects" -> ProjectLibraryPage(activity, workspace, id == "favorites", navigate, back).also { projectLibrary = it }.create()
            "exercises" -> WorkshopExercisePage(activity, navigate, back).also { exerciseLibrary = it }.create()
            "circuit" -> viewer(catalog.template(id))
            else -> error("Werkstattseite fehlt")
        }
    }

    /**
     * The active guard makes repeated calls harmless. The circuit and editor pages draw their own
     * content, so only the other pages load previews and start the tick.
     */
    fun resume() {
        if (closed || active) return
        active = true
        runtime?.resume()
        editor?.resume()
        if (kind !in setOf("circuit", "editor")) { loadPreviews(); handler.post(tick) }
    }

    /**
     * Removing the tick stops the loop even while a repost is pending.
     */
    fun pause() {
        active = false
        runtime?.pause()
        editor?.pause()
        handler.removeCallbacks(tick)
    }

    /**
     * Only the editor can block leaving; every other page allows it.
     */
    fun allowBack(): Boolean = editor?.allowBack() ?: true

    fun orientationChanged() { editor?.orientationChanged() }

    /**
     * closed is set first so async results that arrive later return early.
     * removeCallbacksAndMessages(null) also discards preview results that were already posted.
     */
    override fun close() {
        closed = true
        pause()
        runtime?.close()
        editor?.close()
        projectLibrary?.close()
        exerciseLibrary?.close()
        worker.shutdownNow()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Runs at most one load at a time and none after a success. The sessions are computed on the
     * worker, and all view changes happen in the post back to the main thread.
     */
    private fun loadPreviews() {
        if (previewLoaded || previewLoading) return
        previewLoading = true
        worker.execute {
            try {
                // Start times per template: capacitor-charge at 0.15 s, rectifier-bridge at 0.005
                // s, all others at 0 s.
                val snapshots = previews.map { (identifier, canvas) ->
                    // Jede Vorschau startet eine eigene Session und springt zu einem aussagekräftigen Zeitpunkt.
                    Triple(identifier, canvas, catalog.open(identifier).advanceTo(if (identifier == "capacitor-charge") 0.15 else if (identifier == "rectifier-bridge") 0.005 else 0.0))
                }
                // Built only when the hero canvas exists, so only the home page gets the demo
                // snapshots.
                val heroOn = hero?.let { demoSession().snapshot() }
                // Derselbe Stromkreis mit umgeschaltetem Schalter für die Aus-Phase.
                val heroOff = heroOn?.let { demoSession().let { s ->
                    val switch = s.snapshot().document.parts.first { it.kind == WBKind.switchDevice }
                    // The snapshot returned by toggling the closed switch becomes the open-switch
                    // state of the cycle.
                    s.toggle(switch.id) } }
                // Views and fields are touched only on the main thread, and only if the page has
                // not been closed.
                handler.post {
                    if (closed) return@post
                    snapshots.forEach { (_, canvas, snapshot) -> canvas.show(snapshot) }
                    demoOn = heroOn
                    demoOff = heroOff
                    previewLoaded = true
                    previewLoading = false
                    // The tick is restarted so the demo snapshots appear at once. Removing it
                    // first prevents two loops running side by side.
                    if (active) { handler.removeCallbacks(tick); handler.post(tick) }
                }
            } catch (e: Exception) {
                // previewLoading is cleared but previewLoaded is not, so the next resume tries
                // again.
                handler.post { if (!closed) { previewLoading = false; status?.text = "Vorschau nicht verfügbar" } }
            }
        }
    }

    /**
     * Builds the home page. Creating the hero canvas here is what makes loadPreviews build the
     * demo snapshots.
     */
    private fun home(): View {
        val page = column(20)
        page.addView(row().apply {
            addView(text("Werkstatt", 32, true), LinearLayout.LayoutParams(0, -2, 1f))
            (activity as? MainActivity)?.let { addView(it.searchButton()) }
            addView(WorkshopUI(activity).round("folder", "Meine Schaltungen") { navigate("projects", "") })
        })
        page.addView(text("Bauen, verbinden, messen.", 17, tint = theme.muted))

        page.addView(column(16).apply {
            // Gradient from the top-left to the bottom-right corner, with 24 dp rounded corners.
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(Design.night, Design.raised)).apply { cornerRadius = dp(24).toFloat() }
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) }
            hero = CircuitCanvas(activity, true).apply {
                setWorkbench(true)
                setFlowTint(Design.lime)
                tag = "workshop_hero"
            }
            addView(hero, LinearLayout.LayoutParams(-1, dp(156)))
            addView(row().apply {
                // Fixed caption that matches the demo circuit: a 12 V source and a lamp rated 12 V
                // / 6 W, whose resistance is 12² / 6 = 24 Ω.
                addView(text("12 V · 24 Ω", 12, tint = Design.nightMuted), LinearLayout.LayoutParams(0, -2, 1f))
                heroReading = text("—", 12, true, Design.lime).apply { tag = "hero_reading" }
                addView(heroReading)
            })
            addView(text("Neue Schaltung", 24, true, Design.nightInk).apply { tag = "workbench_title" })
            addView(text("Bauteile auf die Fläche ziehen und verbinden. Werte stehen direkt an den Messgeräten.", 16, tint = Design.nightMuted))
            addView(row().apply {
                addView(button("Leere Fläche öffnen", true) { newProject() }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(FrameLayout(activity).apply {
                    tag = "workshop_import"
                    isClickable = true
                    isFocusable = true
                    contentDescription = "Datei importieren"
                    addView(WorkshopGlyph(context, "import", color(0xffffff)).apply {
                        background = Design.rounded(0x1affffff, dp(24))
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    }, FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER))
                    setOnClickListener {
                        // An imported project opens straight in the editor, using the id passed
                        // back by the flow.
                        WorkshopImportFlow(activity, workspace) { project -> navigate("editor", project) }.show()
                    }
                }, LinearLayout.LayoutParams(dp(56), dp(56)).apply { leftMargin = dp(8) })
            })
        })

        val app = activity.application as LearningApp
        page.addView(row().apply {
            // Each tile's count is a fixed string. The route and id are passed unchanged to
            // navigate when the tile is tapped.
            listOf(Tile("Aufgaben", "je +20 XP", "3", 0x8b5cf6, "check", "exercises"),
                Tile("Bibliothek", "Schaltungen", "10", 0x38bdf8, "book", "library"),
                Tile("Favoriten", "gemerkt", "", 0xf59e0b, "star", "projects", "favorites")).forEachIndexed { i, item ->
                addView(column(10).apply {
                    background = Design.rounded(theme.surface, dp(18), theme.line)
                    addView(row().apply { if (item.symbol == "star") addView(WorkshopGlyph(context, item.symbol, color(item.tint)), LinearLayout.LayoutParams(dp(32), dp(32))) else addView(icon(item.symbol, 28, color(item.tint))); addView(text(item.count, 17, true, color(item.tint)).apply { gravity = Gravity.END }, LinearLayout.LayoutParams(0, -2, 1f)) })
                    addView(text(item.title, 15, true)); addView(text(item.subtitle, 11, tint = theme.muted))
                    // One progress segment per exercise, coloured when the exercise id is among
                    // the completed ones. getOrThrow throws if the store result is a failure.
                    if (item.route == "exercises") addView(row().apply { app.exercises.exercises.forEach { exercise -> addView(View(context).apply { background = Design.rounded(if (exercise.id in app.storeResult.getOrThrow().state.completedExercises) color(item.tint) else theme.line, dp(3)) }, LinearLayout.LayoutParams(0, dp(5), 1f).apply { rightMargin = dp(4) }) } })
                    isClickable = true; isFocusable = true; contentDescription = if (item.route == "library") "Bibliothek. 10 Schaltungen öffnen" else "${item.title}. ${item.subtitle}"; setOnClickListener { navigate(item.route, item.id) }
                }, LinearLayout.LayoutParams(0, -1, 1f).apply { if (i > 0) leftMargin = dp(8) })
            }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })

        (activity as? MainActivity)?.workshopMissionCards()?.let { page.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) }) }

        // Eigene Schaltungen werden asynchron nachgeladen und nur bei Inhalt eingeblendet.
        val inventory = column().apply { visibility = View.GONE }
        page.addView(inventory)
        // The section stays hidden when loading fails or there is nothing to list. It shows at
        // most two projects.
        workspace.inventory { result ->
            if (closed || !result.isSuccess) return@inventory
            val installed = result.getOrThrow()
            if (installed.projects.isNotEmpty()) {
                inventory.visibility = View.VISIBLE
                inventory.addView(row().apply { addView(text("MEINE SCHALTUNGEN", 12, true, theme.muted), LinearLayout.LayoutParams(0, -2, 1f)); addView(button("Alle", false) { navigate("projects", "") }.apply { layoutParams = LinearLayout.LayoutParams(-2, -2) }) })
                installed.projects.take(2).forEach { project ->
                    inventory.addView(ProjectLibraryPage.projectRow(WorkshopUI(activity), project, { navigate("editor", project.id) }) { favoriteProject(project) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
                }
            }
            // Duplicate issue texts are shown once, and issues make the section visible even when
            // there are no projects.
            installed.issues.distinct().forEach { issue ->
                inventory.visibility = View.VISIBLE
                inventory.addView(text(issue, 13, tint = theme.muted))
            }
        }

        page.addView(row().apply { addView(text("BEISPIELE", 12, true, theme.muted), LinearLayout.LayoutParams(0, -2, 1f)); addView(button("Alle anzeigen", false) { navigate("library", "") }.apply { layoutParams = LinearLayout.LayoutParams(-2, -2) }) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
        val examples = row().apply {
            // Three fixed example templates. Each canvas joins previews so the worker can fill it.
            listOf("voltage-divider" to 0xf59e0b, "capacitor-charge" to 0x38bdf8, "two-way-switch" to 0x8b5cf6).forEachIndexed { i, (id, tint) ->
                val template = catalog.template(id)
                val entry = column().apply { background = Design.rounded(theme.surface, dp(18), theme.line); clipToOutline = true; addView(CircuitCanvas(activity, true).also { it.setRoundedEdges(1); it.setFlowTint(color(tint)); previews += id to it }, LinearLayout.LayoutParams(-1, dp(86))); addView(column(10).apply { addView(areaLabel(area(id).first, color(tint))); addView(text(template.title, 14, true).apply { minLines = 2; gravity = Gravity.TOP }) }); isClickable = true; isFocusable = true; contentDescription = "${template.title}. Schaltung öffnen"; setOnClickListener { navigate("circuit", id) } }
                addView(entry, LinearLayout.LayoutParams(dp(154), -1).apply { if (i > 0) leftMargin = dp(10) })
            }
        }
        // The examples row is wider than the screen and scrolls sideways without a scrollbar.
        page.addView(HorizontalScrollView(activity).apply { isHorizontalScrollBarEnabled = false; addView(examples) })
        return scroll(page)
    }

    /**
     * Flips the project's favourite flag. On success it opens the project list; on failure it
     * shows the error message in a dialog.
     */
    private fun favoriteProject(project: WorkshopProject) = workspace.edit(project.id, { document -> WorkshopProjects.favorite(document, !project.favorite) }) { result ->
        if (closed) return@edit
        if (result.isSuccess) navigate("projects", "")
        result.exceptionOrNull()?.let { error -> WorkshopUI(activity).dialog().setTitle("Favorit nicht geändert").setMessage(error.message).setPositiveButton("Verstanden", null).show() }
    }

    /**
     * Without an argument this stores an empty document; viewer passes a copy of a template
     * instead. The id returned on success opens the editor.
     */
    private fun newProject(source: WorkbenchDocument = WorkbenchDocument(title = "Neue Schaltung")) = workspace.create(source) { result ->
        if (closed) return@create
        if (result.isSuccess) navigate("editor", result.getOrThrow())
        result.exceptionOrNull()?.let { error -> WorkshopUI(activity).dialog().setTitle("Schaltung nicht gespeichert").setMessage(error.message).setPositiveButton("Verstanden", null).show() }
    }

    private fun areaLabel(area: String, tint: Int): LinearLayout = row().apply {
        addView(View(activity).apply { background = Design.rounded(tint, dp(3)); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }, LinearLayout.LayoutParams(dp(6), dp(6)).apply { rightMargin = dp(5) })
        addView(text(area, 11, true, theme.muted))
    }

    /**
     * One card is built per template, once. renderLibrary later moves these same cards in and out
     * of the grid. The area buttons and the search watcher both trigger a re-render.
     */
    private fun library(): View {
        val frame = FrameLayout(activity).apply { setBackgroundColor(theme.background); setPadding(0, dp(12), 0, 0) }
        // associate keeps only the last card if two templates share an id.
        val cards = catalog.templates.associate { template ->
            val (area, tint) = area(template.id)
            template.id to
            column().apply { tag = "library_card_${template.id}"; background = Design.rounded(theme.surface, dp(18), theme.line); clipToOutline = true; addView(CircuitCanvas(activity, true).also { it.setRoundedEdges(1); it.setFlowTint(color(tint)); previews += template.id to it }, LinearLayout.LayoutParams(-1, dp(88))); addView(column(10).apply { addView(areaLabel(area, color(tint))); addView(text(template.title, 14, true).apply { minLines = 2; gravity = Gravity.TOP }); addView(text(template.summary, 12, tint = theme.muted).apply { minLines = 2; maxLines = 3; ellipsize = TextUtils.TruncateAt.END }) }); isClickable = true; isFocusable = true; contentDescription = "$area. ${template.title}. ${template.summary}. Schaltung öffnen"; setOnClickListener { navigate("circuit", template.id) } }
        }
        val content = column(16).apply { tag = "library_grid" }
        val grid = EqualHeightGrid(activity, 2, dp(10), dp(10)).apply { tag = "library_cells" }
        val search = EditText(activity).apply {
            hint = "Schaltung suchen"; contentDescription = hint; setSingleLine(true); tag = "library_search"; background = null
            setTextColor(theme.ink); setHintTextColor(theme.muted); textSize = 16f
        }
        val emptyText = text("Keine passenden Schaltungen.", 15, tint = theme.muted)
        val areaRow = row()
        val render: () -> Unit = { renderLibrary(cards, emptyText, content, grid, search, areaRow) }
        // A click stores the chosen area before re-rendering, because renderLibrary reads
        // libraryArea.
        AREAS.forEach { area ->
            areaRow.addView(button(area, false) { libraryArea = area; render() }.apply { textSize = 13f; tag = "library_area_$area"; layoutParams = LinearLayout.LayoutParams(-2, dp(44)).apply { rightMargin = dp(6) } })
        }
        // The watcher receives this page and the same views that render uses.
        search.addTextChangedListener(LibrarySearchWatcher(cards, emptyText, content, grid, search, this, areaRow))
        val sheet = column().apply {
            tag = "library_sheet"
            // The eight values are the x and y radii of each corner, starting top-left and going
            // clockwise, so only the two top corners are rounded.
            background = GradientDrawable().apply { setColor(theme.surface); val r = dp(24).toFloat(); cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f) }
            addView(column().apply {
                setBackgroundColor(theme.surface)
                addView(row().apply {
                    setPadding(dp(20), dp(16), dp(12), dp(4))
                    addView(column().apply {
                        addView(text("Bibliothek", 28, true))
                        addView(text("${catalog.templates.size} Schaltungen", 17, tint = theme.muted))
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                    addView(closeButton("Bibliothek schließen", back).apply { tag = "library_close" })
                })
                addView(row().apply {
                    background = Design.rounded(theme.background, dp(16), theme.line)
                    setPadding(dp(12), 0, dp(10), 0)
                    addView(WorkshopGlyph(activity, "search", theme.muted), LinearLayout.LayoutParams(dp(30), dp(40)))
                    addView(search, LinearLayout.LayoutParams(0, dp(48), 1f))
                }, LinearLayout.LayoutParams(-1, -2).apply { leftMargin = dp(16); rightMargin = dp(16); topMargin = dp(6) })
                addView(android.widget.HorizontalScrollView(activity).apply {
                    isHorizontalScrollBarEnabled = false
                    setPadding(dp(16), dp(8), dp(16), dp(8))
                    clipToPadding = false
                    addView(areaRow)
                })
            })
            // Zero height with weight 1 lets the results list fill the space left under the
            // header.
            addView(scroll(content), LinearLayout.LayoutParams(-1, 0, 1f))
        }
        // The first render runs before the sheet is attached, so the grid is filled on first
        // display.
        render()
        frame.addView(sheet, FrameLayout.LayoutParams(-1, -1))
        return frame
    }

    /**
     * Shows the cards of the chosen area that hold every search term, or the empty text, and
     * marks the chosen area button.
     */
    internal fun renderLibrary(cards: Map<String, LinearLayout>, emptyText: TextView, content: LinearLayout, grid: EqualHeightGrid, search: EditText, areaRow: LinearLayout) {
        // A view can have only one parent, so the cards are detached first; adding them again
        // would otherwise throw.
        cards.values.forEach { (it.parent as? android.view.ViewGroup)?.removeView(it) }
        (emptyText.parent as? android.view.ViewGroup)?.removeView(emptyText)
        content.removeAllViews(); grid.removeAllViews()
        // The query is lowercased with the German locale and split on whitespace. Each term must
        // appear in the title or summary, so "kondensator lad" needs both words. An empty query
        // skips the text test.
        val query = search.text.toString().trim().lowercase(Locale.GERMAN)
        val terms = query.split(Regex("\\s+"))
        val visible = catalog.templates.filter { template ->
            val haystack = "${template.title} ${template.summary}".lowercase(Locale.GERMAN)
            (libraryArea == AREAS[0] || area(template.id).first == libraryArea) && (query.isEmpty() || terms.all(haystack::contains))
        }
        if (visible.isEmpty()) {
            emptyText.text = "Keine Ergebnisse für „${search.text.toString().trim()}“"
            content.addView(emptyText)
        } else {
            // Cards were built from the same template list, so getValue always finds a card.
            visible.forEach { template -> grid.addView(cards.getValue(template.id)) }
            content.addView(grid, LinearLayout.LayoutParams(-1, -2))
        }
        // Den gewählten Bereich hervorheben.
        for (i in 0 until areaRow.childCount) {
            // Every child of areaRow is a Button created in library, so the cast holds.
            val button = areaRow.getChildAt(i) as Button
            val selected = button.text == libraryArea
            button.isSelected = selected
            button.setTextColor(if (selected) theme.surface else theme.accent)
            button.background = Design.rounded(if (selected) theme.accent else theme.wash, dp(14))
        }
    }

    /**
     * The switch menu appears only for templates with switch parts, and the scope panel only for
     * templates with a scope. The edit button saves a copy of the template as a new project.
     */
    private fun viewer(template: WBTemplate): View = column().apply {
        addView(row().apply { setPadding(dp(8), dp(6), dp(12), dp(6)); setBackgroundColor(theme.surface)
            addView(closeButton("Schaltung schließen", back))
            addView(column(4).apply { addView(text(template.title, 18, true)); addView(text("Schaltung ansehen", 12, tint = theme.muted)) }, LinearLayout.LayoutParams(0, -2, 1f))
            // Die Schalterliste gibt es nur, wenn die Vorlage Schalter enthält.
            if (template.parts.any { WorkbenchModelRegistry.kind(it.model)?.isSwitch == true }) addView(roundButton("switchContact", "Schalter bedienen") { switchList() }.apply { tag = "switch_controls" })
        })
        addView(button("Als eigene Schaltung bearbeiten", false) { newProject(template.instantiate()) }.apply { tag = "template_edit" })
        addView(FrameLayout(activity).apply {
            // Tapping a switch on the canvas goes to the runtime, which then delivers a new
            // snapshot through show.
            circuit = CircuitCanvas(activity).apply { tag = "circuit_canvas"; setOnSwitch { runtime?.toggle(it) } }
            addView(circuit, FrameLayout.LayoutParams(-1, -1))
            addView(row().apply {
                tag = "simulation_capsule"
                setPadding(dp(12), 0, dp(2), 0)
                background = Design.rounded(theme.surface, dp(24), theme.line)
                runningDot = View(activity).apply { tag = "running_dot"; importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }
                addView(runningDot, LinearLayout.LayoutParams(dp(8), dp(8)).apply { rightMargin = dp(8) })
                time = text("0,00 s", 13, true).apply { tag = "simulation_time"; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); setPadding(0, 0, dp(8), 0); isSingleLine = true }
                addView(time)
                // Without a runtime, playing becomes false. Otherwise the current playing state is
                // inverted, passed to the runtime and reflected in the button.
                pauseButton = roundButton("pause", "Simulation anhalten", false) { val playing = !(runtime?.playing ?: true); runtime?.play(playing); playback(playing) }.also { addView(it) }
                addView(roundButton("restart", "Simulation neu starten", false) { runtime?.restart() }.apply { tag = "simulation_restart" })
            }, FrameLayout.LayoutParams(-2, dp(48), Gravity.TOP or Gravity.START).apply { leftMargin = dp(12); topMargin = dp(12) })
            // The controls start in the running state.
            playback(true)
            addView(roundButton("fit", "Einpassen") { circuit?.fit() }.apply { tag = "circuit_fit" }, FrameLayout.LayoutParams(dp(48), dp(48), Gravity.BOTTOM or Gravity.END).apply { rightMargin = dp(12); bottomMargin = dp(12) })
        }, LinearLayout.LayoutParams(-1, 0, 1f))
        status = text("", 13, false, theme.muted).apply { visibility = View.GONE }
        addView(status)
        if (template.parts.any { WorkbenchModelRegistry.kind(it.model) == WBKind.scope }) addView(column(12).apply {
            setBackgroundColor(theme.surface)
            // The chevron toggles the scope between visible and gone, then asks for a new layout.
            addView(row().apply { addView(icon("waveform", 22, theme.accent).apply { tag = "scope_waveform" }, LinearLayout.LayoutParams(dp(22), dp(22)).apply { rightMargin = dp(10) }); addView(text("Oszilloskop", 16, true), LinearLayout.LayoutParams(0, -2, 1f)); scopeValue = text("—", 12, true, theme.accent).apply { tag = "scope_value" }; addView(scopeValue); addView(button("⌄") { scope?.let { it.visibility = if (it.visibility == View.VISIBLE) View.GONE else View.VISIBLE; requestLayout() } }.apply { contentDescription = "Oszilloskop auf- oder zuklappen"; minWidth = 0; minimumWidth = 0 }, LinearLayout.LayoutParams(dp(48), dp(48))) })
            scope = ScopePlot(activity).apply { tag = "scope_plot" }; addView(scope, LinearLayout.LayoutParams(-1, dp(144)))
        })
    }.also {
        // The runtime opens a fresh session from the catalog, schedules work through the root
        // view's handler and sends each snapshot to show. On error it shows the message, marks the
        // scope invalid and switches the controls to paused.
        runtime = WorkshopRuntime({ catalog.open(template.id) }, { action -> it.handler.post(action) }, { snapshot -> show(snapshot) }) { error ->
            status?.text = error; status?.visibility = View.VISIBLE; scope?.valid = false; playback(false)
            // Letzten Zustand ohne Messwerte und Stromfluss anzeigen.
            current?.let { circuit?.show(it.copy(frame = it.frame.copy(readings = emptyMap(), flow = WBFlowField(null), lamps = emptyMap()))) }
        }
    }

    /**
     * Stores the snapshot for switchList and the error handler, and hides any earlier error. The
     * canvas is animated only while the simulation is playing.
     */
    private fun show(snapshot: WorkshopSnapshot) {
        current = snapshot
        status?.visibility = View.GONE
        circuit?.let { canvas ->
            canvas.setReducedMotion(!ValueAnimator.areAnimatorsEnabled())
            canvas.show(snapshot)
            if (runtime?.playing == true) canvas.animate(0.034)
        }
        scope?.valid = true; scope?.snapshot = snapshot
        // Texte nur bei Änderung setzen, um unnötige Layoutdurchläufe zu vermeiden.
        val reading = snapshot.document.parts.filter { it.kind == WBKind.scope }
            .joinToString { "${it.label} ${snapshot.meter(it)}" }
        if (scopeValue?.text?.toString() != reading) scopeValue?.text = reading
        // Times between 0 and 1 s go through WBNumberFormat; other times use two decimals with a
        // comma, so 2.5 becomes "2,50 s".
        val clock = if (snapshot.frame.time > 0.0 && snapshot.frame.time < 1.0) WBNumberFormat.value(snapshot.frame.time, "s")
        else String.format(Locale.GERMANY, "%.2f s", snapshot.frame.time)
        if (time?.text?.toString() != clock) time?.text = clock
    }

    private fun switchList() {
        // Without a snapshot yet, the dialog is not shown.
        val snapshot = current ?: return
        val switches = snapshot.document.parts.filter { it.kind?.isSwitch == true }
        // The item index selects the switch from the same filtered list, so the order must stay
        // the same.
        WorkshopUI(activity).dialog().setTitle("Schalter und Taster")
            .setItems(switches.map { "${it.label} · ${CircuitCanvas.parameter(it)}" }.toTypedArray()) { _, which ->
                runtime?.toggle(switches[which].id)
            }.setNegativeButton("Schließen", null).show()
    }

    private fun playback(running: Boolean) {
        // Green dot while running, muted colour while paused.
        runningDot?.background = Design.rounded(if (running) color(0x22c55e) else theme.muted, dp(4))
        pauseButton?.contentDescription = if (running) "Simulation anhalten" else "Simulation fortsetzen"
        // Finds the icon by the tag that roundButton sets; getValue throws if the symbol name is
        // missing.
        pauseButton?.findViewWithTag<ImageView>("button_icon")?.setImageResource(Design.symbols.getValue(if (running) "pause" else "play"))
    }

    /**
     * Builds a fixed state synchronously, without the worker or the tick.
     */
    fun fixture(seconds: Double = 0.0, actions: List<String> = emptyList()) {
        if (kind == "circuit") {
            val session = catalog.open(templateID)
            // Each label must name a part, otherwise first throws. Every toggle advances the
            // session by 0.02 s, so two actions end at 0.04 s.
            actions.forEach { label -> val part = session.snapshot().document.parts.first { it.label == label }; session.toggle(part.id); session.advanceTo(session.time + 0.02) }
            // maxOf keeps the final advance from going behind the time already reached.
            show(session.advanceTo(maxOf(seconds, session.time))); circuit?.animate(0.016)
        } else {
            // Unlike loadPreviews, only capacitor-charge starts at 0.15 s here; every other
            // template starts at 0 s.
            previews.forEach { (identifier, canvas) -> canvas.show(catalog.open(identifier).advanceTo(if (identifier == "capacitor-charge") 0.15 else 0.0)) }
            val snapshot = demoSession().snapshot()
            hero?.show(snapshot)
            hero?.animate(0.016)
            val ammeter = snapshot.document.parts.first { it.kind == WBKind.ammeter }
            // Shows "—" when the ammeter has no reading.
            heroReading?.let { label -> label.text = snapshot.frame.readings[ammeter.id]?.value?.let { String.format(Locale.GERMANY, "%.2f A", it) } ?: "—" }
        }
    }

    /**
     * The result is truncated toward zero: 20 dp at density 2.75 gives 55 px.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()
    /**
     * Width defaults to match parent and height to wrap content, so callers may add the column
     * without layout params.
     */
    private fun column(padding: Int = 0) = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(padding), dp(padding), dp(padding), dp(padding)); layoutParams = ViewGroup.LayoutParams(-1, -2) }
    private fun row() = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    private fun scroll(view: View) = ScrollView(activity).apply { isFillViewport = true; addView(view) }
    private fun text(value: String, size: Int, bold: Boolean = false, tint: Int = theme.ink) = TextView(activity).apply {
        text = value; textSize = size.toFloat(); setTextColor(tint); setLineSpacing(dp(2).toFloat(), 1.05f); setPadding(0, dp(5), 0, dp(5)); if (bold) setTypeface(typeface, Typeface.BOLD)
    }
    /**
     * lime selects the filled highlight style; otherwise the button is transparent with
     * accent-coloured text.
     */
    private fun button(value: String, lime: Boolean = false, action: () -> Unit) = Button(activity).apply {
        text = value; isAllCaps = false; textSize = 16f; setTypeface(typeface, Typeface.BOLD); minimumHeight = dp(48); minHeight = dp(48); setTextColor(if (lime) Design.limeInk else theme.accent); setPadding(dp(12), dp(10), dp(12), dp(10))
        background = Design.rounded(if (lime) Design.lime else android.graphics.Color.TRANSPARENT, dp(12)); layoutParams = LinearLayout.LayoutParams(-1, -2); setOnClickListener { action() }
    }

    /**
     * route is the page name passed to navigate, and id is its second argument.
     */
    private data class Tile(val title: String, val subtitle: String, val count: String, val tint: Int, val symbol: String, val route: String, val id: String = "")

    private fun icon(name: String, size: Int, tint: Int) = ImageView(activity).apply {
        setImageResource(Design.symbols.getValue(name)); imageTintList = ColorStateList.valueOf(tint); layoutParams = LinearLayout.LayoutParams(dp(size), dp(size)); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * The icon carries the tag "button_icon" so that playback can swap its image later.
     */
    private fun roundButton(symbol: String, description: String, filled: Boolean = true, action: () -> Unit) = FrameLayout(activity).apply {
        layoutParams = LinearLayout.LayoutParams(dp(48), dp(48)); isClickable = true; isFocusable = true; contentDescription = description
        addView(icon(symbol, 38, theme.ink).apply { tag = "button_icon"; setPadding(dp(10), dp(10), dp(10), dp(10)); if (filled) background = Design.rounded(theme.surface, dp(19), theme.line) }, FrameLayout.LayoutParams(dp(38), dp(38), Gravity.CENTER)); setOnClickListener { action() }
    }

    private fun closeButton(description: String, action: () -> Unit) = FrameLayout(activity).apply {
        layoutParams = LinearLayout.LayoutParams(dp(48), dp(48)); isClickable = true; isFocusable = true; contentDescription = description
        addView(icon("close", 38, theme.ink).apply { setPadding(dp(10), dp(10), dp(10), dp(10)); background = Design.rounded(theme.wash, dp(19)) }, FrameLayout.LayoutParams(dp(38), dp(38), Gravity.CENTER)); setOnClickListener { action() }
    }

    companion object {
        /**
         * The first entry is treated as "no area filter" by renderLibrary. The others must equal
         * the names returned by area.
         */
        val AREAS = listOf("Alle Bereiche", "Grundlagen", "Schalten", "Zeitverlauf", "Halbleiter")

        /**
         * Maps a template id to its area name and colour; unknown ids fall back to Grundlagen.
         */
        fun area(id: String): Pair<String, Int> = when (id) {
            "resistor-series", "resistor-parallel", "voltage-divider", "lamp-mixed" -> "Grundlagen" to 0xf59e0b
            "single-switch", "two-way-switch", "relay-self-hold" -> "Schalten" to 0x8b5cf6
            "capacitor-charge" -> "Zeitverlauf" to 0x38bdf8
            "rectifier-bridge", "led-resistor" -> "Halbleiter" to 0x10b981
            else -> "Grundlagen" to 0xf59e0b
        }

        /**
         * A closed loop: battery, switch, lamp, ammeter and back to the battery. Each call builds
         * a new document, so the on and off sessions are independent.
         */
        fun demoSession() = WorkshopSession(WorkbenchDocument(title = "Werkbank").apply {
            val battery = part(WBKind.voltage, "V1", 0, 60).apply { parameters = parameters + ("voltage" to 12.0) }
            // The switch starts closed, so toggling it gives the open state.
            val switch = part(WBKind.switchDevice, "S1", 150, 0, 3).apply { parameters = parameters + ("closed" to true) }
            val lamp = part(WBKind.lamp, "L1", 330, 60).apply { parameters = parameters + mapOf("ratedVoltage" to 12.0, "ratedPower" to 6.0) }
            val meter = part(WBKind.ammeter, "AM1", 150, 120, 1)
            wire(battery.endpoint(0), switch.endpoint(0), WBPoint(0, 0))
            wire(switch.endpoint(1), lamp.endpoint(0), WBPoint(330, 0))
            wire(lamp.endpoint(1), meter.endpoint(0), WBPoint(330, 120))
            wire(meter.endpoint(1), battery.endpoint(1), WBPoint(0, 120))
        })

        /**
         * Creates the part, sets its rotation in quarter turns and adds it to this document's
         * parts.
         */
        private fun WorkbenchDocument.part(kind: WBKind, label: String, x: Int, y: Int, turns: Int = 0): WBPart = WorkbenchModelRegistry.make(kind, label, WBPoint(x, y)).also { it.quarterTurns = turns; parts.add(it) }

        /**
         * A given middle point fixes the bend; without one, WorkbenchGeometry.orthogonal chooses
         * the route. The points are compacted before the wire is stored.
         */
        private fun WorkbenchDocument.wire(from: WBEndpoint, to: WBEndpoint, middle: WBPoint? = null) {
            val start = point(from); val end = point(to)
            val route = middle?.let { listOf(start, it, end) } ?: WorkbenchGeometry.orthogonal(start, end)
            wires.add(WBWire(a = from, b = to, points = WorkbenchGeometry.compact(route)))
        }
    }
}
