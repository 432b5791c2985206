/*
 * Runs one command-line command against the services in the app context and reports the outcome
 * through the log. Login stores the returned session; the other commands list, add, remove, enable
 * or disable sync connections. A wrong command or argument count prints the usage.
 * StandardException failures are logged instead of thrown, and everything blocks the calling
 * thread.
 */
package quarivia.client.cli

import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.slf4j.LoggerFactory
import quarivia.context.AppContext
import quarivia.core.util.error.StandardException
import quarivia.sync.syncconnection.SyncConnection

/**
 * The command-line face of the client.
 */
object ClientCli {
    private val log = LoggerFactory.getLogger(ClientCli::class.java)

    private const val DEFAULT_SELECTION = "+**,-.**,-**/.**,-**/*.tmp"

    private val usage = """
        Usage: <command> [arguments]
          login EMAIL PASSWORD
          list
          add LOCAL_DIR [REMOTE_DIR] [SELECTION] [SPACE_ID]
          remove ID
          enable ID
          disable ID
    """.trimIndent()

    fun execute(appContext: AppContext, args: Array<String>) = runBlocking {
        // first() throws on an empty array, so callers must pass at least the command.
        val command = args.first()
        val arguments = args.drop(1)
        // Set only when there is exactly one argument that parses as an Int: "remove 3" gives 3,
        // while "remove x" or "remove 3 4" gives null and falls through to the usage text.
        val id = arguments.singleOrNull()?.toIntOrNull()
        try {
            when {
                command == "login" && arguments.size == 2 -> {
                    val session = appContext.userManagement.login(arguments[0], arguments[1])
                    appContext.sessionStore.setSession(session)
                    log.info("Logged in as ${session.email}")
                }
                command == "list" && arguments.isEmpty() -> {
                    val syncConnections = appContext.syncConnectionManager.list()
                    if (syncConnections.isEmpty()) log.info("No sync connections")
                    syncConnections.forEach { log.info(describe(it)) }
                }
                command == "add" && arguments.size in 1..4 -> {
                    val spaceFrontendService = appContext.spaceFrontendService
                    // Space choice: a numeric fourth argument loads that space. Otherwise the
                    // first listed space is used, and a new default, automatically created space
                    // is made only when the account has none. A non-numeric fourth argument falls
                    // back the same way.
                    val space = arguments.getOrNull(3)?.toIntOrNull()?.let { spaceFrontendService.loadSpace(it) }
                        ?: spaceFrontendService.listSpaces().firstOrNull() ?: spaceFrontendService.createSpace(true, true)
                    val syncConnection = appContext.syncConnectionManager.createSyncConnection(
                        Path.of(arguments[0]),
                        arguments.getOrElse(1) { "" },
                        arguments.getOrElse(2) { DEFAULT_SELECTION },
                        space.id,
                    )
                    log.info("Added ${describe(syncConnection)}")
                }
                command == "remove" && id != null -> {
                    appContext.syncConnectionManager.removeSyncConnection(id)
                    log.info("Removed sync connection $id")
                }
                command in setOf("enable", "disable") && id != null -> {
                    val syncConnection = appContext.syncConnectionManager.modifySyncConnection(id, enabled = command == "enable")
                    log.info(describe(syncConnection))
                }
                else -> log.info(usage)
            }
        } catch (e: StandardException) {
            log.error(e.details ?: e.toString())
        }
    }

    private fun describe(sc: SyncConnection) =
        "${sc.id}: ${sc.localDir} -> space ${sc.spaceId}:/${sc.spaceDir} [${sc.selection}]" + if (sc.enabled) "" else " (disabled)"
}
