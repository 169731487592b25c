/*
 * Exception carrying a BackupError, with that error's message as its text.
 */
package at.melratec.pro

class LearningBackupException(val error: BackupError) : Exception(error.message)
