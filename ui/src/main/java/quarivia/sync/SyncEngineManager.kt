/*
 * Keeps one sync engine per connection id and merges their events into one flow tagged with the
 * id. Engines are made on first request and kept after that.
 */
package quarivia.sync

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import quarivia.sync.syncconnection.SyncConnection

/**
 * One engine per sync connection id; [events] carries the events of all of them.
 */
class SyncEngineManager(private val scope: CoroutineScope) {
    data class SyncEngineEventWithSyncConId(val syncConId: Int, val syncEngineEvent: SyncEngineEvent)

    private val engines = ConcurrentHashMap<Int, SyncEngine>()
    /**
     * With no collector an event is dropped. With collectors, emit goes on without suspending
     * until 64 events are waiting.
     */
    private val eventFlow = MutableSharedFlow<SyncEngineEventWithSyncConId>(extraBufferCapacity = 64)

    val events: Flow<SyncEngineEventWithSyncConId> = eventFlow.asSharedFlow()

    /**
     * An existing engine is returned for the id even when the connection passed in has changed, so
     * it keeps the selection it was built with.
     */
    fun getOrCreate(syncConnection: SyncConnection): SyncEngine = engines.computeIfAbsent(syncConnection.id) {
        SyncEngine(syncConnection, scope) { eventFlow.emit(SyncEngineEventWithSyncConId(syncConnection.id, it)) }
    }

    /**
     * A snapshot of the current engines.
     */
    fun list(): List<Pair<Int, SyncEngine>> = engines.map { it.key to it.value }
}
