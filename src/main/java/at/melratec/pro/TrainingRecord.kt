/*
 * Holds one question's practice history and its spaced-repetition schedule. record returns an
 * updated copy for each answer. valid checks that counts, streak and timestamps stay within the
 * bounds that record keeps.
 */
package at.melratec.pro

data class TrainingRecord(
    val question: TrainingQuestion,
    val attempts: Int = 0,
    val correctCount: Int = 0,
    val streak: Int = 0,
    val needsPractice: Boolean = false,
    val lastAttempt: Long,
    val due: Long,
) {
    fun record(correct: Boolean, now: Long): TrainingRecord {
        // Only a correct answer on a first attempt or once the record is due extends the streak.
        val newDay = attempts == 0 || now >= due
        // Attempts are capped at 1,000,000, which is the upper bound valid accepts.
        val nextAttempts = minOf(1000000, attempts + 1)
        // A wrong answer resets the streak, flags the question for practice and makes it due at
        // once.
        if (!correct) {
            return copy(
                attempts = nextAttempts,
                streak = 0,
                needsPractice = true,
                lastAttempt = now,
                due = now,
            )
        }
        // A correct answer before the due time still counts, but it leaves the streak and the due
        // time unchanged.
        if (!newDay) {
            return copy(
                attempts = nextAttempts,
                correctCount = minOf(nextAttempts, correctCount + 1),
                lastAttempt = now,
            )
        }
        val nextStreak = minOf(5, streak + 1)
        // Streaks 1 to 5 map to 1, 3, 7, 14 or 30 days. For example, streak 2 becomes 3, so the
        // question is due 7 × 86,400,000 = 604,800,000 ms later.
        val intervalDays = listOf(1, 3, 7, 14, 30)[nextStreak - 1]
        // needsPractice is cleared only once the streak reaches 2.
        return copy(
            attempts = nextAttempts,
            correctCount = minOf(nextAttempts, correctCount + 1),
            streak = nextStreak,
            needsPractice = needsPractice && nextStreak < 2,
            lastAttempt = now,
            due = now + intervalDays * 86_400_000L,
        )
    }

    /**
     * A default record with 0 attempts fails this check, and both timestamps must be non-negative
     * and below the fixed limit.
     */
    fun valid(): Boolean =
        question.valid() &&
            attempts in 1..1000000 &&
            correctCount in 0..attempts &&
            streak in 0..5 &&
            correctCount >= streak &&
            lastAttempt in 0L until 4_102_444_800_001L &&
            due in 0L until 4_102_444_800_001L
}
