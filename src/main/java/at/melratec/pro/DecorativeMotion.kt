package at.melratec.pro

/// Shared switch for decorative motion.
object DecorativeMotion {
    /**
     * Volatile makes a write on one thread visible to readers on other threads.
     */
    @Volatile
    var pausedForTests: Boolean = false
}
