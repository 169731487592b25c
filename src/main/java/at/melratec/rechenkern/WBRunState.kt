/*
 * Possible states of a simulation run, from idle through ended to stale.
 */
package at.melratec.rechenkern

enum class WBRunState { idle, initializing, paused, running, ended, failed, terminal, stale }
