/*
 * Returns the newest buffered row when there is no cursor. Otherwise it returns the cursor's row,
 * but only if the trace id, generation and time role still match.
 */
package at.melratec.rechenkern

object TraceSelection {
    fun select(cursor: WBTraceCursor?, identity: WBSimulationIdentity, trace: TraceBuffer): WBMeasuredPoint? {
        if (cursor == null) {
            return trace.lastSample?.let { trace.point(it) }
        }
        if (cursor.traceID != identity.trace || cursor.generation != identity.traceGeneration) {
            return null
        }
        return trace.point(cursor.sampleIndex)?.takeIf { it.role == cursor.role }
    }
}
