package at.melratec.pro.lernbilder

/**
 * Integration point for formula layout; StageFormulaBridge installs the provider.
 */
object StageFormulas {
    /**
     * Volatile, so a provider set by install is seen by drawing threads. While it is null, no
     * formula layout is available.
     */
    @Volatile
    var provider: ((String, Float, Boolean) -> StageFormulaLayout?)? = null
}
