/*
 * Starts the desktop client in a separate JVM whose home is a temporary folder, then watches its
 * output and log file. The child gets the test backend's URL and the test classpath, so it runs
 * the same code. The tests cover a start and shutdown on a JVM signal, the command line with and
 * without a test user, and the screen previews.
 */
package quarivia.client.ui

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import quarivia.TestBackend

/**
 * Starts the client as a user does, in a JVM of its own with its home in a temporary folder.
 */
class DesktopTest {
    @TempDir
    lateinit var home: Path

    /**
     * Reads the whole log again on each access; before the client has written it, it is empty.
     */
    private val log: String
        get() = home.resolve(".quarivia/logs/quarivia.log").takeIf { Files.exists(it) }?.let { Files.readString(it) } ?: ""

    /**
     * An empty test user counts as unset, because ApplicationProperties turns a blank value into
     * null.
     */
    private fun start(mainClass: String, vararg args: String, testUser: String = ""): Process =
        ProcessBuilder(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Duser.home=$home",
            "-Dquarivia.backendUrl=${TestBackend.stub.url}",
            "-Dquarivia.testUser=$testUser",
            // Under Xvfb Skia's OpenGL attempt fails anyway, and the GL library it leaves loaded can
            // hang the exit after a JVM signal.
            "-Dskiko.renderApi=SOFTWARE",
            "-cp", System.getProperty("java.class.path"),
            mainClass, *args,
        ).redirectErrorStream(true).start()

    /**
     * Waits up to a minute for the process to exit, then drops the SLF4J notice lines. stderr is
     * merged into the same stream.
     */
    private fun Process.output(): List<String> {
        assertTrue(waitFor(60, TimeUnit.SECONDS))
        return inputStream.bufferedReader().readLines().filter { !it.startsWith("SLF4J") }
    }

    /**
     * Polls every 200 ms for up to a minute and fails with the log so far.
     */
    private fun waitForLog(text: String) {
        val end = System.currentTimeMillis() + 60_000
        while (!log.contains(text)) {
            assertTrue(System.currentTimeMillis() < end, "no '$text' in the log:\n$log")
            Thread.sleep(200)
        }
    }

    @Test
    fun `the desktop client starts with the host info and the login window and shuts down on a JVM signal`() {
        val client = start("quarivia.client.ui.DesktopKt")
        // The host info must be logged by the time the window opens.
        waitForLog("Opening management UI")
        assertTrue(log.contains("Java ${System.getProperty("java.version")}"))

        // destroy ends the process with a signal, so the client's shutdown path must still log
        // before the JVM exits.
        client.destroy()
        assertTrue(client.waitFor(15, TimeUnit.SECONDS))
        waitForLog("Graceful shutdown")
        assertTrue(log.contains("Shutting down"))
    }

    @Test
    fun `the command line prints plain lines, and a stored test user stops the start with a logged error`() {
        // This login stores credentials in the temporary home for the next run.
        assertEquals(listOf("Logged in as user8@example.com"), start("quarivia.client.ui.DesktopKt", "login", "user8@example.com", "secret").output())

        // With a test user set, the start fails before the list command runs.
        val refused = start("quarivia.client.ui.DesktopKt", "list", testUser = "user8@example.com").output()

        assertTrue(refused.first().startsWith("Application failed"), refused.toString())
        assertFalse(refused.contains("No sync connections"))
        // Checks the full formatted log line: level padded to seven characters, logger name,
        // message and the stack trace on the next line.
        assertTrue(log.contains("SEVERE  quarivia.client.ui.desktop - Application failed\njava.lang.Exception: Running with test user"))
    }

    @Test
    fun `each screen preview opens a window`() {
        // Each preview class has a main of its own that opens a window.
        val previews = listOf("LoginScreenKt", "OverviewScreenKt", "AddSyncConScreenKt").map { start("quarivia.client.ui.view.$it") }
        Thread.sleep(8000)
        previews.forEach { preview ->
            assertTrue(preview.isAlive) { preview.inputStream.bufferedReader().readText() }
            preview.destroy()
        }
    }
}
