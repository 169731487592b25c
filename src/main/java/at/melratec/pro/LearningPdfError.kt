package at.melratec.pro

/**
 * Why a learning PDF was not made. Callers show the message, which each kind carries in German.
 */
class LearningPdfError(val kind: Kind) : Exception(kind.message) {
    enum class Kind(val message: String) {
        EMPTY("Dieses Thema hat noch keine Lesetexte für eine Lernunterlage."),
        TOO_LARGE("Dieses Thema ist zu umfangreich für eine Lernunterlage als PDF."),
        RENDERING("Die Lernunterlage konnte nicht als PDF gezeichnet werden."),
    }
}
