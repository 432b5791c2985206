/*
 * Runs command-line commands against the test backend and checks the lines the command line logs.
 * Each test gets a fresh temporary app data folder and logs in before its steps. Besides the
 * output, it checks what the credential store and the sync connection manager hold afterwards.
 */
package quarivia.client.cli

import java.nio.file.Files
import java.nio.file.Path
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import quarivia.TestBackend
import quarivia.context.AppContext

class ClientCliTest {
    @TempDir
    lateinit var dir: Path

    private val lines = mutableListOf<String>()
    /**
     * Kept in a field so java.util.logging cannot drop the logger and its handler.
     */
    private val logger = Logger.getLogger(ClientCli::class.java.name).apply {
        addHandler(object : Handler() {
            override fun publish(record: LogRecord) {
                // Takes the raw message, without level or time.
                lines += record.message
            }
            override fun flush() {}
            override fun close() {}
        })
    }

    /**
     * Clears first, so each call returns only the lines of that one command.
     */
    private fun AppContext.cli(vararg args: String): List<String> {
        lines.clear()
        ClientCli.execute(this, arrayOf(*args))
        return lines.toList()
    }

    /**
     * A wrong password gives one line and stores nothing. The right one logs in and stores the
     * login under that email.
     */
    @Test
    fun `login checks the password with the backend`() = TestBackend.appContext(dir).use { appContext ->
        assertEquals(listOf("Wrong email or password"), appContext.cli("login", "user6@example.com", "wrong"))
        assertEquals(listOf("Logged in as user6@example.com"), appContext.cli("login", "user6@example.com", "secret"))
        assertEquals("user6@example.com", appContext.credentialStore.getLoginCredentialsOrNull()?.email)
    }

    @Test
    fun `add, disable, enable, list and remove a sync connection`() = TestBackend.appContext(dir).use { appContext ->
        appContext.cli("login", "user6@example.com", "secret")
        val local = dir.resolve("Cli")

        // The space id is chosen by the backend, so only the start and end are checked; the
        // brackets hold the selection used when none is given.
        val added = appContext.cli("add", local.toString(), "remote").single()
        assertTrue(added.startsWith("Added 1: $local -> space ") && added.endsWith(":/remote [+**,-.**,-**/.**,-**/*.tmp]"), added)
        // Adding creates the local folder.
        assertTrue(Files.isDirectory(local))
        assertTrue(appContext.cli("disable", "1").single().endsWith("(disabled)"))
        assertTrue(appContext.cli("list").single().endsWith("(disabled)"))
        assertTrue(appContext.syncConnectionManager.list().single().let { !it.enabled && it.spaceDir == "remote" })
        // Checked through the manager, since the enable output is not compared.
        appContext.cli("enable", "1")
        assertTrue(appContext.syncConnectionManager.list().single().enabled)
        assertEquals(listOf("Removed sync connection 1"), appContext.cli("remove", "1"))
        assertEquals(listOf("No sync connections"), appContext.cli("list"))
    }

    /**
     * Each failing command prints one line and leaves the sync connection file empty.
     */
    @Test
    fun `an unknown command, a missing argument or a backend error changes nothing`() = TestBackend.appContext(dir).use { appContext ->
        appContext.cli("login", "user6@example.com", "secret")

        // "sync" is not a command, so it prints the usage.
        assertTrue(appContext.cli("sync").single().startsWith("Usage:"))
        assertTrue(appContext.cli("add").single().startsWith("Usage:"))
        assertTrue(appContext.cli("enable").single().startsWith("Usage:"))
        // Space 999 does not exist, so the backend's error message is printed and nothing is
        // added.
        assertEquals(listOf("Space 999 not found"), appContext.cli("add", dir.resolve("x").toString(), "", "+**", "999"))
        assertEquals(listOf("Sync connection 5 not found"), appContext.cli("disable", "5"))
        assertTrue(appContext.syncConnectionManager.list().isEmpty())
    }
}
