/*
 * STAND-IN: a real sync engine, transferring files between the local folder and the remote space,
 * would outgrow all its callers. This one walks the local folder, reports every file that the
 * selection takes and transfers nothing.
 */
package quarivia.sync

import java.nio.file.Files
import kotlin.io.path.isRegularFile
import kotlin.io.path.relativeTo
import kotlin.streams.toList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import quarivia.sync.syncconnection.SyncConnection

class SyncEngine(
    private val syncConnection: SyncConnection,
    private val scope: CoroutineScope,
    private val emit: suspend (SyncEngineEvent) -> Unit,
) {
    private val selection = Selection(syncConnection.selection)
    private var enabled = false
    private var pass: Job? = null

    /**
     * Acts only on a change: enabling starts a pass, disabling stops it.
     */
    @Synchronized
    fun setEnabled(value: Boolean) {
        if (value == enabled) return
        enabled = value
        if (value) startPass() else pass?.cancel()
    }

    /**
     * Starts a pass when enabled and none is running.
     */
    @Synchronized
    fun requestSync() {
        if (enabled && pass?.isActive != true) startPass()
    }

    private fun startPass() {
        pass = scope.launch {
            val localDir = syncConnection.localDir
            val files = Files.walk(localDir).use { paths -> paths.filter { it.isRegularFile() }.sorted().toList() }
            files.map { it.relativeTo(localDir).joinToString("/") }
                .filter { selection.takes(it) }
                .forEach { emit(SyncEngineEvent(SyncEngineAction.FILE_CHECKED, it)) }
            emit(SyncEngineEvent(SyncEngineAction.SYNC_COMPLETED))
        }
    }
}

// Comma-separated rules such as the add screen's default: `+` takes, `-` leaves out, the last
// matching rule wins. In a pattern `**` matches anything, `*` and `?` stay within one folder.
class Selection(selection: String) {
    private val rules = selection.split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { rule ->
        (rule[0] == '+') to globToRegex(rule.substring(1))
    }

    fun takes(relativePath: String): Boolean = rules.lastOrNull { it.second.matches(relativePath) }?.first ?: false

    private fun globToRegex(glob: String): Regex {
        val regex = StringBuilder()
        var i = 0
        while (i < glob.length) {
            when {
                glob.startsWith("**", i) -> { regex.append(".*"); i++ }
                glob[i] == '*' -> regex.append("[^/]*")
                glob[i] == '?' -> regex.append("[^/]")
                else -> regex.append(Regex.escape(glob[i].toString()))
            }
            i++
        }
        return Regex(regex.toString())
    }
}
