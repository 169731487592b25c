package at.melratec.pro

/** Rendered PDF bytes with their page and illustration counts. */
internal class LearningPdfResult(
    val bytes: ByteArray,
    val pageCount: Int,
    val illustrationCount: Int
)
