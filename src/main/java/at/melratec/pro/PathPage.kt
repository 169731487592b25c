/*
 * Builds the learning-path screens as extension functions on MainActivity: the overview page
 * listing every chapter, the page for one chapter with its header card and trail of stops, the
 * sheet with a chapter's goals and prerequisites, and a compact chapter row used elsewhere. Each
 * page hands pageList a list of lambdas that each return a View. Progress text and markers are
 * read from ChapterProgress.of and TopicStatus over catalog and state when a view is built, so a
 * view keeps those figures until it is built again. A chapter's position in catalog.chapters
 * indexes Design.palette, Design.motifs and Design.gradient, so those must cover every chapter
 * index.
 */
package at.melratec.pro

import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupMenu
import at.melratec.pro.MainActivity.Route

/**
 * Section order is header, chapter and topic counts, an optional resume card, learning tools, one
 * card per chapter, then a closing note. Each section is added as a lambda, so its view is built
 * only when that lambda is invoked.
 */
fun MainActivity.gallery() {
    // A null result leaves out the resume card, and the chapter cards follow learningTools
    // directly.
    val featured = featuredTopic(catalog, state)
    val sections = mutableListOf<() -> View>({ pathHeader() }, {
        val summary = column(20)
        summary.setPadding(dp(20), 0, dp(20), dp(8))
        summary.addView(text("${catalog.chapters.size} Kapitel · ${catalog.topics.size} Themen", 15f, theme.muted))
        summary
    })
    if (featured != null) sections.add { resumeCard(featured) }
    sections.add { learningTools() }
    // The chapter's list position is passed on so the card's gradient, motif and "KAPITEL n" label
    // match that chapter's place in the catalog.
    catalog.chapters.forEachIndexed { index, chapter -> sections.add { chapterCard(chapter, index) } }
    sections.add {
        val note = column(20)
        note.setPadding(dp(20), dp(8), dp(20), dp(24))
        note.addView(text("Die Reihenfolge ist eine Empfehlung. Alle Themen bleiben frei zugänglich; dein gespeicherter Lernstand bleibt erhalten.", 13f, theme.muted))
        note
    }
    pageList(sections)
}

/**
 * The title gets weight 1 with zero width, so it fills the free space and pushes the search button
 * and the "Kapitel" button to the end of the row.
 */
private fun MainActivity.pathHeader() = row().apply {
    setPadding(dp(20), dp(12), dp(20), dp(4))
    addView(pageTitle("Lernpfad").apply { tag = "path_title" }, LinearLayout.LayoutParams(0, -2, 1f))
    addView(searchButton())
    addView(text("Kapitel", 15f, theme.accent, true).apply {
        gravity = Gravity.CENTER
        minHeight = dp(44)
        setPadding(dp(14), 0, dp(14), 0)
        background = Design.rounded(theme.wash, dp(22))
        isClickable = true; isFocusable = true
        contentDescription = "Kapitel öffnen"
        setOnClickListener { anchor ->
            val popupContext = ContextThemeWrapper(this@pathHeader, if (theme.dark) android.R.style.Theme_Material_NoActionBar else android.R.style.Theme_Material_Light_NoActionBar)
            PopupMenu(popupContext, anchor).apply {
                // "Zum Anfang" uses id -1 in group 0. Each chapter uses its zero-based index as id
                // and index+1 as order, so chapters come after that entry: for example, the third
                // chapter has id 2 and the label "3. <title>".
                menu.add(0, -1, 0, "Zum Anfang")
                catalog.chapters.forEachIndexed { index, chapter -> menu.add(1, index, index + 1, "${index + 1}. ${chapter.title}") }
                // A negative id scrolls the list to its first item, and nothing happens if list is
                // null. Any other id indexes catalog.chapters directly to pick the route.
                setOnMenuItemClickListener { item ->
                    if (item.itemId < 0) list?.setSelection(0)
                    else navigate(Route("chapter", catalog.chapters[item.itemId].id))
                    // Returning true marks the menu click as handled.
                    true
                }
            }.show()
        }
    })
}

/**
 * The card links to the featured topic and takes its colours from the chapter that contains that
 * topic.
 */
private fun MainActivity.resumeCard(topic: Topic) = card().also { card ->
    val topicStatus = TopicStatus(topic, state)
    // indexOfFirst returns -1 when no chapter lists the topic. The coercion then falls back to
    // index 0, so the card uses the first chapter's colours and reads "Kapitel 1".
    val chapterIndex = catalog.chapters.indexOfFirst { it.stops.any { stop -> stop.topicID == topic.id } }.coerceAtLeast(0)
    val chapterColor = color(Design.palette[chapterIndex].first)
    val chapterEnd = color(Design.palette[chapterIndex].second)
    val eyebrow = "${TodayText.resumeLabel(topicStatus)} · Kapitel ${chapterIndex + 1}"
    card.background = Design.rounded(theme.surface, dp(18), theme.line)
    card.setPadding(dp(16), dp(16), dp(16), dp(16))
    card.tag = "card"
    card.isClickable = true
    card.isFocusable = true
    card.contentDescription = "$eyebrow: ${topic.title}. ${topicStatus.progressLabel}. Öffnet den nächsten Lernschritt"
    card.setOnClickListener { openTopic(topic) }
    val row = row()
    row.addView(View(row.context).apply { background = Design.rounded(chapterEnd, dp(2)) }, LinearLayout.LayoutParams(dp(4), -1))
    val content = column().apply { setPadding(dp(16), 0, dp(12), 0) }
    // In dark theme the eyebrow uses the palette pair's second colour. In light theme it uses the
    // first.
    content.addView(text(eyebrow, 12f, if (theme.dark) chapterEnd else chapterColor, true).apply { setPadding(0, 0, 0, dp(2)) })
    content.addView(text(topic.title, 17f, theme.ink, true).apply { setPadding(0, dp(2), 0, dp(2)) })
    // A started topic shows a 4dp bar of readingNumber out of readingCount plus its progress
    // label. An unstarted topic shows only its size label.
    if (topicStatus.started) {
        content.addView(ProgressCapsule(content.context, topicStatus.readingNumber, topicStatus.readingCount, theme.line, chapterEnd), LinearLayout.LayoutParams(-1, dp(4)).apply { topMargin = dp(6); bottomMargin = dp(2) })
        content.addView(text(topicStatus.progressLabel, 12f, theme.muted))
    } else content.addView(text(topic.sizeLabel, 12f, theme.muted))
    row.addView(content, LinearLayout.LayoutParams(0, -2, 1f))
    row.addView(icon("arrowRight", 44, color(0xFFFFFF)).apply {
        setPadding(dp(12), dp(12), dp(12), dp(12))
        background = Design.rounded(chapterColor, dp(22))
    })
    card.addView(row, LinearLayout.LayoutParams(-1, -2))
}

/**
 * Padding is zeroed so the FrameLayout fills the gradient card, and the motif drawn behind the
 * text can reach the card's top-end corner.
 */
fun MainActivity.chapterCard(chapter: Chapter, index: Int) = card().also { card ->
    val progress = ChapterProgress.of(catalog, chapter, state)
    card.background = Design.gradient(index, dp(22))
    card.setPadding(0, 0, 0, 0)
    val base = FrameLayout(card.context).apply { minimumHeight = dp(116) }
    base.addView(MotifView(base.context, Design.motifs[index], 1.5f, LearnPalette.alpha(color(0xFFFFFF), 0.3f), false),
        FrameLayout.LayoutParams(dp(96), dp(96), Gravity.END or Gravity.TOP).apply {
            // The negative margins shift the 96dp motif 10dp up and 8dp right, past the frame's
            // top-end edge.
            topMargin = -dp(10); rightMargin = -dp(8)
        })
    val content = column(16)
    content.addView(text("KAPITEL ${index + 1} · ${progress.total} THEMEN", 12f, LearnPalette.alpha(color(0xFFFFFF), 0.85f), true).apply {
        letterSpacing = 0.08f
        setPadding(0, 0, 0, 0)
    })
    content.addView(text(chapter.title, 20f, color(0xFFFFFF), true).apply {
        // The 60dp end padding keeps long titles from running under the motif at the top-end.
        setPadding(0, dp(4), dp(60), dp(16))
    })
    content.addView(row().apply {
        // The dots take the remaining row width, with 12dp kept before the "done/total" label.
        addView(TrailDots(context, progress.total, progress.completed, progress.startedCurrent, progress.lit, color(0xFFFFFF), 230),
            LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dp(12) })
        addView(text("${progress.done}/${progress.total}", 12f, color(0xFFFFFF), true).apply {
            setPadding(0, 0, 0, 0)
        })
    })
    base.addView(content, FrameLayout.LayoutParams(-1, -2))
    card.addView(base)
    card.isClickable = true
    card.isFocusable = true
    card.contentDescription = "Kapitel ${index + 1}: ${chapter.title}. ${progress.done} von ${progress.total} Themen bearbeitet. Öffnet das Kapitel"
    card.setOnClickListener { navigate(Route("chapter", chapter.id)) }
}

/**
 * c must be an element of catalog.chapters, because its index n selects palette, gradient and
 * motif entries.
 */
fun MainActivity.chapter(c: Chapter) {
    val n = catalog.chapters.indexOf(c)
    // At a font scale of 1.4 or more, the zigzag trail is replaced by a plain stacked list, and
    // the header pills stack vertically. A scale of 1.3 keeps the zigzag.
    val large = resources.configuration.fontScale >= 1.4f
    pageList(mutableListOf<() -> View>({ chapterHero(c, n, large) }, { if (large) simpleTrail(c, n) else chapterTrail(c, n) }, {
        val hint = column(20)
        hint.setPadding(dp(20), dp(8), dp(20), dp(24))
        hint.addView(text("Die Reihenfolge ist eine Empfehlung. Jedes Thema lässt sich jederzeit öffnen.", 13f, theme.muted))
        hint
    }))
}

/**
 * The page header card shows the chapter position, title and progress over the chapter gradient
 * with its motif behind.
 */
private fun MainActivity.chapterHero(c: Chapter, n: Int, large: Boolean) = card().also { card ->
    val progress = ChapterProgress.of(catalog, c, state)
    card.background = Design.gradient(n, dp(22))
    card.setPadding(0, 0, 0, 0)
    val base = FrameLayout(card.context).apply { minimumHeight = dp(250) }
    val motif = Design.motifs[n]
    // The "sine" motif gets a wide, short 420×120dp frame 40dp from the top. Every other motif
    // gets a 230dp square pushed 60dp past the right edge.
    base.addView(MotifView(base.context, motif, 1.6f, LearnPalette.alpha(color(0xFFFFFF), 0.4f), true), if (motif == "sine") {
        FrameLayout.LayoutParams(dp(420), dp(120), Gravity.END or Gravity.TOP).apply { topMargin = dp(40) }
    } else {
        FrameLayout.LayoutParams(dp(230), dp(230), Gravity.END or Gravity.TOP).apply { topMargin = dp(10); rightMargin = -dp(60) }
    })
    val content = column(16)
    content.addView(row().apply {
        addView(glassButton("back", "Zurück zum Lernpfad") { back() })
        // Two weighted zero-width spacers split the free space evenly, which centres the position
        // pill between the back and search buttons.
        addView(View(context), LinearLayout.LayoutParams(0, 1, 1f)); addView(glassPill("Kapitel ${n + 1} von ${catalog.chapters.size}"))
        addView(View(context), LinearLayout.LayoutParams(0, 1, 1f)); addView(glassSearchButton())
    })
    content.addView(View(content.context), LinearLayout.LayoutParams(1, dp(56)))
    content.addView(text(c.title, 32f, color(0xFFFFFF), true).apply { tag = "chapter_title" })
    content.addView(LinearLayout(content.context).apply {
        orientation = if (large) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        addView(glassPill("${progress.done} von ${c.stops.size} fertig").apply { tag = "chapter_progress" })
        // The goals pill appears only when there is something for goalsSheet to list. Its spacing
        // is a top margin when stacked and a left margin when side by side.
        if (c.goals.isNotEmpty() || c.prerequisites.isNotEmpty()) {
            addView(glassPill("Das lernst du  ›").apply {
                isClickable = true; isFocusable = true; contentDescription = "Das lernst du"
                setOnClickListener { goalsSheet(c, n) }
            }, LinearLayout.LayoutParams(-2, -2).apply {
                if (large) topMargin = dp(8) else leftMargin = dp(8)
            })
        }
    }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(8) })
    base.addView(content, FrameLayout.LayoutParams(-1, -2))
    card.addView(base)
}

/**
 * The trail draws one continuous line behind rows of equal height, so each node sits on the line.
 */
private fun MainActivity.chapterTrail(c: Chapter, n: Int): View {
    val progress = ChapterProgress.of(catalog, c, state)
    // Row height is 104dp, scaled by the font scale capped at 1.3, in pixels. At density 2 and
    // scale 1.0 that gives 208px, so five stops give a 1040px line.
    val rowHeight = 104f * resources.configuration.fontScale.coerceAtMost(1.3f) * resources.displayMetrics.density
    val container = FrameLayout(this).apply {
        setPadding(dp(20), dp(24), dp(20), 0)
        layoutParams = AbsListView.LayoutParams(-1, -2)
        // The line is told the same row height and a 46dp node size that matches the node's layout
        // size, so its bends line up with the nodes in the rows added after it.
        addView(ChapterTrailLine(context, c.stops.size, progress.lit, progress.current, rowHeight,
            46f * resources.displayMetrics.density, color(Design.palette[n].second), theme.dark),
            FrameLayout.LayoutParams(-1, (rowHeight * c.stops.size).toInt()))
    }
    val content = column()
    // Odd indices are mirrored to the right, so stops alternate left, right, left to form the
    // zigzag.
    c.stops.indices.forEach { index ->
        content.addView(trailRowContent(c, n, index, progress, index % 2 == 1), LinearLayout.LayoutParams(-1, rowHeight.toInt()))
    }
    container.addView(content, FrameLayout.LayoutParams(-1, -2))
    return container
}

/**
 * This is the large-font layout: one rounded row per stop with node, title and status, spaced 8dp
 * apart.
 */
private fun MainActivity.simpleTrail(c: Chapter, n: Int) = column(20).apply {
    val progress = ChapterProgress.of(catalog, c, state)
    layoutParams = AbsListView.LayoutParams(-1, -2)
    c.stops.forEachIndexed { index, stop ->
        val topic = catalog.byID.getValue(stop.topicID)
        val topicStatus = TopicStatus(topic, state)
        val isCurrent = progress.current == index
        addView(row().apply {
            gravity = Gravity.TOP; setPadding(dp(12), dp(12), dp(12), dp(12))
            background = Design.rounded(theme.surface, dp(18))
            // DONE takes precedence, so a fully completed stop is drawn as done even when it is
            // the current index. CURRENT applies only otherwise.
            val nodeKind = if (topicStatus.allSteps) TrailNode.Kind.DONE else if (isCurrent) TrailNode.Kind.CURRENT else TrailNode.Kind.WAITING
            addView(TrailNode(context, nodeKind, Design.symbols.getValue(Design.symbol(stop)), color(Design.palette[n].second), theme.surface, theme.background), LinearLayout.LayoutParams(dp(46), dp(46)))
            addView(column().apply {
                setPadding(dp(12), 0, 0, 0)
                addView(text(stop.title, 17f, theme.ink, true))
                addView(text(topicStatus.trailLabel(isCurrent), 15f, theme.muted))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            isClickable = true; isFocusable = true
            contentDescription = "${stop.title}. ${topicStatus.trailLabel(isCurrent)}. Lektion öffnen"
            setOnClickListener { openTopic(topic) }
        }, LinearLayout.LayoutParams(-1, -2).apply { if (index > 0) topMargin = dp(8) })
    }
}

/**
 * Builds one zigzag row. When right is true the order is spacer, text, node. Otherwise it is node,
 * text, spacer.
 */
private fun MainActivity.trailRowContent(c: Chapter, n: Int, index: Int, progress: ChapterProgress, right: Boolean): View {
    val stop = c.stops[index]
    val topic = catalog.byID.getValue(stop.topicID)
    val topicStatus = TopicStatus(topic, state)
    val isCurrent = progress.current == index
    val textBlock = column().apply {
        gravity = if (right) Gravity.END else Gravity.START
        addView(text(stop.title, 15f, theme.ink, true).apply { maxLines = 2; gravity = if (right) Gravity.END else Gravity.START; setPadding(0, 0, 0, dp(2)) })
        // Only the current stop gets the lime pill, reading "Weiter" once started and "Starten"
        // before. Other stops show a one-line status label.
        if (isCurrent) addView(row().apply {
            minimumHeight = dp(30); setPadding(dp(12), 0, dp(12), 0); background = Design.rounded(Design.lime, dp(15))
            addView(text(if (topicStatus.started) "Weiter" else "Starten", 13f, Design.limeInk, true).apply { setPadding(0, 0, 0, 0) })
            addView(icon("arrowRight", 14, Design.limeInk).apply { layoutParams = LinearLayout.LayoutParams(dp(14), dp(14)).apply { leftMargin = dp(4) } })
        }, LinearLayout.LayoutParams(-2, -2)) else addView(text(topicStatus.trailLabel(false), 12f, theme.muted).apply { maxLines = 1; gravity = if (right) Gravity.END else Gravity.START; setPadding(0, 0, 0, 0) })
    }
    val nodeKind = if (topicStatus.allSteps) TrailNode.Kind.DONE else if (isCurrent) TrailNode.Kind.CURRENT else TrailNode.Kind.WAITING
    val node = TrailNode(this, nodeKind, Design.symbols.getValue(Design.symbol(stop)), color(Design.palette[n].second), theme.surface, theme.background)
    val content = row().apply {
        if (right) {
            // Spacer weight 0.35 against text weight 1 gives the text about 74% (1/1.35) of the
            // width left beside the node.
            addView(View(context), LinearLayout.LayoutParams(0, 1, 0.35f))
            addView(textBlock, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dp(16) })
            addView(node, LinearLayout.LayoutParams(dp(46), dp(46)))
        } else {
            addView(node, LinearLayout.LayoutParams(dp(46), dp(46)))
            addView(textBlock, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(16) })
            addView(View(context), LinearLayout.LayoutParams(0, 1, 0.35f))
        }
        isClickable = true; isFocusable = true
        contentDescription = "${stop.title}. ${topicStatus.trailLabel(isCurrent)}. Lektion öffnen"
        setOnClickListener { openTopic(topic) }
    }
    return content
}

/**
 * Each section appears only when it has entries. Separators go before every item except the first.
 */
private fun MainActivity.goalsSheet(c: Chapter, n: Int) {
    val accentColor = color(Design.palette[n].second)
    appSheet(c.title) { dialog ->
        if (c.goals.isNotEmpty()) {
            addView(eyebrow("Das lernst du hier").apply { setPadding(0, dp(8), 0, dp(8)) })
            addView(column().apply {
                background = Design.rounded(theme.surface, dp(14))
                c.goals.forEachIndexed { goalIndex, goal ->
                    if (goalIndex > 0) addView(separator(theme.line))
                    addView(row().apply {
                        gravity = Gravity.TOP; setPadding(dp(16), dp(12), dp(16), dp(12))
                        addView(icon("check", 20, accentColor).apply { layoutParams = LinearLayout.LayoutParams(dp(20), dp(20)).apply { topMargin = dp(4) } })
                        addView(text(goal, 16f, theme.ink).apply { setPadding(dp(12), 0, 0, 0) }, LinearLayout.LayoutParams(0, -2, 1f))
                    })
                }
            })
        }
        // Prerequisite ids with no catalog topic are dropped, so the heading shows only if at
        // least one id resolves.
        val prerequisites = c.prerequisites.mapNotNull { catalog.byID[it] }
        if (prerequisites.isNotEmpty()) {
            addView(eyebrow("Hilfreich vorher").apply { setPadding(0, dp(20), 0, dp(8)) })
            addView(column().apply {
                background = Design.rounded(theme.surface, dp(14))
                prerequisites.forEachIndexed { index, topic ->
                    if (index > 0) addView(separator(theme.line))
                    addView(row().apply {
                        minimumHeight = dp(48); setPadding(dp(16), dp(10), dp(16), dp(10))
                        addView(text(topic.title, 16f, theme.ink), LinearLayout.LayoutParams(0, -2, 1f))
                        addView(text("›", 20f, theme.muted, true))
                        isClickable = true; isFocusable = true; contentDescription = topic.title
                        // The sheet is dismissed before the topic opens, so the sheet is not left
                        // showing when the topic opens.
                        setOnClickListener { dialog.dismiss(); openTopic(topic) }
                    })
                }
            })
        }
    }
}

/**
 * prominent switches to white text and trail, hides the detail line, and moves the "done/total"
 * count into the trailing label.
 */
fun MainActivity.chapterLink(chapter: Chapter, index: Int, prominent: Boolean = false) = row().apply {
    setPadding(dp(16), dp(12), dp(16), dp(12)); minimumHeight = dp(64)
    val stops = chapter.stops.map { catalog.byID.getValue(it.topicID) }
    // A stop counts as done only when state.complete holds for its topic.
    val done = stops.count { state.complete(it) }
    // When not prominent, dark theme takes the palette pair's second colour and light theme the
    // first.
    val trailColor = if (prominent) color(0xFFFFFF) else color(if (theme.dark) Design.palette[index].second else Design.palette[index].first)
    addView(icon(Design.motifs[index], 40, color(0xFFFFFF)).apply {
        setPadding(dp(9), dp(9), dp(9), dp(9)); background = Design.gradient(index, dp(12))
    })
    addView(column().apply {
        setPadding(dp(12), 0, dp(12), 0)
        addView(text(chapter.title, 17f, if (prominent) color(0xFFFFFF) else theme.ink, true))
        // The counts add up correct answers and question totals across all stops. For example,
        // stops with 4, 5 and 6 questions give "… von 15 Fragen richtig".
        if (!prominent) addView(text("$done von ${stops.size} fertig · ${stops.sumOf(state::sectionCorrect)} von ${stops.sumOf { it.questions.size }} Fragen richtig", 13f, theme.muted))
        addView(MiniTrail(this@chapterLink, stops, state, trailColor), LinearLayout.LayoutParams(-1, dp(20)))
    }, LinearLayout.LayoutParams(0, -2, 1f))
    addView(text(if (prominent) "$done/${stops.size}  ›" else "›", if (prominent) 13f else 22f, if (prominent) color(0xFFFFFF) else theme.muted, true))
    contentDescription = "Kapitel ${index + 1}: ${chapter.title}. $done von ${stops.size} fertig. Öffnen"
    isClickable = true; isFocusable = true
    setOnClickListener { navigate(Route("chapter", chapter.id)) }
}
