/*
 * Builds the learning-content search screen and the two reading pages its hits lead to, all as
 * MainActivity extensions that add views to root and a list. The search buttons push a "search"
 * route, and search() then builds a field, a filter row and a ListView whose adapter renders a
 * list of row factories. Typing is debounced on the main looper, LearningSearchState runs the
 * query, and show() rebuilds the rows from the hits. The query text lives in
 * LearningSearchState.query, and the kind filter plus the saved scroll position live on the route
 * object. Tapping a hit goes through openEntry to searchTerm, nachlese or a topic, and nachlese
 * keeps a header counter in step with the list's scroll position.
 */
package at.melratec.pro

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView

import at.melratec.pro.MainActivity.Route
import at.melratec.pro.lernbilder.LessonIllustrationClock
import at.melratec.pro.lernbilder.lessonIllustration

import java.util.Locale

import kotlin.math.max

// Beispielbegriffe, die bei leerer Suche angeboten werden.
private val examples = listOf("Spannung", "Widerstand", "Kondensator")

/**
 * A 48dp square touch target around a 40dp icon; the 11dp padding on each side leaves 18dp for the
 * glyph inside the rounded wash background. Pressing it pushes the search route.
 */
fun MainActivity.searchButton(): View {
    val button = FrameLayout(this)
    button.layoutParams = LinearLayout.LayoutParams(dp(48), dp(48))
    val icon = iconRes(R.drawable.symbol_search, 40, theme.ink).apply {
        setPadding(dp(11), dp(11), dp(11), dp(11))
        background = Design.rounded(theme.wash, dp(20))
    }
    button.addView(
        icon,
        FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER),
    )
    button.tag = "learning_search_open"
    button.pressable("Lerninhalte durchsuchen") { openSearch() }
    return button
}

/**
 * A variant for coloured headers: a white icon on white at 18% alpha inside a 44dp target, with
 * the same action as searchButton.
 */
fun MainActivity.glassSearchButton(): View = FrameLayout(this).apply {
    background = Design.rounded(LearnPalette.alpha(color(0xFFFFFF), 0.18f), dp(22))
    addView(
        iconRes(R.drawable.symbol_search, 20, color(0xFFFFFF)),
        FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER),
    )
    layoutParams = LinearLayout.LayoutParams(dp(44), dp(44))
    tag = "chapter_search"
    pressable("Lerninhalte durchsuchen") { openSearch() }
}

/**
 * Each call pushes a fresh Route; search() later keeps its filter in that route's selected field
 * and reads its position and offset to restore the scroll.
 */
fun MainActivity.openSearch() = navigate(Route("search"))

/**
 * Maps each search kind to its result icon. The when is an exhaustive expression over the enum, so
 * adding a Kind fails to compile until a branch is added here.
 */
private fun kindIcon(kind: LearningSearchIndex.Kind) = when (kind) {
    LearningSearchIndex.Kind.TOPIC -> R.drawable.symbol_search_topic
    LearningSearchIndex.Kind.SECTION -> R.drawable.symbol_search_section
    LearningSearchIndex.Kind.TERM -> R.drawable.symbol_search_term
    LearningSearchIndex.Kind.FORMULA -> R.drawable.symbol_search_formula
}

/**
 * The filter is stored as a kind label in selected. An empty or unknown string matches no entry,
 * so null stands for "all kinds"; for example, selected "" gives null.
 */
private fun Route.kindOrNull(): LearningSearchIndex.Kind? =
    LearningSearchIndex.Kind.entries.firstOrNull { it.label == selected }

/**
 * Hides the soft keyboard for the field's window and drops focus. If the manager is null, only the
 * focus is cleared.
 */
private fun dismissKeyboard(
    manager: InputMethodManager?,
    field: EditText,
) {
    manager?.hideSoftInputFromWindow(field.windowToken, 0)
    field.clearFocus()
}

/**
 * Builds the search page. The local vars below are shared by the nested show and refresh functions
 * and by the listeners, and they live as long as this page's views.
 */
fun MainActivity.search() {
    val current = route
    // The safe cast yields null instead of throwing; every use goes through ?. for that reason.
    val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    // Posts to the main looper so the debounced refresh runs on the UI thread, where it may touch
    // views.
    val handler = Handler(Looper.getMainLooper())
    // Non-null when LearningSearchState already holds prepared data for this profile. Null means
    // the index must still be loaded, and until then only the preparing row is shown.
    var data: LearningSearchState.Data? = LearningSearchState.ready(state.profile)
    var hits: List<LearningSearchIndex.Entry> = emptyList()
    // Set once the saved list position has been applied, so the restore never runs a second time.
    var restored = false
    // Holds row factories, not views. getView calls the factory on every request and ignores
    // convertView, so a row view is built anew each time the list asks for it.
    val rows = mutableListOf<() -> View>()

    root.apply {
        addView(row().apply {
            setPadding(dp(20), dp(8), dp(12), 0)
            addView(text("Nachschlagen", 22f, theme.ink, true), LinearLayout.LayoutParams(0, -2, 1f))
            addView(
                roundIconButton("close", "Suche schließen") { back() }
                    .apply { tag = "search_close" },
            )
        })
    }
    // The field restores the last query, places the cursor at the end and caps input at 200
    // characters.
    val field = EditText(this).apply {
        tag = "learning_search_field"
        hint = "Thema, Begriff oder Formel"
        textSize = 17f
        setTextColor(theme.ink)
        setHintTextColor(theme.muted)
        background = null
        setPadding(dp(8), dp(8), dp(4), dp(8))
        isSingleLine = true
        inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_FILTER or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        imeOptions = EditorInfo.IME_ACTION_SEARCH or
            EditorInfo.IME_FLAG_NO_EXTRACT_UI
        filters = arrayOf(InputFilter.LengthFilter(200))
        setText(LearningSearchState.query)
        setSelection(text.length)
        // Searching already happens while typing, so the search action only hides the keyboard and
        // returns true to consume the event.
        setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                dismissKeyboard(manager, this)
                true
            } else {
                false
            }
        }
    }
    // Clearing the text fires the TextWatcher below, which hides this button again and schedules a
    // new search.
    val clear = FrameLayout(this).apply {
        addView(
            iconRes(R.drawable.symbol_search_clear, 22, theme.muted),
            FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER),
        )
        tag = "search_clear"
        pressable("Suchtext löschen") { field.setText("") }
        // The initial visibility follows the restored text, because the watcher is attached only
        // later and would not fire for it.
        visibility = if (field.text.isEmpty()) View.GONE else View.VISIBLE
    }
    root.addView(row().apply {
        minimumHeight = dp(52)
        setPadding(dp(16), 0, dp(4), 0)
        background = Design.rounded(theme.surface, dp(12), lineStrong())
        addView(iconRes(R.drawable.symbol_search, 20, theme.accent))
        addView(field, LinearLayout.LayoutParams(0, -2, 1f))
        addView(clear, LinearLayout.LayoutParams(dp(44), dp(44)))
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(20), dp(12), dp(20), dp(12)) }
    })
    val count = text("", 15f, theme.muted).apply { tag = "search_count" }
    val filterLabel = text(current.kindOrNull()?.label ?: "Alle", 15f, theme.accent, true).apply {
        setPadding(dp(6), 0, 0, 0)
    }
    val filter = row().apply {
        minimumHeight = dp(44)
        setPadding(dp(8), 0, 0, 0)
        addView(iconRes(R.drawable.symbol_search_filter, 18, theme.accent))
        addView(filterLabel)
        tag = "search_filter"
    }
    root.addView(row().apply {
        setPadding(dp(20), 0, dp(20), 0)
        addView(count, LinearLayout.LayoutParams(0, -2, 1f))
        addView(filter)
    })
    // Every row is disabled so the ListView draws no selection and handles no item clicks; each
    // row handles its own presses through pressable.
    val adapter = object : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(position: Int) = position
        override fun getItemId(position: Int) = position.toLong()
        override fun areAllItemsEnabled() = false
        override fun isEnabled(position: Int) = false
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            rows[position]()
    }
    val listView = ListView(this).apply {
        id = R.id.content_list
        divider = null
        isVerticalScrollBarEnabled = false
        cacheColorHint = 0
        this.adapter = adapter
        clipToPadding = false
        setPadding(0, dp(4), 0, dp(32))
        setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                // Only a finger drag hides the keyboard. Flings and programmatic scrolls leave it
                // open.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    dismissKeyboard(manager, field)
                }
            }

            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int,
            ) = Unit
        })
        // On API 30 and later, the bottom padding grows by the part of the keyboard inset that
        // exceeds the system-bar inset, so the last rows can scroll above the keyboard. For
        // example, an IME inset of 900px with bars of 120px adds 780px, and a hidden keyboard adds
        // max(0, 0 - 120) = 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setOnApplyWindowInsetsListener { view, windowInsets ->
                val keyboard = windowInsets.getInsets(WindowInsets.Type.ime()).bottom
                val systemBars =
                    windowInsets.getInsets(WindowInsets.Type.systemBars()).bottom
                view.setPadding(0, dp(4), 0, dp(32) + max(0, keyboard - systemBars))
                windowInsets
            }
        }
    }
    // Publishes the list to the activity. nachlese reads the same property later to attach its
    // scroll listener.
    list = listView
    root.addView(listView, LinearLayout.LayoutParams(-1, 0, 1f))

    // Rebuilds the rows from data, the field text and hits. The cases are checked in order: not
    // loaded, then a blank query showing the intro and example rows, then no hits, then one padded
    // entry per hit.
    fun show() {
        val query = field.text.toString()
        rows.clear()
        when {
            data == null -> rows += { preparing() }
            query.trim().isEmpty() -> {
                rows += { intro() }
                for (example in examples) {
                    rows += { exampleRow(example, field, manager) }
                }
            }
            hits.isEmpty() -> rows += { noHits() }
            else -> for (hit in hits) rows += { padded(entryRow(hit, manager, field)) }
        }
        // A count of exactly 40 is shown with a plus, so 40 hits give "40+ Treffer" and 39 give
        // "39 Treffer". A blank query shows the generic label whatever hits holds.
        count.text = if (query.trim().isEmpty()) {
            "In allen Lerninhalten"
        } else {
            "${hits.size}${if (hits.size == 40) "+" else ""} Treffer"
        }
        adapter.notifyDataSetChanged()
        // The restore waits for data to be non-null, because before that the list holds only the
        // preparing row and the saved position could not be reached.
        val saved = data
        if (!restored && saved != null) {
            restored = true
            // Die gespeicherte Listenposition wird nur einmal wiederhergestellt.
            // Ein Wechsel des Suchbegriffs oder eine spätere Aktualisierung darf nicht
            // springen.
            listView.setSelectionFromTop(current.position, current.offset)
        }
    }

    // Without data there is nothing to search, so it only redraws. Otherwise it captures the query
    // and kind before the asynchronous search so the callback can compare them.
    fun refresh() {
        val snapshot = data
        if (snapshot == null) {
            show()
            return
        }
        val query = field.text.toString()
        val kind = current.kindOrNull()
        // The result is accepted only if the page is still the same route object and neither the
        // text nor the filter has changed since the request. For example, typing "wid" and then
        // "wide" drops the "wid" results if they arrive late.
        LearningSearchState.search(snapshot, query, kind) { found ->
            // Veraltete Treffer dürfen eine schnell veränderte Abfrage nicht
            // überschreiben.
            if (
                route === current &&
                field.text.toString() == query &&
                current.kindOrNull() == kind
            ) {
                hits = found
                show()
            }
        }
    }
    // A single shared Runnable lets removeCallbacks cancel the previous scheduled refresh before a
    // new one is posted.
    val pending = Runnable { refresh() }
    field.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(value: Editable?) {
            // Die Suche startet erst nach einer kurzen Tipppause.
            LearningSearchState.query = value.toString()
            // Runs before the search so the clear button reacts immediately on every edit.
            clear.visibility = if (value.isNullOrEmpty()) View.GONE else View.VISIBLE
            handler.removeCallbacks(pending)
            // Each edit pushes the refresh 100 ms further out. Typing "abc" quickly therefore
            // triggers one search, 100 ms after the last key.
            handler.postDelayed(pending, 100)
        }
    })
    // The ContextThemeWrapper gives the popup a dark or light Material theme that matches the app
    // theme.
    filter.setOnClickListener { anchor ->
        val themed = ContextThemeWrapper(
            this,
            if (theme.dark) android.R.style.Theme_Material_NoActionBar
            else android.R.style.Theme_Material_Light_NoActionBar,
        )
        val menu = PopupMenu(themed, anchor)
        // "Alle Treffer" has id -1 and order 0. Each kind uses its enum index as the id and index
        // + 1 as the order, so "Alle" comes first and the id maps straight back to entries.
        menu.menu.add(0, -1, 0, "Alle Treffer")
        LearningSearchIndex.Kind.entries.forEachIndexed { index, kind ->
            menu.menu.add(0, index, index + 1, kind.label)
        }
        menu.setOnMenuItemClickListener { item ->
            current.selected = if (item.itemId < 0) "" else LearningSearchIndex.Kind.entries[item.itemId].label
            filterLabel.text = current.kindOrNull()?.label ?: "Alle"
            filter.contentDescription = "Filter: ${current.kindOrNull()?.label ?: "Alle Treffer"}"
            // This calls refresh rather than show, because the hits depend on the kind and must be
            // searched again.
            refresh()
            true
        }
        menu.show()
    }
    filter.isClickable = true
    filter.isFocusable = true
    filter.contentDescription = "Filter: ${current.kindOrNull()?.label ?: "Alle Treffer"}"

    // When the data is already prepared, the hits are computed synchronously here, so the first
    // show lists them and the scroll restore can apply at once.
    data?.let { hits = it.index.search(field.text.toString(), current.kindOrNull()) }
    show()
    if (data == null) {
        // After an asynchronous load the result is dropped if the user has left this route.
        // Otherwise the search runs directly on the loaded index and show also performs the
        // one-time restore.
        LearningSearchState.load(this, catalog, state.profile) { loaded ->
            if (route !== current) return@load
            data = loaded
            hits = loaded.index.search(field.text.toString(), current.kindOrNull())
            show()
        }
    }
    // showSoftInput is posted so it runs after the field has been laid out and attached, and it is
    // skipped if the route changed in the meantime.
    if (!field.isInEditMode) {
        field.requestFocus()
        field.post {
            if (route === current) manager?.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
        }
    }
}

/**
 * Wraps every search row in 20dp side and 6dp vertical padding; show applies this to all row
 * kinds.
 */
private fun MainActivity.padded(view: View) = FrameLayout(this).apply {
    setPadding(dp(20), dp(6), dp(20), dp(6))
    addView(view, FrameLayout.LayoutParams(-1, -2))
}

// Text, den Bildschirmleser überspringen; die Zeile trägt ihre eigene Beschreibung.
private fun MainActivity.plain(
    value: String,
    size: Float,
    color: Int,
    bold: Boolean = false,
) = TextView(this).apply {
    text = value
    textSize = size
    setTextColor(color)
    if (bold) setTypeface(typeface, Typeface.BOLD)
    setPadding(0, dp(2), 0, dp(2))
    // The row's own pressable description reads the combined text, so each part would otherwise be
    // read twice.
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
}

/**
 * A centred card with a book icon, a title and a body, used for the intro and no-hit states.
 */
private fun MainActivity.emptyCard(
    title: String,
    body: String,
) = column(20).apply {
    gravity = Gravity.CENTER_HORIZONTAL
    background = Design.rounded(theme.surface, dp(18), theme.line)
    addView(iconRes(R.drawable.symbol_book, 40, theme.accent).apply {
        setPadding(dp(9), dp(9), dp(9), dp(9))
        background = Design.rounded(theme.wash, dp(10))
    })
    addView(text(title, 17f, theme.ink, true).apply { gravity = Gravity.CENTER })
    addView(text(body, 15f, theme.muted).apply { gravity = Gravity.CENTER })
}

private fun MainActivity.preparing() = padded(row().apply {
    gravity = Gravity.CENTER
    setPadding(0, dp(24), 0, dp(24))
    addView(ProgressBar(context).apply { isIndeterminate = true }, LinearLayout.LayoutParams(dp(24), dp(24)))
    addView(text("Suche wird vorbereitet …", 15f, theme.muted).apply { setPadding(dp(12), 0, 0, 0) })
})

private fun MainActivity.intro() = padded(
    emptyCard(
        "Wissen wiederfinden",
        "Suche nach einem Thema, einem Fachwort oder einer Formel. Zum Beispiel: Widerstand, Spannung oder tau.",
    ),
)

/**
 * Setting the text fires the TextWatcher, so tapping an example runs the normal debounced search;
 * the keyboard is hidden because the query is already complete.
 */
private fun MainActivity.exampleRow(
    example: String,
    field: EditText,
    manager: InputMethodManager?,
) = padded(row().apply {
    minimumHeight = dp(44)
    addView(iconRes(R.drawable.symbol_search, 18, theme.accent))
    addView(
        text(example, 17f, theme.accent).apply { setPadding(dp(10), 0, 0, 0) },
        LinearLayout.LayoutParams(0, -2, 1f),
    )
    pressable(example) {
        field.setText(example)
        field.setSelection(example.length)
        dismissKeyboard(manager, field)
    }
})

private fun MainActivity.noHits() = padded(
    emptyCard(
        "Keine Treffer",
        "Versuche einen kürzeren Begriff oder einen anderen Filter. Umlaute kannst du auch als ae, oe oder ue schreiben.",
    ).apply { tag = "search_empty" },
)

/**
 * Routes a hit by kind, hiding the keyboard first. A TOPIC whose id is missing from the catalog
 * does nothing. A TERM opens the searchterm route with the term id in selected.
 */
private fun MainActivity.openEntry(
    manager: InputMethodManager?,
    field: EditText,
    hit: LearningSearchIndex.Entry,
) {
    dismissKeyboard(manager, field)
    when (hit.kind) {
        LearningSearchIndex.Kind.TOPIC -> catalog.byID[hit.topicID]?.let { openTopic(it) }
        LearningSearchIndex.Kind.TERM -> navigate(Route("searchterm", hit.topicID, selected = hit.termID.orEmpty()))
        else -> navigate(
            Route(
                "nachlese",
                hit.topicID,
                1 + (hit.sectionIndex ?: 0),
                selected = hit.unitID.orEmpty(),
            ),
        )
    }
}

/**
 * A result card with the kind icon, a column for kind and topic, the title and an excerpt cut to
 * two lines, and a chevron. The tag embeds the hit id so each card can be found individually.
 */
private fun MainActivity.entryRow(
    hit: LearningSearchIndex.Entry,
    manager: InputMethodManager?,
    field: EditText,
) = row().apply {
    gravity = Gravity.TOP
    setPadding(dp(16), dp(16), dp(12), dp(16))
    background = Design.rounded(theme.surface, dp(18), lineStrong())
    addView(iconRes(kindIcon(hit.kind), 38, theme.accent).apply {
        setPadding(dp(9), dp(9), dp(9), dp(9))
        background = Design.rounded(theme.wash, dp(8))
    })
    addView(column().apply {
        setPadding(dp(12), 0, dp(8), 0)
        addView(plain("${hit.kind.label} · ${hit.topicTitle}", 12f, theme.muted))
        addView(plain(hit.title, 17f, theme.ink, true))
        addView(plain(hit.excerpt, 15f, theme.muted).apply {
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        })
    }, LinearLayout.LayoutParams(0, -2, 1f))
    addView(plain("›", 20f, theme.muted))
    tag = "search_result_${hit.id}"
    // One accessibility description carries the whole card, which is why its TextViews come from
    // plain().
    pressable(
        "${hit.kind.label}, ${hit.topicTitle}: ${hit.title}. ${hit.excerpt}",
    ) { openEntry(manager, field, hit) }
}

/**
 * Recursively makes every TextView in the tree selectable. A TextView ends the walk for its
 * branch, and views of any other type are left unchanged.
 */
private fun View.selectable() {
    if (this is TextView) {
        setTextIsSelectable(true)
        return
    }
    if (this is ViewGroup) for (index in 0 until childCount) getChildAt(index).selectable()
}

// Begriffsseite, die aus einem Suchtreffer geöffnet wird.
fun MainActivity.searchTerm(topicID: String, termID: String) {
    // Looks up the topic and term by id in the search data. If either is absent, a single message
    // row replaces the content.
    val data = LearningSearchState.require(this, catalog, state.profile)
    val topic = data.topics.firstOrNull { it.id == topicID }
    val term = topic?.terms?.firstOrNull { it.id == termID }
    root.addView(row().apply {
        setPadding(dp(16), dp(4), dp(16), 0)
        addView(row().apply {
            minimumHeight = dp(44)
            addView(icon("back", 20, theme.accent))
            addView(text("Suche", 17f, theme.accent).apply { setPadding(dp(4), 0, 0, 0) })
            tag = "search_back"
            pressable("Suche") { back() }
        })
    })
    pageList(
        listOf(
            if (topic != null && term != null) {
                {
                    column(20).apply {
                        addView(text(topic.title, 15f, theme.accent))
                        addView(proseText(term.title, 34f, theme.ink, true).apply { tag = "search_term_title" })
                        addView(formulaText(term.body, 17f, theme.ink).apply { selectable() })
                        addView(button("Erklärung öffnen") {
                            // Opens the topic's introduction unit at part 1. If the topic has no
                            // introduction unit, the button does nothing.
                            val unit = topic.units.firstOrNull { it.kind == "introduction" } ?: return@button
                            navigate(Route("nachlese", topic.id, 1, selected = unit.id), true)
                        }.apply { tag = "search_term_reading" })
                    }
                }
            } else {
                {
                    column(20).apply {
                        addView(text("Dieser Begriff ist nicht mehr verfügbar.", 17f, theme.muted))
                    }
                }
            },
        ),
    )
}

// Nachleseseite für einen Abschnitt eines Themas; die Kopfzeile zeigt den
// gerade sichtbaren Teil an.
fun MainActivity.nachlese(topicID: String, unitID: String) {
    // Builds the reading page for one unit. The header has back, the topic title and the part
    // counter, plus a glossary button when the topic exists.
    val data = LearningSearchState.require(this, catalog, state.profile)
    val topic = data.topics.firstOrNull { it.id == topicID }
    val unit = topic?.units?.firstOrNull { it.id == unitID }
    val counter = text("", 12f, theme.muted).apply { tag = "reading_part" }
    root.addView(row().apply {
        setPadding(dp(12), dp(4), dp(8), dp(4))
        addView(roundIconButton("back", "Zurück") { back() }.apply { tag = "learning_back" })
        addView(column().apply {
            setPadding(dp(8), 0, dp(8), 0)
            addView(
                text(topic?.title.orEmpty(), 15f, theme.ink, true).apply {
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding(0, 0, 0, 0)
                },
            )
            addView(counter.apply { setPadding(0, 0, 0, 0) })
        }, LinearLayout.LayoutParams(0, -2, 1f))
        if (topic != null) {
            addView(
                roundIconButton("book", "Begriffe nachschlagen") { navigate(Route("terms", topic.id)) }
                    .apply { tag = "reading_glossary" }
                    .also { container ->
                        (container.getChildAt(0) as? ImageView)?.imageTintList =
                            ColorStateList.valueOf(theme.accent)
                    },
            )
        }
    })
    if (topic == null || unit == null) {
        pageList(
            listOf {
                column(20).apply {
                    addView(text("Dieser Abschnitt ist nicht mehr verfügbar.", 17f, theme.muted))
                }
            },
        )
        return
    }
    // Introduction units are shown as plain stacked blocks, and all other units get a ThoughtRail
    // column beside each block.
    val intro = unit.kind == "introduction"
    // Catalog blocks for this unit are matched to unit.blocks by position. A unit with fewer
    // illustrations than blocks leaves the later blocks without one through getOrNull.
    val lessonIllustrations = catalog.byID[topic.id]?.blocks
        ?.filter { it.unitID == unit.id }
        .orEmpty()
    // A single clock is shared by every illustration on this page.
    val lessonClock = LessonIllustrationClock()
    val partCount = unit.blocks.size
    val lastPart = unit.blocks.lastIndex
    pageList(
        ArrayList<() -> View>().apply {
            add {
                column(20).apply {
                    setPadding(dp(20), dp(16), dp(20), dp(4))
                    addView(text("Zum Nachlesen", 15f, theme.accent, true))
                    addView(proseText(unit.title, 22f, theme.ink, true).apply { tag = "intro_title" })
                }
            }
            // The list holds the title at item 0, block i at item i + 1 and the done button last.
            // That offset is why part() subtracts 1 from firstVisibleItem.
            unit.blocks.forEachIndexed { index, block ->
                add {
                    column(20).apply {
                        setPadding(dp(20), dp(12), dp(20), 0)
                        tag = "reading_block_$index"
                        lessonIllustrations.getOrNull(index)?.let { item ->
                            lessonIllustration(context, item, index, lessonClock)?.let { illustration ->
                                addView(
                                    FrameLayout(context).apply {
                                        background = Design.rounded(Design.night, dp(18))
                                        addView(
                                            illustration,
                                            FrameLayout.LayoutParams(-2, -2, Gravity.CENTER),
                                        )
                                    },
                                    LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) },
                                )
                            }
                        }
                        if (intro) {
                            addView(proseText(block.title, 17f, theme.ink, true))
                            addView(formulaText(block.body, 17f, theme.ink).apply { selectable() })
                            if (block.fact.isNotBlank()) addView(factRow(block.fact))
                        } else {
                            addView(row().apply {
                                gravity = Gravity.TOP
                                addView(
                                    ThoughtRail(
                                        context,
                                        theme.accent,
                                        theme.background,
                                        index == lastPart,
                                    ),
                                    LinearLayout.LayoutParams(dp(12), -1),
                                )
                                addView(column().apply {
                                    // Every block except the last gets 24dp of bottom space below
                                    // its rail column.
                                    setPadding(dp(16), 0, 0, if (index == lastPart) 0 else dp(24))
                                    addView(
                                        text(block.title.uppercase(Locale.ROOT), 12f, theme.accent, true)
                                            .apply { contentDescription = block.title },
                                    )
                                    addView(formulaText(block.body, 17f, theme.ink).apply { selectable() })
                                    if (block.fact.isNotBlank()) addView(factRow(block.fact))
                                }, LinearLayout.LayoutParams(0, -2, 1f))
                            })
                        }
                        // Separators go only between blocks, never after the last one.
                        if (index < lastPart) {
                            addView(separator(theme.line), LinearLayout.LayoutParams(-1, dp(1)).apply { topMargin = dp(16) })
                        }
                    }
                }
            }
            add {
                column(20).apply {
                    setPadding(dp(20), dp(20), dp(20), dp(32))
                    addView(flowButton("Fertig gelesen") { back() }.apply { tag = "reading_done" })
                }
            }
        },
    )
    // Turns a 1-based value into a block index within 0..lastPart. With 5 blocks, position 3 gives
    // 2 and shows "Abschnitt 3 von 5", position 0 clamps to 0, and the done button at item 6
    // clamps to 4.
    fun part(value: Int) = (value - 1).coerceIn(0, lastPart)
    // While set, the part the route jumped to is shown regardless of which item is first visible,
    // until the user drags the list.
    var announced: Int? = part(route.position)
    counter.text = "Abschnitt ${part(route.position) + 1} von $partCount"
    list?.setOnScrollListener(object : AbsListView.OnScrollListener {
        override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                // Angesprungene Zielstelle lösen, sobald der Nutzer selbst scrollt.
                announced = null
            }
        }

        override fun onScroll(
            view: AbsListView,
            firstVisibleItem: Int,
            visibleItemCount: Int,
            totalItemCount: Int,
        ) {
            // A callback with no visible items, as can happen before layout, keeps the current
            // counter text.
            if (visibleItemCount == 0) return
            val current = (announced ?: part(firstVisibleItem)) + 1
            counter.text = "Abschnitt $current von $partCount"
        }
    })
}

// Hervorgehobene Merkzeile unter einem Abschnitt.
private fun MainActivity.factRow(fact: String) = row().apply {
    gravity = Gravity.TOP
    setPadding(dp(12), dp(12), dp(12), dp(12))
    background = Design.rounded(theme.wash, dp(12))
    addView(
        text("✦", 15f, theme.accent).apply {
            // The star is decorative and hidden from screen readers; only the fact text is read.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        },
    )
    addView(
        formulaText(fact, 15f, theme.ink, compact = true, centered = false).apply { selectable() },
        LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(8) },
    )
}.apply {
    // An 8dp top margin separates the fact from the block body above it. These params assume the
    // parent is a LinearLayout.
    layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) }
}
