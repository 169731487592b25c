/*
 * Draws the quiz screens as extension functions on MainActivity: the question page with its
 * feedback panel and help sheet, the recap pages, the result scorecard and the reference lists.
 * Each function adds views to root and reads the shared mutable route (question index, selected
 * answer id, checked, earned, review) to decide what to show. Click handlers change route and call
 * render(), which rebuilds the screen from that state, or call navigate() to move to another
 * route. In quiz, an answer is picked first, then checked and saved through save, then the user
 * advances or retries, and each of these steps resets the route fields the next step relies on.
 */
package at.melratec.pro

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import at.melratec.pro.MainActivity.Route

/** Quiz page: single question with choices, check + feedback, advance. */
fun MainActivity.quiz(topic: Topic) {
  // The review flag picks which question list is walked, and route.question indexes into that same
  // list.
  val qs = if (route.review) topic.reviewQuestions else topic.questions
  // Clamps a stale index into range; for example, question 7 with 5 questions becomes index 4.
  val idx = route.question.coerceIn(qs.indices)
  val q = qs[idx]
  val dark = theme.dark
  val colors = QuizColors(dark)

  // This is true only after a check and only when the selected id matches correctID, and it drives
  // the tints, whether answers can still be changed, the feedback variant and whether the help
  // sheet offers the solution.
  val correctChoice = route.checked && route.selected == q.correctID

  // Top bar
  root.addView(row().apply {
    setPadding(dp(8), dp(4), dp(8), dp(4))
    addView(roundIconButton("close", "Frage schließen") { back() })
    addView(row().apply {
      setPadding(dp(8), 0, dp(8), 0)
      qs.indices.forEach { i ->
        addView(android.view.View(this@quiz).apply {
          // Each progress segment takes its colour from its index; with idx = 2, segments 0 and 1
          // are accent at 30% alpha, segment 2 is full accent and segments 3 and later use the
          // line colour.
          var c = if (i <= idx) theme.accent else theme.line
          if (i < idx) c = LearnPalette.alpha(c, 0.3f)
          background = Design.rounded(c, dp(3).toFloat())
          // The segments are hidden from accessibility services, and the counter below speaks the
          // position instead.
          importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(0, dp(5), 1f).apply { if (i > 0) leftMargin = dp(4) })
      }
    }, LinearLayout.LayoutParams(0, dp(32), 1f))
    addView(text("${idx + 1}/${qs.size}", 12f, theme.ink, true).apply {
      contentDescription = "${if (route.review) "Wiederholung" else "Frage"} ${idx + 1} von ${qs.size}"
      tag = "question_counter"
    })
    addView(FrameLayout(this@quiz).apply {
      isClickable = true
      isFocusable = true
      contentDescription = "Hilfe: Hinweis, Lösung, Nachlesen"
      addView(sheetIcon(R.drawable.symbol_lightbulb, 20, theme.accent).apply {
        setPadding(dp(12), dp(12), dp(12), dp(12))
        background = Design.rounded(theme.wash, dp(22).toFloat())
      }, FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER))
      setOnClickListener { quizHelp(topic, q, correctChoice) }
    }, LinearLayout.LayoutParams(dp(48), dp(48)).apply { leftMargin = dp(4) })
  })

  // Body: question + color-coded answers
  val body = column(20).apply {
    addView(proseText(q.title, 20f, theme.ink, true).apply { tag = "question_title" })
    addView(formulaText(q.body, 17f, theme.ink))
    q.answers.forEach { a ->
      val isSelected = route.selected == a.id
      // Only the selected answer gets a tint, and only after a check: green if it was correct,
      // danger if not.
      val tint = when {
        route.checked && isSelected -> if (correctChoice) colors.green else colors.danger
        else -> null
      }
      // Order matters here: a green tint gets the green wash, any other tint gets the danger wash,
      // and only an unchecked selection gets the plain wash.
      val background = when {
        tint == colors.green -> colors.greenWash
        tint != null -> colors.dangerWash
        isSelected -> theme.wash
        else -> theme.surface
      }
      val stroke = tint ?: if (isSelected) theme.accent else theme.line
      addView(row().apply {
        tag = "quiz_answer_${a.id}"
        this.isSelected = isSelected
        setPadding(dp(16), dp(16), dp(16), dp(16))
        minimumHeight = dp(56)
        this@apply.background = Design.rounded(background, dp(18).toFloat(), stroke)
        layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(10) }
        // After a check, every answer except the chosen one is dimmed to half opacity.
        if (route.checked && !isSelected) {
          this@apply.alpha = 0.5f
        }
        val feedbackColor = tint ?: if (isSelected) theme.accent else theme.muted
        addView(ChoiceCircle(this@quiz, isSelected, feedbackColor), LinearLayout.LayoutParams(dp(22), dp(22)))
        addView(formulaText(a.text, 17f, theme.ink, accessible = true).apply {
          setPadding(dp(12), 0, 0, 0)
          importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        isClickable = true
        isFocusable = true
        // Answers lock only after a correct check; after a wrong check they stay clickable so a
        // new pick can be made.
        isEnabled = !correctChoice
        contentDescription = "${a.text}${if (isSelected) ", ausgewählt" else ""}"
        // Picking an answer clears checked and earned, so the footer goes back to the check button
        // for the new choice.
        setOnClickListener {
          route.selected = a.id
          route.checked = false
          route.earned = false
          render()
        }
      })
    }
  }
  // The height of 0 with weight 1 lets the scroll area fill the space between the top bar and the
  // footer.
  root.addView(ScrollView(this@quiz).apply {
    isFillViewport = true
    addView(body)
  }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

  // Footer: check OR feedback panel
  if (!route.checked) {
    root.addView(column(20).apply {
      // The button is enabled only once an answer id is selected.
      addView(flowButton("Antwort prüfen", route.selected.isNotEmpty()) {
        val key = "${topic.id}/${q.id}"
        // The key is looked up before saving, so earned is true only when this save newly added
        // the key; a question that was already correct never earns again.
        val hasCorrect = state.correctQuestions.contains(key)
        save { it.answer(topic, q, route.selected).recordLessonAnswer(topic, q, route.selected) }
        route.checked = true
        // This reads state right after save, so it assumes save has already applied the answer.
        route.earned = !hasCorrect && state.correctQuestions.contains(key)
        render()
      }.apply { tag = "quiz_check" })
    })
  } else {
    // Advance moves to the next question with a cleared selection, or after the last question
    // opens the recap route; outside review, checked = true makes the recap show its save button.
    val advance = {
      if (idx < qs.lastIndex) {
        route.question = idx + 1
        route.checked = false
        route.selected = ""
        route.earned = false
        render()
      } else {
        navigate(Route("recap", topic.id, checked = !route.review, review = route.review, consumeLearningStartQueue = !route.review), true)
      }
    }
    // Retry stays on the same question and clears the selection and the check.
    val retry = {
      route.checked = false; route.selected = ""; route.earned = false; render()
    }
    root.addView(feedbackPanel(q, correctChoice, colors, advance, retry))
  }
}

/** Feedback panel: remediation visible immediately. */
private fun MainActivity.feedbackPanel(
  q: Question, correct: Boolean, colors: QuizColors, advance: () -> Unit, retry: () -> Unit
): LinearLayout = column(20).apply {
  tag = if (correct) "feedback_correct" else "feedback_wrong"
  val radius = dp(22).toFloat()
  background = GradientDrawable().apply {
    setColor(if (correct) colors.greenWash else colors.dangerWash)
    // The eight radii are x/y pairs starting at top-left and running clockwise, so only the two
    // top corners are rounded.
    cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
  }
  val stroke = if (correct) colors.green else colors.danger
  addView(row().apply {
    addView(sheetIcon(
      if (correct) R.drawable.symbol_check else R.drawable.symbol_counterclockwise, 20, stroke
    ))
    addView(text(if (correct) (q.correctTitle.ifEmpty { "Richtig." }) else "Noch nicht ganz", 17f, stroke, true).apply {
      setPadding(dp(8), 0, 0, 0)
    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    // XP is shown only for a correct answer that earned it on this check.
    if (correct && route.earned) addView(text("+10 XP", 17f, colors.orange, true).apply { tag = "question_xp" })
  })
  // A wrong answer shows the text keyed by the selected answer id in q.wrong, and falls back to
  // the hint when that answer has no entry.
  val detail = if (correct) q.explanation else (q.wrong[route.selected] ?: q.hint)
  val detailView = formulaText(detail, 15f, stroke, accessible = true)
  // Scroll area capped at half the screen height
  addView(object : ScrollView(context) {
    // The height is capped at half the display height with AT_MOST: shorter text keeps its own
    // height, and longer text scrolls.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
      super.onMeasure(
        widthMeasureSpec,
        View.MeasureSpec.makeMeasureSpec(resources.displayMetrics.heightPixels / 2, View.MeasureSpec.AT_MOST)
      )
    }
  }.apply {
    addView(detailView)
  }, LinearLayout.LayoutParams(
    LinearLayout.LayoutParams.MATCH_PARENT,
    LinearLayout.LayoutParams.WRAP_CONTENT
  ))
  if (correct) {
    addView(flowButton("Weiter") { advance() }.apply { tag = "answer_next" })
  } else {
    // At a font scale of 1.4 or more, the two buttons stack vertically instead of sharing one row.
    val stack = context.resources.configuration.fontScale >= 1.4f
    val orientation = if (stack) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
    // Each call builds new params, because each button needs its own object before its margin is
    // set.
    fun buttonLayout(): LinearLayout.LayoutParams =
      if (orientation == LinearLayout.VERTICAL) {
        LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT,
          1f
        )
      } else {
        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
      }

    val actionRow = LinearLayout(context).apply {
      this.orientation = orientation
      // A wrong answer can still be skipped with Weiter, without retrying.
      addView(button("Weiter") { advance() }.apply { tag = "answer_next" }, buttonLayout().apply { rightMargin = dp(6) })
      addView(flowButton("Nochmal versuchen") { retry() }.apply { tag = "answer_retry" }, buttonLayout().apply { leftMargin = dp(6) })
    }
    addView(actionRow)
  }
}

/** Review: Zusammenfassung + reading text blocks. */
fun MainActivity.review(topic: Topic) {
  // The pages are kept as builder lambdas, so each view is created only when pageList invokes it.
  val pages = mutableListOf<() -> View>()
  pages += { column(20).apply {
    addView(iconButton("back", "Zurück", theme.ink) { back() })
    addView(eyebrow("Dein Rückblick", theme.accent))
    addView(pageTitle(topic.summaryTitle.ifEmpty { "Rückblick" }).apply { tag = "summary_title" })
    if (topic.summaryBody.isNotBlank()) addView(formulaText(topic.summaryBody, 17f, theme.ink))
    addView(text("${state.correct(topic)} Fragen bereits richtig beantwortet", 15f, theme.accent, true).apply {
      tag = "summary_correct_count"
    })
  } }
  // Each recap block gets its own card page, in list order.
  topic.recap.forEach { b -> pages += { card().apply { addView(proseText(b.title, 17f, theme.ink, true)); addView(formulaText(b.body, 17f, theme.ink)) } } }
  pages += { column(20).apply {
    // The review-question entry appears only when the topic has review questions.
    if (topic.reviewQuestions.isNotEmpty()) {
      addView(text("Die Wiederholung ist freiwillig. Dein bisheriger Lernstand bleibt erhalten.", 12f, theme.muted))
      addView(button("${topic.reviewQuestions.size} Wiederholungsfragen") {
        navigate(Route("quiz", topic.id, review = true), true)
      }.apply {
        tag = "review_start"
      })
    }
    if (topic.workshops.isNotEmpty()) addView(row().apply {
      minimumHeight = dp(48)
      isClickable = true
      isFocusable = true
      tag = "summary_workshop"
      addView(sheetIcon(R.drawable.symbol_cpu, 20, theme.accent))
      addView(text("Zu den Werkstatt-Missionen", 17f, theme.accent, true).apply {
        setPadding(dp(10), 0, 0, 0)
      }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
      contentDescription = "Zu den Werkstatt-Missionen"
      setOnClickListener { openWorkshopList() }
    })
    addView(row().apply {
      minimumHeight = dp(48)
      isClickable = true
      isFocusable = true
      addView(sheetIcon(R.drawable.symbol_book, 20, theme.accent))
      addView(text("Begriffe nachschlagen", 17f, theme.accent, true).apply {
        setPadding(dp(10), 0, 0, 0)
      }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
      contentDescription = "Begriffe nachschlagen"
      setOnClickListener { glossarySheet(topic, false) }
    })
  } }
  pageList(pages)

  root.addView(column(20).apply {
    // route.checked is set when the quiz ends outside review; saving marks the summary as visited
    // and then clears the flag, so the redraw shows the lesson button instead.
    if (route.checked) {
      addView(flowButton("Rückblick gelesen · speichern") {
        save { it.visitSummary(topic) }
        route.checked = false
        render()
      }.apply { tag = "summary_save" })
    } else addView(flowButton("Zur Lektion") { back() }.apply { tag = "summary_topic" })
  })
}

/** Result: scorecard + primary actions. */
fun MainActivity.result(topic: Topic) {
  pageList(listOf { column(24).apply {
    addView(roundIconButton("close", "Zum Lektionsende") { back() })
    addView(text("Dein Quiz", 28f, theme.ink, true))
    // The count of correct answers is compared with allQuestions, not with the question list the
    // quiz just used.
    addView(text("${state.correct(topic)} von ${topic.allQuestions.size} Fragen richtig", 22f, theme.accent, true))
    addView(text("${state.xp(catalog)} XP insgesamt · Jede Frage zählt einmal.", 17f, theme.muted))
    // A repeat keeps the current review flag, so it restarts whichever question list was just
    // played.
    addView(flowButton("Quiz wiederholen") { navigate(Route("quiz", topic.id, review = route.review), true) })
    if (topic.reviewQuestions.isNotEmpty()) addView(button("Wiederholungsfragen · ${topic.reviewQuestions.size}") {
      navigate(Route("quiz", topic.id, review = true), true)
    })
    addView(button("Zur Lektion") { back() })
    addView(button("Rückblick") { navigate(Route("recap", topic.id)) })
  } })
}

/** Reference page: glossary terms or recap blocks. */
fun MainActivity.reference(topic: Topic, terms: Boolean) {
  val pages = mutableListOf<() -> View>()
  pages += { column(20).apply {
    addView(iconButton("back", "Zurück", Design.nightInk) { back() })
    addView(text(if (terms) "Begriffe" else "Rückblick", 28f, Design.nightInk, true))
  } }
  // Recap blocks are mapped to Term so that both sources render through the same page builder.
  val items: List<Term> = if (terms) topic.terms else topic.recap.map { Term(it.title, it.body) }
  items.forEach { t ->
    pages += { column(24).apply {
      addView(proseText(t.title, 22f, Design.nightInk, true))
      addView(formulaText(t.body, 17f, Design.nightMuted, true))
    } }
  }
  pageList(pages)
}

/**
 * Builds the help sheet for one question: an optional intro, a hint toggle, the solution toggle
 * when the answer is not yet correct, and links to the readings referenced by explanationIDs.
 */
private fun MainActivity.quizHelp(topic: Topic, q: Question, answeredCorrectly: Boolean) {
  learningSheet("Hilfe", theme) { sheet, dialog ->
    sheet.tag = "question_help"
    // The intro is shown only when the topic has a non-blank entry for this question id.
    topic.questionIntroductions[q.id]?.takeIf(String::isNotBlank)?.let {
      sheet.addView(text(it, 15f, theme.muted))
    }
    // Builds a row that shows or hides its content view; the content starts out GONE, and the
    // label and spoken state swap on each tap.
    fun toggle(
      label: String,
      openLabel: String,
      iconRes: Int,
      content: LinearLayout
    ): LinearLayout = row().apply {
      minimumHeight = dp(48)
      isClickable = true
      isFocusable = true
      val labelView = text(label, 17f, theme.accent, true)
      addView(sheetIcon(iconRes, 20, theme.accent))
      labelView.setPadding(dp(10), 0, 0, 0)
      addView(labelView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
      content.visibility = android.view.View.GONE
      contentDescription = "$label, geschlossen"
      setOnClickListener {
        // The open state is read from the content's own visibility, so no separate flag can drift
        // out of sync with it.
        val shouldOpen = content.visibility != android.view.View.VISIBLE
        content.visibility = if (shouldOpen) android.view.View.VISIBLE else android.view.View.GONE
        labelView.text = if (shouldOpen) openLabel else label
        contentDescription = "${if (shouldOpen) openLabel else label}, ${if (shouldOpen) "geöffnet" else "geschlossen"}"
      }
    }
    val hintBody = column(16).apply {
      background = Design.rounded(theme.wash, dp(18).toFloat())
      addView(formulaText(q.hint, 17f, theme.ink))
      tag = "answer_hint_text"
    }
    sheet.addView(toggle("Hinweis anzeigen", "Hinweis ausblenden", R.drawable.symbol_lightbulb, hintBody).apply {
      tag = "answer_hint"
    })
    // The hidden body is added right after its toggle, so it opens directly below it.
    sheet.addView(hintBody)
    // Once the answer is correct, the solution and its note are left out.
    if (!answeredCorrectly) {
      val explanationBody = column(16).apply {
        background = Design.rounded(theme.surface, dp(18).toFloat(), theme.line)
        addView(text("Lösungserklärung", 17f, theme.ink, true))
        addView(formulaText(q.explanation, 17f, theme.ink))
        tag = "answer_solution_text"
      }
      sheet.addView(toggle(
        "Lösung erklären lassen", "Lösung ausblenden", R.drawable.symbol_doc_text, explanationBody
      ).apply {
        tag = "answer_solution"
      })
      sheet.addView(text(
        "Das Nachlesen zählt nicht als richtig beantwortete Frage.", 12f, theme.muted
      ))
      sheet.addView(explanationBody)
    }
    // Ids with no matching reading are dropped, and the links follow the order of explanationIDs.
    q.explanationIDs.mapNotNull { id -> topic.readings.firstOrNull { it.id == id } }.forEach { unit ->
      sheet.addView(row().apply {
        minimumHeight = dp(48)
        isClickable = true
        isFocusable = true
        addView(sheetIcon(R.drawable.symbol_book, 20, theme.accent))
        val label = text(unit.title, 17f, theme.accent, true)
        label.setPadding(dp(10), 0, 0, 0)
        addView(label, LinearLayout.LayoutParams(
          0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
        ))
        addView(sheetIcon(R.drawable.symbol_chevron_right, 16, theme.muted))
        contentDescription = "${unit.title} nachlesen"
        setOnClickListener {
          // The help dialog is dismissed before the reading sheet opens, so the two sheets do not
          // stack.
          dialog.dismiss()
          readingSheet(topic, unit.id)
        }
      })
    }
  }
}
