/*
 * Stores the sync connections and the next id in one JSON file and rewrites the whole file on
 * every change. Each method reads the file anew, so there is no cache to go stale. A missing file
 * reads as empty with next id 1.
 */
package quarivia.sync.syncconnection

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import quarivia.core.util.error.StandardException

/**
 * Keeps the sync connections in a JSON file; ids are never reused.
 */
class SyncConnectionManager(private val file: Path) {
    /**
     * The defaults let a missing file, or one lacking either field, decode as an empty store.
     */
    @Serializable
    private data class Stored(val nextId: Int = 1, val connections: List<SyncConnection> = listOf())

    private val json = Json { prettyPrint = true }

    fun list(): List<SyncConnection> = read().connections

    @Synchronized
    fun createSyncConnection(localPath: Path, remotePath: String, selection: String, spaceId: Int): SyncConnection {
        // Made before anything is stored, so a folder that cannot be created leaves the file as it
        // was.
        Files.createDirectories(localPath)
        val stored = read()
        // The first connection gets id 1 and leaves next id 2. It is always stored enabled, with
        // an absolute local path.
        val syncConnection = SyncConnection(stored.nextId, localPath.toAbsolutePath(), remotePath, selection, spaceId, true)
        write(Stored(stored.nextId + 1, stored.connections + syncConnection))
        return syncConnection
    }

    @Synchronized
    fun removeSyncConnection(id: Int) {
        val stored = read()
        // Next id is kept, so after removing 1 the next connection still gets 2. An unknown id
        // rewrites the file unchanged.
        write(stored.copy(connections = stored.connections.filter { it.id != id }))
    }

    @Synchronized
    fun modifySyncConnection(id: Int, enabled: Boolean): SyncConnection {
        val stored = read()
        val changed = stored.connections.firstOrNull { it.id == id }?.copy(enabled = enabled)
            ?: throw StandardException("Sync connection $id not found")
        write(stored.copy(connections = stored.connections.map { if (it.id == id) changed else it }))
        return changed
    }

    @Synchronized
    private fun read(): Stored = if (Files.exists(file)) json.decodeFromString(Files.readString(file)) else Stored()

    private fun write(stored: Stored) {
        Files.writeString(file, json.encodeToString(stored))
    }
}
