/*
 * Shows the user's saved circuits as a searchable list, with a favorites-only switch, a button
 * that opens a blank circuit, and one row per project. create builds the view, attaches the
 * listeners and starts load. load fetches the project inventory from the workspace in a callback
 * and then calls render, which rebuilds every row from the cached projects and issues whenever the
 * search text or the switch changes. Starring, creating and failures all go through workspace
 * callbacks that check the closed flag, so results arriving after close are dropped.
 */
package at.melratec.pro

import android.app.Activity
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import java.text.DateFormat
import java.util.Date
import java.util.Locale

class ProjectLibraryPage(
    private val activity: Activity,
    private val workspace: WorkshopWorkspace,
    favorites: Boolean,
    private val navigate: (mode: String, projectId: String) -> Unit,
    private val back: () -> Unit,
) : AutoCloseable {
    private val ui = WorkshopUI(activity)
    private var closed = false
    /**
     * Holds the inventory from the last successful load and stays empty until the first callback,
     * so a render triggered by typing before then shows the first-circuit hint.
     */
    private var projects: List<WorkshopProject> = emptyList()
    private var issues: List<String> = emptyList()
    private val rows = ui.column(16)
    private val search = EditText(ui.dialogContext).apply {
        hint = "Schaltungen suchen"
        contentDescription = hint
        setSingleLine(true)
        tag = "project_search"
        background = null
        setTextColor(ui.theme.ink)
        setHintTextColor(ui.theme.muted)
        textSize = 16f
    }
    private val favorite = Switch(ui.dialogContext).apply {
        text = "Nur Favoriten"
        // isChecked is set here, before create attaches the listener, so the initial value
        // triggers no render.
        isChecked = favorites
        tag = "project_favorites"
        setTextColor(ui.theme.ink)
        textSize = 16f
        minHeight = ui.dp(48)
        switchPadding = ui.dp(12)
    }

    fun create(): View {
        val content = ui.column()
        val controls = ui.column(16)
        controls.addView(ui.row().apply {
            background = Design.rounded(ui.theme.surface, ui.dp(16), ui.theme.line)
            setPadding(ui.dp(12), 0, ui.dp(10), 0)
            addView(
                WorkshopGlyph(activity, "search", ui.theme.muted),
                LinearLayout.LayoutParams(ui.dp(30), ui.dp(40)),
            )
            addView(search, LinearLayout.LayoutParams(0, ui.dp(52), 1f))
        })
        controls.addView(favorite, LinearLayout.LayoutParams(-1, -2))
        controls.addView(ui.button("Leere Fläche öffnen", true) { createEmpty() })
        content.addView(controls)
        // A height of zero with weight 1 lets the scrolling list take all the space left below the
        // controls.
        content.addView(ui.scroll(rows), LinearLayout.LayoutParams(-1, 0, 1f))
        favorite.setOnCheckedChangeListener { _, _ -> render() }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = render()
            override fun afterTextChanged(value: Editable?) = Unit
        })
        load()
        return ui.sheet("Meine Schaltungen", back, content)
    }

    private fun load() = workspace.inventory { result ->
        if (closed) return@inventory
        result.onSuccess {
            projects = it.projects
            issues = it.issues
            render()
        }.onFailure { error(it) }
    }

    private fun render() {
        rows.removeAllViews()
        // Issue messages come first, and each distinct text is shown only once.
        issues.distinct().forEach { rows.addView(ui.text(it, 14, color = ui.theme.muted)) }
        val visible = WorkshopProjects.filter(projects, search.text.toString(), favorite.isChecked)
        // When no rows are visible, the message distinguishes an empty library from a filter that
        // matches nothing.
        if (visible.isEmpty()) {
            rows.addView(ui.text(
                if (projects.isEmpty()) "Deine erste Schaltung wartet auf dich. Öffne eine leere Fläche oder bearbeite eine Vorlage aus der Bibliothek."
                else "Keine passenden Schaltungen.",
                16,
                color = ui.theme.muted,
            ))
        }
        visible.forEach { project ->
            rows.addView(
                projectRow(
                    ui,
                    project,
                    open = { navigate("editor", project.id) },
                    star = {
                        workspace.edit(project.id, { WorkshopProjects.favorite(it, !project.favorite) }) { update ->
                            if (!closed) update.onSuccess { load() }.onFailure { error(it) }
                        }
                    },
                ),
                LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.dp(10) },
            )
        }
    }

    private fun createEmpty() = workspace.create { result ->
        if (!closed) result.onSuccess { navigate("editor", it) }.onFailure { error(it) }
    }

    private fun error(error: Throwable) = ui.dialog()
        .setTitle("Schaltung nicht geändert").setMessage(CircuitEditorPage.editError(error))
        .setPositiveButton("Verstanden", null).show()

    override fun close() {
        // Only sets the flag, so pending workspace callbacks still run but return early.
        closed = true
    }

    companion object {
        /**
         * Builds one clickable project card with a thumbnail, a two-line title, the modification
         * time and a star button, and needs no page instance.
         */
        fun projectRow(
            ui: WorkshopUI,
            project: WorkshopProject,
            open: () -> Unit,
            star: () -> Unit,
        ): View = ui.row().apply {
            tag = "project_${project.id}"
            background = Design.rounded(ui.theme.surface, ui.dp(18), ui.theme.line)
            val thumbnail = CircuitCanvas(ui.activity, dark = true)
            // The thumbnail shows an uncalculated snapshot of the project's document.
            thumbnail.show(WorkshopSnapshot.uncalculated(project.document))
            thumbnail.setRoundedEdges(2)
            addView(thumbnail, LinearLayout.LayoutParams(ui.dp(78), ui.dp(86)))
            val text = ui.column(10)
            text.addView(ui.text(project.document.title, 16, bold = true).apply {
                // Fixing the title at exactly two lines keeps the cards the same height and cuts
                // longer titles with an ellipsis.
                minLines = 2
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            })
            val modified = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM,
                DateFormat.SHORT,
                Locale.GERMANY,
            ).format(Date(project.modified))
            text.addView(ui.text(modified, 11, color = ui.theme.muted))
            addView(text, LinearLayout.LayoutParams(0, -2, 1f))
            addView(ui.round(
                if (project.favorite) "starFilled" else "star",
                if (project.favorite) "Favorit entfernen" else "Als Favorit merken",
                star,
            ))
            isClickable = true
            isFocusable = true
            contentDescription = "${project.document.title}. Schaltung öffnen"
            // A tap on the row opens the project through the open callback.
            setOnClickListener { open() }
        }
    }
}
