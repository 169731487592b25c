/*
 * Runs a WorkshopSession on one daemon worker thread and sends its snapshots or error texts back
 * through the dispatch callback. resume starts a tick every 34 ms that creates the session on
 * first use and then advances it by 1/30 s while playing. Commands and replace are queued on the
 * same worker, so the session is only touched there. A generation number, raised by resume and
 * pause, makes work from an earlier run drop its result. Deliveries are merged so that only the
 * latest pending one runs.
 */
package at.melratec.pro

import at.melratec.rechenkern.WBScopeAcquisitionConfiguration
import at.melratec.rechenkern.WorkbenchDocument
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class WorkshopRuntime(
    private val create: () -> WorkshopSession,
    private val dispatch: (() -> Unit) -> Unit,
    private val publish: (WorkshopSnapshot) -> Unit,
    private val failure: (String) -> Unit
) : AutoCloseable {
    @Volatile private var active = false
    @Volatile private var closed = false
    @Volatile var playing = true
        private set

    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "MelraTec-Werkstatt").apply { isDaemon = true }
    }
    // Incremented on every resume/pause so stale work from an earlier run is discarded.
    private val generation = AtomicLong()
    private val pending = AtomicReference<(() -> Unit)?>(null)
    private val deliveryScheduled = AtomicBoolean(false)
    /**
     * Read and written only inside tasks on the worker thread.
     */
    private var session: WorkshopSession? = null
    private var ticker: ScheduledFuture<*>? = null

    fun resume() {
        if (closed || active) return
        active = true
        val epoch = generation.incrementAndGet()
        // If create throws, execute sets playing to false. The next tick then sees attempted and
        // not playing and returns null, so creation is not retried until play(true).
        var attempted = false
        ticker = worker.scheduleWithFixedDelay({
            if (active && !closed && generation.get() == epoch) {
                execute(epoch) {
                    val current = session
                    if (current == null) {
                        if (attempted && !playing) null
                        else {
                            attempted = true
                            create().also { session = it }.snapshot()
                        }
                    } else if (playing) current.advance(1.0 / 30.0) else null
                }
            }
        }, 0, 34, TimeUnit.MILLISECONDS)
    }

    fun pause() {
        active = false
        generation.incrementAndGet()
        ticker?.cancel(false)
        ticker = null
    }

    fun toggle(id: String) = command { it.toggle(id) }
    fun restart() = command { it.restart() }
    fun armScope(configuration: WBScopeAcquisitionConfiguration) = command { it.armScope(configuration) }
    fun stopScope() = command { it.stopScope() }
    fun showLiveScope() = command { it.showLiveScope() }

    fun play(value: Boolean) {
        playing = value
    }

    fun replace(document: WorkbenchDocument) {
        if (closed) return
        val copy = document.deepCopy()
        // Unlike command, replace also runs while paused. Its snapshot is still published only if
        // the runtime is active and in the same generation.
        val epoch = generation.get()
        worker.execute {
            if (!closed) execute(epoch) {
                val current = session
                if (current == null) WorkshopSession(copy).also { session = it }.snapshot()
                else current.replace(copy)
            }
        }
    }

    private fun command(action: (WorkshopSession) -> WorkshopSnapshot) {
        if (closed || !active) return
        val epoch = generation.get()
        worker.execute {
            if (active && !closed && generation.get() == epoch) {
                // Creates the session on demand if no tick has done so yet.
                execute(epoch) { (session ?: create().also { session = it }).let(action) }
            }
        }
    }

    private fun execute(epoch: Long, operation: () -> WorkshopSnapshot?) {
        try {
            val snapshot = operation() ?: return
            deliver { if (active && !closed && generation.get() == epoch) publish(snapshot) }
        } catch (error: Exception) {
            // An interrupt comes from shutdownNow in close, so it is ignored quietly.
            if (error is InterruptedException || Thread.currentThread().isInterrupted) return
            // Any other failure stops playback, so ticks stop calling advance.
            playing = false
            deliver {
                if (active && !closed && generation.get() == epoch) {
                    failure("Berechnung angehalten: ${error.message ?: "kein gültiger Messwert"}")
                }
            }
        }
    }

    // Only the most recent pending action is kept and delivered.
    private fun deliver(action: () -> Unit) {
        pending.set(action)
        scheduleDelivery()
    }

    private fun scheduleDelivery() {
        // At most one dispatch is outstanding at a time.
        if (!deliveryScheduled.compareAndSet(false, true)) return
        dispatch {
            val latest = pending.getAndSet(null)
            // The flag is cleared before invoking, so a delivery that arrives during the action
            // can schedule a new dispatch.
            deliveryScheduled.set(false)
            latest?.invoke()
            // Picks up an action set after getAndSet whose scheduleDelivery call found the flag
            // still set.
            if (pending.get() != null) scheduleDelivery()
        }
    }

    override fun close() {
        closed = true
        pause()
        // Drops any result that has not been delivered yet.
        pending.set(null)
        worker.shutdownNow()
    }
}
