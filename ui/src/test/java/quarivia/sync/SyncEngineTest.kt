/*
 * Tests sync engines built from a test backend's app context by watching the manager's event flow.
 * One test checks which files a pass reports for a given selection of rules. The other counts
 * completed passes to show that setEnabled starts a pass only when the flag changes and that
 * requestSync does nothing while the engine is disabled.
 */
package quarivia.sync

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import quarivia.TestBackend

class SyncEngineTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Creates empty files, along with their parent directories, under Docs; calling it again with
     * a name that already exists fails, because createFile does not overwrite.
     */
    private fun folder(vararg files: String): Path = dir.resolve("Docs").also { folder ->
        files.forEach { Files.createDirectories(folder.resolve(it).parent); Files.createFile(folder.resolve(it)) }
    }

    @Test
    fun `a pass reports each file the selection takes, the last matching rule winning`() = runBlocking {
        val local = folder("a.txt", "b.txt", ".hidden", "x.tmp", "sub/c.txt", "sub/d.tmp", "sub/.git/config")
        TestBackend.appContext(dir).use { appContext ->
            suspend fun pass(selection: String): List<String?> {
                val syncConnection = appContext.syncConnectionManager.createSyncConnection(local, "", selection, 1)
                // Starting undispatched subscribes the collector before the engine is enabled, so
                // the pass's first events are not missed. takeWhile ends the list at
                // SYNC_COMPLETED and leaves that event out.
                val events = async(start = CoroutineStart.UNDISPATCHED) {
                    appContext.syncEngineManager.events.map { it.syncEngineEvent }
                        .takeWhile { it.action != SyncEngineAction.SYNC_COMPLETED }.toList()
                }
                appContext.syncEngineManager.getOrCreate(syncConnection).setEnabled(true)
                return events.await().map { it.path }
            }

            assertEquals(listOf("a.txt", "b.txt", "sub/c.txt", "x.tmp"), pass("+**,-.**,-**/.**,-**/*.tmp"))
            assertEquals(listOf("a.txt", "sub/d.tmp"), pass("-**,+*.txt,-b.txt,+sub/*.tmp"))
        }
    }

    @Test
    fun `setEnabled acts only on a change, requestSync only while enabled`() = runBlocking {
        val local = folder("a.txt")
        TestBackend.appContext(dir).use { appContext ->
            val completed = AtomicInteger()
            val counting = launch(start = CoroutineStart.UNDISPATCHED) {
                appContext.syncEngineManager.events.collect { if (it.syncEngineEvent.action == SyncEngineAction.SYNC_COMPLETED) completed.incrementAndGet() }
            }
            val engine = appContext.syncEngineManager.getOrCreate(appContext.syncConnectionManager.createSyncConnection(local, "", "+**", 1))

            engine.setEnabled(true)
            // Enabling an engine that is already enabled starts no second pass, so the count stays
            // at 1.
            engine.setEnabled(true)
            // These checks rely on each pass finishing within the 500 ms delay.
            delay(500)
            assertEquals(1, completed.get())
            engine.setEnabled(false)
            // While the engine is disabled, requestSync starts no pass.
            engine.requestSync()
            delay(500)
            assertEquals(1, completed.get())
            // Enabling again is a change, so it runs a pass and raises the count to 2.
            engine.setEnabled(true)
            delay(500)
            assertEquals(2, completed.get())
            counting.cancel()
        }
    }
}
