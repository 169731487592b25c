/*
 * Builds the practice ("Wissen festigen") screens as MainActivity extensions that add views to
 * root. training() reads the route id and the stored session, then picks one of four screens:
 * overview, question, summary, or the notice that the content has changed. Each action that
 * changes state passes a LearningProgress transform through applyTraining. The screen navigates or
 * re-renders only when that call replaced the state object. The "round" route shows the running
 * session, and "trainingRead" with a "topicId/readingId" id opens a reading section. Entry card,
 * tool row and function tile all navigate to the overview.
 */
package at.melratec.pro

import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Raw RGB with no alpha byte; it is either passed through color() or given an alpha with tinted
 * before use as a background.
 */
private const val GREEN = 0x34D399

/**
 * Each of these palette getters picks its dark or light value from theme.dark on every read, so
 * they follow a theme switch without caching.
 */
private val MainActivity.green: Int get() = color(if (theme.dark) 0xA6DCB9 else 0x276344)
private val MainActivity.greenWash: Int get() = color(if (theme.dark) 0x1F392F else 0xEAF5EC)
private val MainActivity.danger: Int get() = color(if (theme.dark) 0xFFC1B7 else 0xA43F35)
private val MainActivity.dangerWash: Int get() = color(if (theme.dark) 0x442825 else 0xFCECE9)
private val MainActivity.orange: Int get() = color(if (theme.dark) 0xF0C389 else 0x975516)

/**
 * The getter calls TrainingCatalog.of on every read, so render functions copy it into a local once
 * and use that same instance for validation, resolving and session transforms.
 */
val MainActivity.trainingCatalog: TrainingCatalog get() = TrainingCatalog.of(catalog)

// Applies the change and reports whether the stored state object was replaced.
private fun MainActivity.applyTraining(
    change: (LearningProgress) -> LearningProgress?,
): Boolean {
    val before = state
    // When change returns null, the lambda hands back the same progress object, which marks the
    // action as a no-op.
    save { progress -> change(progress) ?: progress }
    // This is a reference comparison, not a content comparison. Callers use a true result as the
    // signal to render or navigate.
    return state !== before
}

fun MainActivity.training() {
    val session = state.training?.session
    when {
        // A session is shown only on the "round" route; without a session, even that route falls
        // back to the overview.
        route.id != "round" || session == null -> trainingOverview()

        // Validation comes before the finished check, so a finished session that no longer matches
        // the catalog shows the changed screen instead of a summary.
        !trainingCatalog.validate(session) -> trainingChanged()

        session.finished -> trainingSummary(session)

        else -> trainingQuestion(session)
    }
}

private fun MainActivity.trainingHeader(
    title: String?,
    progress: String? = null,
): LinearLayout = row().apply {
    // The close button always calls back() without touching state, so a running session survives
    // leaving the screen.
    setPadding(dp(12), dp(8), dp(20), dp(8))
    addView(
        roundIconButton(
            "close",
            "Wissen festigen schließen und Stand behalten",
        ) { back() },
    )
    addView(
        text(title.orEmpty(), 17f, bold = true).apply {
            setPadding(dp(8), 0, dp(8), 0)
            // The title is limited to one line and takes the remaining width through weight 1,
            // which keeps the counter on the right fully visible.
            maxLines = 1
            tag = "training_small_title"
        },
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
    )
    // The counter appears only on question screens; the overview and summary pass no progress
    // text.
    if (progress != null) {
        addView(
            text(progress, 13f, color = theme.muted, bold = true).apply {
                tag = "training_counter"
            },
        )
    }
}

private fun MainActivity.trainingScroll(
    content: android.view.View,
    bottomBar: android.view.View? = null,
) {
    val scroll = ScrollView(this).apply {
        // isFillViewport stretches short content to the viewport height so backgrounds fill the
        // screen.
        isFillViewport = true
        addView(content)
    }
    // Zero height with weight 1 lets the scroll area take all leftover height, and adding the
    // bottom bar afterwards keeps it pinned below the scrolling content.
    root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
    bottomBar?.let { root.addView(it) }
}

private fun MainActivity.trainingCard(
    fill: Int,
    stroke: Int? = theme.line,
): LinearLayout = column(16).apply {
    background = Design.rounded(fill, dp(18).toFloat(), stroke)
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; topMargin spaces stacked cards 12dp apart.
    layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) }
}

/**
 * Each mode has separate texts for zero and non-zero counts, and count 1 switches to the singular
 * wording.
 */
private fun TrainingMode.description(count: Int): String = when (this) {
    TrainingMode.weaknesses ->
        if (count == 0) {
            "Noch keine erfassten Schwächen. Falsche Antworten aus Lektionen " +
                "und Übungsrunden erscheinen hier."
        } else {
            "$count ${if (count == 1) "Frage braucht" else "Fragen brauchen"} noch Übung. " +
                "Du erhältst nach jeder Antwort eine Erklärung."
        }

    TrainingMode.due ->
        if (count == 0) {
            "Heute ist keine erfasste Frage fällig. Lerne weiter oder starte " +
                "eine Übungsprüfung."
        } else {
            "$count ${if (count == 1) "Frage ist" else "Fragen sind"} fällig. " +
                "In dieser Runde wiederholst du bis zu zehn."
        }

    TrainingMode.exam ->
        if (count == 0) {
            "Lies zuerst einen Abschnitt bis zu den Fragen. Danach kannst du " +
                "sein Wissen hier üben."
        } else {
            "Bis zu zehn Fragen, möglichst gleichmäßig über deine gelesenen " +
                "Themen verteilt. Die Auswertung kommt am Ende. Keine offizielle Prüfung."
        }
}

private val TrainingMode.symbol: Int
    get() = when (this) {
        TrainingMode.weaknesses -> R.drawable.symbol_target
        TrainingMode.due -> R.drawable.symbol_calendar
        TrainingMode.exam -> R.drawable.symbol_checklist
    }

private fun MainActivity.trainingOverview() {
    val catalog = trainingCatalog
    // now is captured once so that every mode's candidate count and the next-due lookup refer to
    // the same instant.
    val now = System.currentTimeMillis()
    val session = state.training?.session
    root.addView(trainingHeader(null))
    val content = column(20).apply {
        addView(
            pageTitle("Wissen festigen").apply { tag = "training_title" },
        )
        addView(
            text(
                "Übe Fragen aus bereits gelesenen Abschnitten. Dein Lernpfad " +
                    "und deine Punkte bleiben dabei unverändert.",
                15f,
                color = theme.muted,
            ),
        )
        // The session card appears both for running and finished sessions; resume opens the round
        // route, which then shows either the question or the summary.
        if (session != null) {
            addView(
                trainingCard(theme.wash, null).apply {
                    addView(
                        text(
                            if (session.finished) {
                                "Deine letzte Runde"
                            } else {
                                "Deine Runde wartet"
                            },
                            17f,
                            bold = true,
                        ),
                    )
                    // The progress line counts answers against the session's question list, for
                    // example 3 of 10 answered.
                    addView(text(session.mode.title, 15f))
                    addView(
                        text(
                            "${session.answers.size} von ${session.questions.size} " +
                                "Fragen beantwortet",
                            12f,
                            color = theme.muted,
                        ),
                    )
                    addView(
                        flowButton(
                            if (session.finished) "Ergebnis ansehen" else "Fortsetzen",
                        ) {
                            navigate(MainActivity.Route(page = "training", id = "round"), true)
                        }.apply { tag = "training_resume" },
                    )
                    addView(
                        textButton("Runde beenden", theme.accent) {
                            confirmEndTraining()
                        }.apply { tag = "training_end" },
                    )
                },
            )
        }
        // One card is built per TrainingMode entry, and each card counts candidates separately
        // against the current state.
        TrainingMode.entries.forEach { mode ->
            val count = catalog.candidates(mode, state, now).size
            addView(
                trainingCard(theme.surface).apply {
                    addView(
                        row().apply {
                            addView(iconRes(mode.symbol, 22, theme.ink))
                            addView(
                                text(mode.title, 17f, bold = true).apply {
                                    setPadding(dp(8), 0, 0, 0)
                                },
                            )
                        },
                    )
                    addView(
                        text(mode.description(count), 15f, color = theme.muted),
                    )
                    // The button label caps the count at ten. For example, 14 candidates give "10
                    // Fragen starten", 1 gives the singular label, and 0 gives the no-questions
                    // label with the button disabled.
                    val actualCount = minOf(10, count)
                    val labelText = when {
                        count == 0 -> "Noch keine Fragen"
                        actualCount == 1 -> "1 Frage starten"
                        else -> "$actualCount Fragen starten"
                    }
                    addView(
                        flowButton(
                            labelText,
                            enabled = count > 0 && session == null,
                        ) {
                            // startTraining may return null, and in that case the state stays the
                            // same and the screen does not navigate.
                            if (applyTraining {
                                    it.startTraining(
                                        catalog = catalog,
                                        mode = mode,
                                        now = System.currentTimeMillis(),
                                    )
                                }
                            ) {
                                navigate(MainActivity.Route(page = "training", id = "round"), true)
                            }
                        }.apply { tag = "training_start_${mode.name}" },
                    )
                },
            )
        }
        // The date section appears only when nextDue returns a timestamp.
        val nextDue = catalog.nextDue(state, now)
        if (nextDue != null) {
            // SimpleDateFormat formats in the device's default time zone with German month names.
            val formatted = SimpleDateFormat(
                "d. MMM, HH:mm",
                Locale.GERMAN,
            ).format(Date(nextDue))
            addView(
                column().apply {
                    setPadding(0, dp(16), 0, 0)
                    addView(
                        text("Nächste geplante Wiederholung", 15f, bold = true),
                    )
                    addView(text(formatted, 15f))
                    // The heading and the date are combined into one content description so a
                    // screen reader announces them as a single phrase.
                    contentDescription =
                        "Nächste geplante Wiederholung: $formatted"
                },
            )
        }
        addView(
            text(
                "Nach einer richtigen Antwort wird die Frage nach 1, 3, 7, 14 " +
                    "und dann 30 Tagen erneut fällig. Eine falsche Antwort setzt " +
                    "den Abstand zurück. Sofortige Wiederholungen verlängern ihn nicht.",
                13f,
                color = theme.muted,
            ).apply { setPadding(0, dp(16), 0, 0) },
        )
        addView(
            text(
                "Eine Schwäche bleibt markiert, bis du die Frage an zwei fälligen " +
                    "Terminen richtig beantwortet hast. Alte Lernstände enthalten " +
                    "keine früheren Fehlversuche; diese werden erst ab jetzt erfasst.",
                13f,
                color = theme.muted,
            ),
        )
    }
    trainingScroll(content)
}

private fun MainActivity.confirmEndTraining() {
    // The sheet builder receives the dialog, so the buttons can close it themselves.
    showSheet("Übungsrunde beenden?") { dialog ->
        column(20).apply {
            addView(
                text("Übungsrunde beenden?", 17f, bold = true).apply {
                    gravity = Gravity.CENTER
                },
            )
            addView(
                text(
                    "Gegebene Antworten und geplante Wiederholungen bleiben erhalten.",
                    13f,
                    color = theme.muted,
                ).apply { gravity = Gravity.CENTER },
            )
            addView(
                button("Runde beenden") {
                    // The sheet is dismissed first, so it closes even when endTraining changes
                    // nothing and no navigation follows.
                    dialog.dismiss()
                    if (applyTraining { it.endTraining() }) {
                        navigate(MainActivity.Route("training"), true)
                    }
                }.apply {
                    setTextColor(danger)
                    tag = "training_end_confirm"
                },
            )
            addView(
                button("Abbrechen") { dialog.dismiss() },
            )
        }
    }
}

private fun MainActivity.trainingQuestion(session: TrainingSession) {
    val catalog = trainingCatalog
    // A session without a current key falls back to the overview, and a key the catalog can no
    // longer resolve shows the changed screen.
    val currentKey = session.current ?: return trainingOverview()
    val item = catalog.resolve(currentKey) ?: return trainingChanged()
    // A non-null feedback means the current question has already been checked, which switches the
    // screen from selectable rows to read-only result cards.
    val feedback = session.feedback

    root.addView(
        trainingHeader(
            session.mode.title,
            "${session.index + 1}/${session.questions.size}",
        ),
    )
    val content = column(20).apply {
        addView(eyebrow(item.topic.title))
        if (item.isAdditionalPractice) {
            addView(
                text(
                    "Zusätzliche Übung · eigene Lernfassung",
                    12f,
                    color = theme.muted,
                ).apply { tag = "training_additional" },
            )
        }
        addView(
            proseText(item.unit.title, 22f, theme.ink, bold = true).apply {
                tag = "training_question"
                // isAccessibilityHeading exists only from API 28, so older devices skip the
                // heading flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    isAccessibilityHeading = true
                }
            },
        )
        addView(
            formulaText(item.unit.body, 17f, theme.ink),
        )
        item.unit.answers.forEach { answer ->
            val chosen = session.selectedAnswerID == answer.id
            // Before checking, each answer is a tappable row whose outline and circle reflect the
            // selection. After checking, each answer becomes a plain card.
            val view = if (feedback == null) {
                row().apply {
                    tag = "training_answer_${answer.id}"
                    isSelected = chosen
                    setPadding(dp(16), dp(16), dp(16), dp(16))
                    minimumHeight = dp(56)
                    background = Design.rounded(
                        if (chosen) theme.wash else theme.surface,
                        dp(18).toFloat(),
                        if (chosen) theme.accent else theme.line,
                    )
                    layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                        topMargin = dp(12)
                    }
                    addView(
                        ChoiceCircle(
                            this@trainingQuestion,
                            selected = chosen,
                            tint = if (chosen) theme.accent else theme.muted,
                        ),
                        LinearLayout.LayoutParams(dp(22), dp(22)),
                    )
                    addView(
                        formulaText(answer.text, 17f, theme.ink, compact = true).apply {
                            setPadding(dp(12), 0, 0, 0)
                            // The answer text is hidden from accessibility so that the row's own
                            // contentDescription, with its selection suffix, is read only once.
                            importantForAccessibility =
                                android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                        },
                        LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1f,
                        ),
                    )
                    isClickable = true
                    isFocusable = true
                    contentDescription =
                        "${answer.text}${if (chosen) ", ausgewählt" else ""}"
                    setOnClickListener {
                        // Tapping only stores the selection through selectTraining; the screen
                        // re-renders when the state object was replaced.
                        if (applyTraining { it.selectTraining(catalog, answer.id) }) {
                            render()
                        }
                    }
                }
            } else {
                trainingCard(
                    fill = when {
                        !chosen -> theme.surface
                        feedback.correct -> greenWash
                        else -> dangerWash
                    },
                    stroke = if (chosen) null else theme.line,
                ).apply {
                    tag = "training_answer_${answer.id}"
                    if (chosen) {
                        addView(
                            text(
                                if (feedback.correct) {
                                    "Deine Antwort · richtig"
                                } else {
                                    "Deine Antwort · stimmt nicht"
                                },
                                12f,
                                color = if (feedback.correct) green else danger,
                                bold = true,
                            ),
                        )
                    }
                    addView(
                        formulaText(answer.text, 15f, theme.ink, compact = true),
                    )
                }
            }
            addView(view)
        }
        // The explanation card follows the answers and appears only after checking.
        if (feedback != null) addView(
            trainingExplanation(item, feedback).apply {
                tag = "training_feedback"
            },
        )
    }
    val action = column(20).apply {
        if (feedback != null) {
            addView(
                flowButton(
                    if (session.index + 1 == session.questions.size) {
                        "Ergebnis ansehen"
                    } else {
                        "Nächste Frage"
                    },
                ) {
                    // advanceTraining moves to the next question or finishes the session, and
                    // render then lets training() choose the question or summary screen.
                    if (applyTraining { it.advanceTraining(catalog) }) {
                        render()
                    }
                }.apply { tag = "training_next" },
            )
        } else {
            addView(
                flowButton(
                    if (session.mode == TrainingMode.exam) {
                        "Antwort abgeben"
                    } else {
                        "Antwort prüfen"
                    },
                    session.selectedAnswerID != null,
                ) {
                    if (applyTraining {
                            it.checkTraining(
                                catalog,
                                System.currentTimeMillis(),
                            )
                        }
                    ) {
                        render()
                    }
                }.apply { tag = "training_check" },
            )
        }
    }
    trainingScroll(content, action)
}

private fun MainActivity.trainingExplanation(
    item: TrainingCatalog.Item,
    answer: TrainingAnswer,
): LinearLayout = trainingCard(
    fill = if (answer.correct) greenWash else theme.warm,
    stroke = null,
).apply {
    // A correct answer uses green for icon and heading, and a wrong one uses orange on the warm
    // fill.
    val color = if (answer.correct) green else orange
    addView(
        row().apply {
            addView(
                icon(
                    if (answer.correct) "check" else "counterclockwise",
                    22,
                    color,
                ),
            )
            addView(
                text(
                    if (answer.correct) "Richtig beantwortet" else "Das üben wir noch",
                    17f,
                    color,
                    bold = true,
                ).apply { setPadding(dp(8), 0, 0, 0) },
            )
        },
    )
    if (!answer.correct) {
        // The correct answer is looked up by correctID. If no answer carries that id, the block is
        // left out instead of failing.
        item.unit.answers.firstOrNull { it.id == item.unit.correctID }?.let { correct ->
            addView(text("Richtige Antwort", 12f, bold = true))
            addView(formulaText(correct.text, 15f, theme.ink, compact = true))
        }
    }
    addView(
        formulaText(item.unit.explanation, 15f, theme.ink, compact = true),
    )
    // Only link to a reading section that still exists in the topic.
    val targetID = (item.explanationIDs.firstOrNull() ?: item.introductionID)
        ?.takeIf { target -> item.topic.readings.any { it.id == target } }
    // The reading link uses the first explanation id, otherwise the introduction id. Its route id
    // "topicId/targetId" is split again on the slash by trainingReading.
    if (targetID != null) {
        addView(
            row().apply {
                minimumHeight = dp(44)
                setPadding(0, dp(4), 0, 0)
                addView(icon("book", 20, theme.accent))
                addView(
                    text("Erklärung nachlesen", 15f, theme.accent, bold = true).apply {
                        setPadding(dp(8), 0, 0, 0)
                    },
                )
                pressable(this, "Erklärung nachlesen") {
                    navigate(
                        MainActivity.Route(
                            page = "trainingRead",
                            id = "${item.topic.id}/$targetID",
                        ),
                    )
                }
                tag = "training_explanation_${item.unit.id}"
            },
            LinearLayout.LayoutParams(-2, -2),
        )
    }
}

private fun MainActivity.trainingSummary(session: TrainingSession) {
    val catalog = trainingCatalog
    root.addView(trainingHeader("Dein Ergebnis"))
    val content = column(20).apply {
        // The score counts stored answers marked correct, against the full question count, for
        // example "7 von 10 richtig".
        val correct = session.answers.count { it.correct }
        addView(
            pageTitle(
                "$correct von ${session.questions.size} richtig",
            ).apply { tag = "training_result" },
        )
        addView(
            text(
                "Dein Ergebnis und deine Wiederholungstermine sind gespeichert. " +
                    "Diese Übungsrunde vergibt keine zusätzlichen XP.",
                15f,
                color = theme.muted,
            ),
        )
        // Answers are matched to questions by position. A question with no stored answer, or one
        // the catalog cannot resolve, is skipped, and the loop continues with the next one.
        session.questions.forEachIndexed { position, key ->
            val item = catalog.resolve(key) ?: return@forEachIndexed
            val answer = session.answers.getOrNull(position) ?: return@forEachIndexed
            addView(
                column().apply {
                    setPadding(0, dp(16), 0, 0)
                    addView(
                        proseText(
                            "${position + 1}. ${item.unit.title}",
                            17f,
                            theme.ink,
                            bold = true,
                        ),
                    )
                    addView(
                        text(
                            item.topic.title,
                            12f,
                            color = theme.muted,
                        ),
                    )
                    // The chosen answer text is shown only when its id still exists among the
                    // unit's answers.
                    item.unit.answers.firstOrNull {
                        it.id == answer.answerID
                    }?.let { chosen ->
                        addView(text("Deine Antwort", 12f, bold = true))
                        addView(
                            formulaText(chosen.text, 15f, theme.ink, compact = true),
                        )
                    }
                    addView(trainingExplanation(item, answer))
                },
            )
        }
    }
    val action = column(20).apply {
        addView(
            flowButton("Zur Übersicht") {
                // Finishing ends the session and returns to the overview only if endTraining
                // replaced the state; otherwise the summary stays.
                if (applyTraining { it.endTraining() }) navigate(MainActivity.Route("training"), true)
            }.apply { tag = "training_finish" },
        )
    }
    trainingScroll(content, action)
}

private fun MainActivity.trainingChanged() {
    root.addView(trainingHeader("Wissen festigen"))
    val content = column(20).apply {
        addView(text("Diese Runde passt nicht mehr zum Inhalt.", 22f, bold = true))
        addView(
            text(
                "Ein Thema wurde seit dem Start überarbeitet. Deine früheren " +
                    "Antworten bleiben gespeichert. Beende die alte Runde und starte " +
                    "mit den aktuellen Fragen neu.",
                17f,
            ),
        )
    }
    val action = column(20).apply {
        addView(
            flowButton("Alte Runde beenden") {
                // Ending the stale round removes it, after which the overview allows new starts
                // again.
                if (applyTraining { it.endTraining() }) navigate(MainActivity.Route("training"), true)
            }.apply { tag = "training_changed_end" },
        )
    }
    trainingScroll(content, action)
}

fun MainActivity.trainingReading(id: String) {
    // The id is split at the first slash into topic and reading ids. Without a slash, both halves
    // equal the whole id.
    val topic = catalog.byID[id.substringBefore("/")]
    val reading = topic?.readings?.firstOrNull { it.id == id.substringAfter("/") }
    root.addView(
        row().apply {
            setPadding(dp(12), dp(8), dp(20), dp(8))
            addView(roundIconButton("close", "Erklärung schließen") { back() })
        },
    )
    val content = column(20).apply {
        // A topic or reading that no longer exists yields a short notice instead of an empty page.
        if (topic == null || reading == null) {
            addView(
                text("Dieser Abschnitt ist nicht mehr verfügbar.", 17f),
            )
        } else {
            addView(eyebrow(topic.title))
            addView(
                pageTitle(reading.title).apply { tag = "training_reading_title" },
            )
            reading.blocks.forEach { block ->
                addView(
                    column().apply {
                        setPadding(0, dp(16), 0, 0)
                        addView(
                            proseText(block.title, 20f, theme.ink, bold = true),
                        )
                        addView(
                            formulaText(block.body, 17f, theme.ink),
                        )
                        // The fact card is added only for non-blank facts.
                        if (block.fact.isNotBlank()) addView(
                            trainingCard(theme.wash, null).apply {
                                addView(
                                    formulaText(block.fact, 15f, theme.ink, compact = true),
                                )
                            },
                        )
                    },
                )
            }
        }
    }
    trainingScroll(content)
}

fun MainActivity.trainingEntry(): android.view.View = card().apply {
    // tinted keeps the low 24 colour bits and sets the alpha byte. For example, 0xAABBCCDD tinted
    // 46 gives 0x2EBBCCDD. Here 46 gives the card wash and 69 gives a stronger icon backdrop.
    background = Design.rounded(GREEN tinted 46, dp(18).toFloat())
    setPadding(dp(16), dp(14), dp(16), dp(14))
    addView(
        row().apply {
            addView(
                iconRes(R.drawable.symbol_training, 40, color(GREEN)).apply {
                    setPadding(dp(9), dp(9), dp(9), dp(9))
                    background = Design.rounded(GREEN tinted 69, dp(12).toFloat())
                },
            )
            addView(
                column().apply {
                    setPadding(dp(12), 0, dp(8), 0)
                    addView(
                        text("Wissen festigen", 17f, bold = true).apply {
                            setPadding(0, 0, 0, 0)
                        },
                    )
                    addView(
                        text(
                            "Schwächen, Wiederholungen und Übungsprüfung",
                            15f,
                            color = theme.muted,
                        ).apply { setPadding(0, dp(2), 0, 0) },
                    )
                },
                LinearLayout.LayoutParams(0, -2, 1f),
            )
            addView(text("›", 22f, color = theme.muted))
        },
        LinearLayout.LayoutParams(-1, -2),
    )
    // clipToOutline clips child drawing to the rounded background outline, so corners stay round
    // when pressed.
    clipToOutline = true
    pressable(this, "Wissen festigen. Schwächen, Wiederholungen und Übungsprüfung") {
        navigate(MainActivity.Route("training"))
    }
    tag = "card"
}

fun MainActivity.learningTools(): android.view.View = android.widget.LinearLayout(this).apply {
    // Large font scales stack the tools vertically.
    orientation = if (resources.configuration.fontScale >= 1.4f) {
        android.widget.LinearLayout.VERTICAL
    } else {
        android.widget.LinearLayout.HORIZONTAL
    }
    setPadding(dp(20), dp(4), dp(20), dp(4))
    layoutParams = android.view.ViewGroup.LayoutParams(
        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
        android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
    )
    // stacked is read back from the orientation chosen above, so the width, weight and margin
    // rules below follow the font-scale switch.
    val stacked = orientation == android.widget.LinearLayout.VERTICAL
    val tools = listOf(
        learningTool("Wissen festigen", R.drawable.symbol_training, GREEN) {
            navigate(MainActivity.Route("training"))
        },
        learningTool("Lernunterlagen", R.drawable.symbol_doc_text, PINK) {
            learningPdfLibrary()
        },
    )
    tools.forEachIndexed { index, tool ->
        addView(
            tool,
            android.widget.LinearLayout.LayoutParams(
                if (stacked) {
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT
                } else {
                    // In the horizontal layout each tool has zero width and weight 1, which splits
                    // the row equally. When stacked, each tool takes the full width with no
                    // weight.
                    0
                },
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                if (stacked) 0f else 1f,
            ).apply {
                // The 8dp gap goes only before the second and later tools: on the top edge when
                // stacked, on the left edge when side by side.
                if (index > 0) {
                    if (stacked) topMargin = dp(8) else leftMargin = dp(8)
                }
            },
        )
    }
}

/**
 * The tile carries the same green tint and the same navigation target as the entry card and the
 * tool row, all leading to the training overview.
 */
fun MainActivity.trainingFunctionTile(): FunctionTile = FunctionTile(
    symbol = R.drawable.symbol_training,
    tint = GREEN,
    title = "Wissen festigen",
    subtitle = "Schwächen und Wiederholungen",
    badge = "",
    label =
        "Wissen festigen. Schwächen, Wiederholungen und Übungsprüfung. Öffnen",
    action = {
        navigate(MainActivity.Route("training"))
    },
)

// Replaces the alpha channel of an RGB value.
private infix fun Int.tinted(alpha: Int): Int = (this and 0xFFFFFF) or (alpha shl 24)
