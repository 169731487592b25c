/*
 * Holds at most one transient engine and synchronizes every operation on the runner instance, so
 * load, advance, restart and clear never interleave.
 */
package at.melratec.rechenkern

class WBTransientRunner {
    private var engine: WBTransientEngine? = null

    @Synchronized
    fun load(document: WorkbenchDocument): WBTransientFrame {
        // Unlike restart, the current engine goes to the constructor; the field is replaced only
        // if snapshot and checkCancellation complete normally.
        val next = WBTransientEngine(document, engine)
        return next.snapshot().also {
            checkCancellation()
            engine = next
        }
    }

    @Synchronized
    fun advance(duration: Double, captureScopeSamples: Boolean = false): WBTransientFrame? = engine?.advance(duration, captureScopeSamples)

    @Synchronized
    fun restart(document: WorkbenchDocument? = null): WBTransientFrame? {
        // Falls back to the loaded engine's document; with neither, returns null and leaves state
        // unchanged.
        val target = document ?: engine?.document ?: return null
        // A restart starts from a fresh engine without carrying over the previous one.
        val next = WBTransientEngine(target)
        return next.snapshot().also {
            checkCancellation()
            engine = next
        }
    }

    @Synchronized
    fun clear() {
        engine = null
    }
}
