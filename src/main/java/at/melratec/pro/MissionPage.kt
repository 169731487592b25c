/*
 * Builds the screens for guided workshop missions. It parses workshops from content JSON, draws
 * entry cards for the workshop list and for the today view, and renders one mission stage per
 * route, with the stage taken from the route's question field. The cards call openMission, which
 * moves to tab 2 and navigates to a "mission" route. mission then resolves that route, stores a
 * reset copy in missionRoute, hands block factories to pageList, and adds a next button that
 * either advances through MissionFlow or finishes. missionRoute is shared state: opening, listing
 * and finishing clear it, rendering sets it, and restoreMission reads it to rebuild history.
 */
package at.melratec.pro

import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.google.gson.JsonObject

/**
 * Renders the guided-workshop mission and its stages: topic, preparation,
 * comparison and reveal.
 */

private val white = color(0xffffff)

/**
 * Maps each object in the "workshops" array to a GuidedWorkshop. The fields are passed by
 * position: five texts (id, title, task, hint, solution), then three string lists (questions,
 * modelParagraphs, readingIDs), then mediaID, so this order must follow the constructor.
 */
fun guidedWorkshops(content: JsonObject): List<GuidedWorkshop> = objects(content, "workshops").map {
    GuidedWorkshop(
        text(it, "id"), text(it, "title"), text(it, "task"), text(it, "hint"), text(it, "solution"),
        strings(it, "questions"), strings(it, "modelParagraphs"), strings(it, "readingIDs"), text(it, "mediaID")
    )
}

/**
 * Returns null when no topic for the current profile has any workshop. Otherwise it returns one
 * column with a card per workshop, ordered by topic and then by workshop within the topic.
 * missionRoute is cleared first, so a mission stored earlier is dropped once this list is built.
 */
fun MainActivity.workshopMissionCards(): View? {
    val activity = this
    activity.missionRoute = null
    val pairs = activity.catalog.topics(activity.state.profile)
        .flatMap { topic -> topic.workshops.map { topic to it } }
    if (pairs.isEmpty()) return null
    val stack = activity.column()
    // The destructured pair gives the topic and the workshop for each card. Only cards after the
    // first get a 12dp top margin, so the stack starts flush.
    pairs.forEachIndexed { index, (topic, workshop) ->
        val chapter = activity.catalog.chapters.indexOfFirst { chapter ->
            chapter.stops.any { it.topicID == topic.id }
        }.coerceAtLeast(0)
        val number = chapter + 1
        stack.addView(FrameLayout(stack.context).apply {
            // clipToOutline clips the children to the rounded gradient, so the oversized sketch
            // icon does not spill past the corners.
            background = Design.gradient(chapter, activity.dp(18)); clipToOutline = true
            tag = "workshop_topic_${topic.id}"
            // The decorative sketch sits at the end, centred vertically, and is hidden from
            // accessibility because the pressable label already describes the card.
            val sketch = activity.sheetIcon(R.drawable.symbol_switch_contact, 80, LearnPalette.alpha(white, 0.18f)).apply {
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            addView(sketch, FrameLayout.LayoutParams(activity.dp(110), activity.dp(80), Gravity.END or Gravity.CENTER_VERTICAL))
            addView(activity.row().apply {
                setPadding(activity.dp(16), activity.dp(16), activity.dp(16), activity.dp(16))
                addView(activity.column().apply {
                    addView(activity.eyebrow(MissionText.cardEyebrow(number), LearnPalette.alpha(white, 0.8f)))
                    addView(activity.text(workshop.title, 17f, white, true))
                    addView(activity.text(MissionText.cardSource(topic.title), 12f, LearnPalette.alpha(white, 0.85f)))
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(activity.sheetIcon(R.drawable.symbol_chevron_right, 34, white).apply {
                    setPadding(activity.dp(9), activity.dp(9), activity.dp(9), activity.dp(9))
                    background = Design.rounded(LearnPalette.alpha(white, .18f), activity.dp(17))
                })
            })
            // The accessibility label joins the eyebrow, title and source into one sentence, so a
            // screen reader announces the whole card as a single action that opens this mission.
            activity.pressable(this, MissionText.cardEyebrow(number) + ": " + workshop.title + ". " + MissionText.cardSource(topic.title)) { activity.openMission(topic, workshop) }
        }, LinearLayout.LayoutParams(-1, -2).apply { if (index > 0) topMargin = activity.dp(12) })
    }
    return stack
}

/**
 * Builds the single highlighted mission card for the today view. The outer column gets AbsListView
 * layout params, which suits a row added directly to a list view, and tapping the inner row opens
 * the same mission as the list card.
 */
fun MainActivity.todayMissionCard(topic: Topic, workshop: GuidedWorkshop): View {
    val activity = this
    return activity.column().apply {
        setPadding(activity.dp(20), activity.dp(4), activity.dp(20), activity.dp(8)); layoutParams = AbsListView.LayoutParams(-1, -2)
        addView(activity.row().apply {
            setPadding(activity.dp(16), activity.dp(16), activity.dp(16), activity.dp(16)); tag = "today_workshop_${workshop.id}"
            background = Design.rounded(activity.theme.warm, activity.dp(18), LearnPalette.alpha(activity.theme.amber, 0.22f))
            addView(CircuitSketchView(context, activity.theme.amber, false, false).apply { importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }, LinearLayout.LayoutParams(activity.dp(86), -2))
            addView(activity.column().apply {
                setPadding(activity.dp(16), 0, 0, 0)
                addView(activity.eyebrow("Werkstatt-Mission", activity.theme.amber))
                addView(activity.text(workshop.title, 17f, activity.theme.ink, true))
                addView(activity.text("Vorhersagen, dann ausprobieren", 13f, activity.theme.muted))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            activity.pressable(this, "Werkstatt-Mission: ${workshop.title}. Vorhersagen, dann ausprobieren") { activity.openMission(topic, workshop) }
        })
    }
}

/**
 * Clearing missionRoute first means the stored route is always the one mission sets for the page
 * it renders next.
 */
fun MainActivity.openMission(topic: Topic, workshop: GuidedWorkshop) {
    missionRoute = null
    // Switch only when the Workshop tab is not already showing.
    if (tab != 2 || route.kind != "workshop") switchTab(2)
    // The route id comes from MissionRoute.id, and mission later turns it back into the topic and
    // workshop with MissionRoute.resolve.
    navigate(MainActivity.Route("mission", MissionRoute.id(topic, workshop)))
}

/**
 * Both leaving a mission and showing the list drop the stored mission before moving to tab 2.
 */
fun MainActivity.openWorkshopList() { missionRoute = null; switchTab(2) }
fun MainActivity.finishMission() = openWorkshopList()

/**
 * Does nothing when no mission is stored. With same set to true it only forgets the stored
 * mission.
 */
fun MainActivity.restoreMission(same: Boolean) {
    val mission = missionRoute ?: return
    if (same) missionRoute = null
    else {
        // The current route is pushed before the earlier stages, so those stages sit nearest the
        // restored mission in history.
        history += route
        history += MissionFlow.earlierStages(mission)
        // copy() keeps later changes to route, such as toggling checked, from mutating the object
        // held in missionRoute.
        route = mission.copy()
    }
}

fun MainActivity.mission(id: String) {
    val activity = this
    val root = activity.root
    root.addView(activity.row().apply {
        setPadding(activity.dp(12), activity.dp(4), activity.dp(16), activity.dp(4))
        // The close button ends the whole mission, while the back button only steps back one
        // route.
        addView(activity.roundIconButton("close", "Mission schließen") { activity.finishMission() }.apply { tag = "guided_close" })
        addView(activity.roundIconButton("back", "Zurück") { activity.back() }.apply { tag = "learning_back" })
        addView(activity.text("Werkstatt · Mission", 15f, activity.theme.ink, true).apply { setPadding(activity.dp(8), 0, 0, 0) }, LinearLayout.LayoutParams(0, -2, 1f))
    })
    val resolved = MissionRoute.resolve(activity.catalog, id)
    // For an id that resolves to no topic and workshop, the stored mission is cleared and an empty
    // page list is shown, with no next button.
    if (resolved == null) { activity.missionRoute = null; activity.pageList(emptyList()); return }
    val (topic, workshop) = resolved; val stage = MissionStage.of(activity.route.question)
    // The stored mission route has position and offset reset to 0 and checked cleared, so restoring
    // it reopens the stage at the top with the hint closed.
    activity.missionRoute = activity.route.copy(position = 0, offset = 0, checked = false)
    // The blocks are collected as factories, not views, and handed to pageList together, so no
    // block view is built in this method.
    val blocks = mutableListOf<() -> LinearLayout>()
    blocks += { activity.missionBlock(8).apply {
        addView(activity.eyebrow(stage.eyebrow).apply { tag = "guided_stage" })
        // The TOPIC stage shows the topic's title, and every later stage shows the workshop's
        // title.
        addView(activity.text(if (stage == MissionStage.TOPIC) topic.title else workshop.title, 28f, activity.theme.ink, true).apply { tag = "guided_title" })
    } }
    when (stage) {
        MissionStage.TOPIC -> {
            // The introduction card appears only when MissionRoute.introduction returns one for
            // this topic.
            MissionRoute.introduction(topic)?.let { intro -> blocks += { activity.missionBlock().apply {
                addView(activity.missionCard(activity.theme.surface, activity.theme.line).apply {
                    addView(activity.text(intro.title, 17f, activity.theme.ink, true))
                    addView(activity.text(intro.body, 17f, activity.theme.ink))
                })
            } } }
            blocks += { activity.missionBlock().apply { addView(activity.text("Lies die passenden Erklärungen und starte danach den Werkstattfall.", 15f, activity.theme.muted)) } }
            blocks += { activity.missionExplanations(topic, workshop) }
        }
        MissionStage.PREPARATION -> {
            blocks += { activity.missionBlock().apply { addView(activity.missionCard(activity.theme.surface, activity.theme.line).apply { addView(activity.text(workshop.task, 17f, activity.theme.ink)) }) } }
            blocks += { activity.missionBlock().apply {
                addView(activity.text("Unser Lernmodell", 17f, activity.theme.ink, true))
                workshop.modelParagraphs.forEach { addView(activity.text(it, 17f, activity.theme.ink)) }
            } }
            blocks += { activity.missionBlock().apply { addView(activity.missionCard(activity.theme.wash).apply {
                MissionText.STEPS.forEach { addView(activity.text(it, 15f, activity.theme.ink)) }
            }) } }
            blocks += { activity.missionExplanations(topic, workshop) }
        }
        // Comparison and reveal share the task and media blocks. The reveal flag is passed to
        // learningMediaView and also adds the solution, questions and explanations.
        MissionStage.COMPARISON, MissionStage.REVEAL -> {
            val reveal = stage == MissionStage.REVEAL
            blocks += { activity.missionBlock().apply { addView(activity.text(workshop.task, 17f, activity.theme.ink)) } }
            // The media block appears only when a topic medium's id equals the workshop's mediaID;
            // with no match the block is left out.
            val media = topic.media.firstOrNull { it.id == workshop.mediaID }
            media?.let { medium -> blocks += { activity.missionBlock().apply { addView(activity.learningMediaView(medium, reveal, MediaPalette.of(activity.theme))) } } }
            if (reveal) {
                blocks += { activity.missionBlock().apply { addView(activity.missionCard(MediaPalette.of(activity.theme).greenWash).apply {
                    tag = "guided_solution"; addView(activity.text("So lässt sich der Strompfad erklären", 17f, activity.theme.ink, true))
                    addView(activity.text(workshop.solution, 17f, activity.theme.ink))
                }) } }
                blocks += { activity.missionBlock().apply {
                    addView(activity.text("Prüfe deinen Denkweg", 17f, activity.theme.ink, true))
                    // Questions are numbered from one, so the first question q is shown as "1. q".
                    workshop.questions.forEachIndexed { i, q -> addView(activity.text("${i + 1}. $q", 17f, activity.theme.ink)) }
                    addView(activity.text("Die Fragen sind Denkanstöße. Der Bildvergleich wird nicht automatisch bewertet.", 12f, activity.theme.muted))
                } }
                blocks += { activity.missionExplanations(topic, workshop) }
            } else blocks += { activity.missionBlock().apply {
                addView(activity.row().apply {
                    minimumHeight = activity.dp(48); tag = "guided_hint"
                    addView(activity.sheetIcon(R.drawable.symbol_lightbulb, 20, activity.theme.accent)); addView(activity.text("Hinweis anzeigen", 17f, activity.theme.accent).apply { setPadding(activity.dp(8), 0, 0, 0) })
                    // Tapping flips checked on the live route and renders again. capture is called
                    // before the flip.
                    activity.pressable(this, "Hinweis anzeigen") { activity.capture(); activity.route.checked = !activity.route.checked; activity.render() }
                })
                // The hint card exists only while route.checked is true, so the same tap that
                // shows the hint also hides it.
                if (activity.route.checked) addView(activity.missionCard(activity.theme.wash).apply { tag = "guided_hint_text"; addView(activity.text(workshop.hint, 17f, activity.theme.ink)) })
            } }
        }
    }
    activity.pageList(blocks)
    root.addView(activity.column().apply {
        setPadding(activity.dp(20), activity.dp(10), activity.dp(20), activity.dp(10)); setBackgroundColor(activity.theme.background)
        addView(activity.flowButton(stage.action) {
            // When MissionFlow.next returns null the mission finishes. Otherwise checked is
            // cleared on the current route before navigating to the next stage.
            val next = MissionFlow.next(activity.route)
            if (next == null) activity.finishMission() else { activity.route.checked = false; activity.navigate(next) }
        }.apply {
            tag = "guided_next"; setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.symbol_arrow_right, 0)
            compoundDrawableTintList = ColorStateList.valueOf(white); compoundDrawablePadding = activity.dp(8)
        })
    })
}

/**
 * Keeps 20dp side padding for every block. The top padding defaults to 10dp, and the title block
 * passes 8.
 */
private fun MainActivity.missionBlock(top: Int = 10) = column().apply {
    setPadding(dp(20), dp(top), dp(20), dp(10))
}

/**
 * A full-width, match-parent card with 18dp corners. The stroke is passed on to Design.rounded and
 * is null when omitted.
 */
private fun MainActivity.missionCard(fill: Int, stroke: Int? = null) = column(16).apply {
    background = Design.rounded(fill, dp(18), stroke); layoutParams = LinearLayout.LayoutParams(-1, -2)
}

/**
 * Lists the workshop's readings in readingIDs order. An id with no reading of that id in the topic
 * is skipped, and the heading is shown even when no row follows.
 */
private fun MainActivity.missionExplanations(topic: Topic, workshop: GuidedWorkshop): LinearLayout {
    val activity = this
    return activity.missionBlock().apply {
        addView(activity.text("Passende Erklärungen", 17f, activity.theme.ink, true))
        workshop.readingIDs.mapNotNull { id -> topic.readings.firstOrNull { it.id == id } }.forEach { unit ->
            addView(activity.row().apply {
                minimumHeight = activity.dp(44); tag = "guided_explanation_${unit.id}"
                // Rotating the up arrow by -45 degrees turns it to point up and to the right.
                addView(activity.sheetIcon(R.drawable.symbol_arrow_up, 16, activity.theme.accent).apply { rotation = -45f })
                addView(activity.text(unit.title, 15f, activity.theme.accent).apply { setPadding(activity.dp(8), 0, 0, 0) }, LinearLayout.LayoutParams(0, -2, 1f))
                // Each row opens the "nachlese" route for this topic with the value 1 and the
                // reading's id as selected.
                activity.pressable(this, unit.title) { activity.navigate(MainActivity.Route("nachlese", topic.id, 1, selected = unit.id)) }
            })
        }
    }
}
