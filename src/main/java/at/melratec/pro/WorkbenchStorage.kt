package at.melratec.pro

/**
 * Blank messages count as missing and get the generic notice.
 */
object WorkbenchStorage {
    /** Returns the error's message, or a generic notice when it has none. */
    fun describe(e: Throwable): String =
        e.message?.takeIf { it.isNotBlank() } ?: "Die Datei konnte nicht verarbeitet werden. Es wurde nichts geändert."
}
