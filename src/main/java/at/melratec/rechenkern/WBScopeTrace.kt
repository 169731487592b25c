package at.melratec.rechenkern

/** Beobachteter zeitlicher Verlauf eines Messpunkts. */
data class WBScopeTrace(
    val id: String,
    val name: String,
    val unit: String,
    val samples: List<WBSample>
)
