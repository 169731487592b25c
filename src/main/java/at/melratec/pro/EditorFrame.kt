package at.melratec.pro

/** One child's rectangle in the editor layout, in pixels. */
data class EditorFrame(val x: Int, val y: Int, val width: Int, val height: Int) {
    companion object {
        val zero = EditorFrame(0, 0, 0, 0)
    }
}
