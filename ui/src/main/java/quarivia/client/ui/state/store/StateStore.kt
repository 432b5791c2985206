package quarivia.client.ui.state.store

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import quarivia.client.ui.state.WorldState

typealias StateObserver = suspend (WorldState, WorldState) -> Unit

/**
 * Holds the world state. Updates apply one at a time in call order, and each change reaches the
 * observers in that order as (new, previous). Notifying runs in [scope] only while changes are
 * pending, so nothing is left running there when the store is idle.
 */
class StateStore(private val scope: CoroutineScope, startState: WorldState) {
    private val log = LoggerFactory.getLogger(javaClass.name)
    private val observers = CopyOnWriteArrayList<StateObserver>()
    private val pending = ArrayDeque<Pair<WorldState, WorldState>>()
    private var notifying = false
    private val waiters = mutableListOf<Pair<(WorldState) -> Boolean, CompletableDeferred<Unit>>>()

    /** The last state whose change all observers have seen. */
    private var notified = startState

    @Volatile
    var state: WorldState = startState
        private set

    @Synchronized
    fun applyUpdate(description: String, update: WorldState.(WorldState) -> WorldState) {
        val previous = state
        val new = previous.update(previous)
        if (new == previous) return
        state = new
        pending.addLast(new to previous)
        if (!notifying) {
            notifying = true
            scope.launch { notifyObservers() }
        }
    }

    private suspend fun notifyObservers() {
        while (true) {
            val (new, previous) = synchronized(this) {
                pending.removeFirstOrNull() ?: run { notifying = false; return }
            }
            observers.forEach { observer ->
                try {
                    observer(new, previous)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    log.error("State observer failed", e)
                }
            }
            synchronized(this) {
                notified = new
                waiters.filter { it.first(new) }.forEach { it.second.complete(Unit) }
            }
        }
    }

    fun addObserver(observer: StateObserver) {
        observers.add(observer)
    }

    fun removeObserver(observer: StateObserver) {
        observers.remove(observer)
    }

    /**
     * Calls [action] for each change of the value that [selector] picks.
     */
    fun <T> onChange(selector: (WorldState) -> T, action: StateObserver) = addObserver { new, previous ->
        if (selector(new) != selector(previous)) action(new, previous)
    }

    /**
     * Suspends until the state meets [predicate]; a change is met only once its observers ran.
     */
    suspend fun waitFor(predicate: (WorldState) -> Boolean) {
        val waiter = predicate to CompletableDeferred<Unit>()
        synchronized(this) {
            if (predicate(notified)) return
            waiters.add(waiter)
        }
        try {
            waiter.second.await()
        } finally {
            synchronized(this) { waiters.remove(waiter) }
        }
    }
}
