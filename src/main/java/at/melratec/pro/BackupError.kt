/*
 * Names the failure cases for reading a learning-progress backup. Each case carries a fixed German
 * message for the user, and several of these messages say that the current progress is kept.
 */
package at.melratec.pro

enum class BackupError(val message: String) {
    WRONG_FORMAT("Das ist keine MelraTec-Lernstandsicherung. Dein aktueller Stand bleibt erhalten."),
    NEWER_VERSION("Diese Sicherung verwendet eine noch nicht unterstützte Version. Aktualisiere die App, bevor du sie einliest."),
    INVALID("Die Sicherung ist unvollständig oder widersprüchlich. Dein aktueller Stand bleibt erhalten."),
    TOO_LARGE("Die Lernstandsicherung darf höchstens 5 MB groß sein."),
    UNREADABLE("Die Datei konnte nicht gelesen werden. Wähle eine lokal verfügbare Lernstandsicherung."),
    UNDO_IN_PROGRESS("Für den letzten Reset ist noch Rückgängig möglich. Warte kurz oder stelle den Stand zuerst wieder her.")
}
