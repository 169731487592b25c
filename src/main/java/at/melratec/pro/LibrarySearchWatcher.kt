/*
 * Re-renders the workshop library on every edit of the search text by handing the held card map,
 * empty label, grid, cells, search field and chip row to WorkshopPage.renderLibrary.
 */
package at.melratec.pro

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

class LibrarySearchWatcher internal constructor(
    private val cards: Map<String, LinearLayout>,
    private val empty: TextView,
    private val grid: LinearLayout,
    private val cells: EqualHeightGrid,
    private val search: EditText,
    private val page: WorkshopPage,
    private val chips: LinearLayout
) : TextWatcher {
    override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit

    /**
     * This runs on each change, deletions included. The before and after hooks do nothing, so the
     * library is rendered once per edit.
     */
    override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
        page.renderLibrary(
            cards,
            empty,
            grid,
            cells,
            search,
            chips
        )
    }

    override fun afterTextChanged(editable: Editable?) = Unit
}
