/*
 * Tests the desktop client's controller end to end against a test backend. Each test starts
 * WorldController on a background coroutine with a window factory that draws window content into
 * the test's Compose scene. The test then drives the UI through tags and texts and reads the
 * resulting WorldState through the hooks the controller hands back. The client helper sets up a
 * login and sync connections, can stop the backend stub, and counts completed sync passes from the
 * engine manager's event flow. Its finally block always requests shutdown and waits for the run
 * job. Waiting polls while advancing frames, so the scene keeps recomposing while the client works
 * on other threads.
 */
package quarivia.client.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.InternalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.SkikoComposeUiTest
import java.awt.Window
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import quarivia.TestBackend
import quarivia.client.ui.action.openMgmtUi
import quarivia.client.ui.action.requestShutdown
import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.WorldState
import quarivia.client.ui.window.WindowFactory
import quarivia.client.ui.window.WindowHandle
import quarivia.context.CloudAppContext
import quarivia.core.util.rpc.ApiState
import quarivia.sync.SyncEngineAction

@OptIn(ExperimentalTestApi::class, InternalTestApi::class, InternalComposeUiApi::class)
class WorldControllerTest {
    /**
     * A fresh directory for each test; it is passed to TestBackend.appContext and is the parent of
     * every sync folder the tests create.
     */
    @TempDir
    lateinit var dir: Path

    /** Shows the window's content in the test's scene instead of a window. */
    private class TestWindowFactory : WindowFactory {
        /**
         * Holds the open window's composable, or null while no window is open; being Compose
         * state, a change here recomposes the scene's setContent, so opening and closing a window
         * shows or clears it.
         */
        val content = mutableStateOf<(@Composable (() -> Window) -> Unit)?>(null)
        /**
         * Keeps the controller's close callback so a test can act as if the user closed the
         * window; before any window is created it does nothing.
         */
        var requestClose: () -> Unit = {}

        override fun createWindow(
            createContent: @Composable (window: () -> Window) -> Unit,
            onCloseRequested: () -> Unit,
            onClosed: () -> Unit,
        ): WindowHandle {
            content.value = createContent
            requestClose = onCloseRequested
            return object : WindowHandle {
                /**
                 * Clears the scene before calling onClosed, so tests can assert that content is
                 * null once the client has shut down.
                 */
                override fun close() {
                    content.value = null
                    onClosed()
                }
            }
        }
    }

    /**
     * Bundles what a test body needs: the UI to drive, the controller's hooks and its run job, the
     * app context for checking results, and a reader for the count of completed sync passes.
     */
    private class Client(
        val ui: ComposeUiTest,
        val hooks: WorldController.TestHooks,
        val windows: TestWindowFactory,
        val run: Job,
        val appContext: CloudAppContext,
        val syncCompleted: () -> Int,
    ) {
        /**
         * Reads the store on every access, so each poll sees the latest state.
         */
        val state: WorldState get() = hooks.stateStore.state

        /** The test library's own waitUntil does not end at its timeout. */
        fun waitUntil(condition: () -> Boolean) {
            // Allows 10 seconds; on a timeout the failure message includes the current state.
            val end = System.currentTimeMillis() + 10_000
            while (!condition()) {
                assertTrue(System.currentTimeMillis() < end) { "timed out in $state" }
                // Advancing one frame lets the scene recompose and run the work queued on its test
                // dispatcher; the short sleep gives the client's own threads time to progress.
                ui.mainClock.advanceTimeByFrame()
                Thread.sleep(10)
            }
        }

        fun waitForState(predicate: (WorldState) -> Boolean) = waitUntil { predicate(state) }

        /**
         * Matches substrings and succeeds as soon as at least one node holds the text.
         */
        fun waitForText(text: String) = waitUntil { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

        /**
         * withTimeout throws if the controller's run job has not ended within 10 seconds.
         */
        fun waitForShutdown() = runBlocking { withTimeout(10_000) { run.join() } }
    }

    /**
     * Runs the client with a logged-in [email] (none: logged out) and these sync connections'
     * folders, each holding a file a.txt.
     */
    private fun client(email: String?, folders: List<String> = listOf(), backendDown: Boolean = false, test: suspend Client.() -> Unit) =
        // The scene's coroutines run on its UI thread: the default test dispatcher would run them
        // on whichever thread resumes them, such as the client's.
        SkikoComposeUiTest(semanticsOwnerListener = null, coroutineDispatcher = StandardTestDispatcher()).runTest {
            // use closes the app context after the test body and its shutdown have finished.
            TestBackend.appContext(dir).use { appContext ->
                runBlocking { email?.let { appContext.userManagement.login(it, TestBackend.PASSWORD) } }
                // The selection "+**" takes every file in each folder.
                folders.forEach { appContext.syncConnectionManager.createSyncConnection(folder(it), "", "+**", 1) }
                // The stub is stopped only after login and the connections are in place, because
                // both of those steps need the backend.
                if (backendDown) TestBackend.stub.stop()
                val syncCompleted = AtomicInteger()
                // The counter is launched before the controller so it also counts passes the
                // controller starts at once; because it runs in GlobalScope, it has to be
                // cancelled explicitly in the finally block.
                val counting = GlobalScope.launch {
                    appContext.syncEngineManager.events.collect { if (it.syncEngineEvent.action == SyncEngineAction.SYNC_COMPLETED) syncCompleted.incrementAndGet() }
                }
                val windows = TestWindowFactory()
                // Screens get a window getter that throws, so any screen that needs a real AWT
                // window fails the test.
                setContent { windows.content.value?.invoke { error("no window in tests") } }
                // The controller passes its TestHooks to the callback given to run; the test
                // blocks on this deferred until they arrive.
                val hooks = CompletableDeferred<WorldController.TestHooks>()
                val run = GlobalScope.launch {
                    WorldController(retrySeconds = 1, windowFactory = windows).run(appContext) { hooks.complete(it) }
                }
                val client = Client(this, runBlocking { hooks.await() }, windows, run, appContext) { syncCompleted.get() }
                try {
                    runBlocking { client.test() }
                } finally {
                    // Requesting shutdown through the state ends the run job even after a failed
                    // assertion, so neither the controller nor the app context outlives the test.
                    client.hooks.dispatcher.updateState("test done") { copy(shutdownRequested = true) }
                    client.waitForShutdown()
                    counting.cancel()
                }
            }
        }

    /**
     * Each folder gets a file a.txt with content "a", so a sync pass always has one file to
     * report.
     */
    private fun folder(name: String): Path = dir.resolve(name).also {
        Files.createDirectories(it)
        Files.writeString(it.resolve("a.txt"), "a")
    }

    @Test
    fun `login shows the backend's message on a wrong entry and leads on with the right one`() = client(null) {
        waitForText("Please login")
        ui.onNodeWithTag("submit").performClick()
        waitForText("Email and password must not be empty")
        ui.onNodeWithText("OK").performClick()
        ui.onNodeWithTag("email").performTextInput("user1@example.com")
        ui.onNodeWithTag("password").performTextInput("wrong")
        ui.onNodeWithTag("submit").performClick()
        waitForText("Wrong email or password")
        ui.onNodeWithText("Login error").assertExists()
        ui.onNodeWithText("OK").performClick()
        // Dismissing the error dialog leaves the client on the login screen.
        assertEquals(ActiveScreen.LOGIN, state.activeScreen)

        ui.onNodeWithTag("password").performTextReplacement(TestBackend.PASSWORD)
        ui.onNodeWithTag("submit").performClick()
        waitForText("Add sync connection")
        assertTrue(state.loggedIn)
        assertEquals(listOf(true), appContext.spaceFrontendService.listSpaces().map { it.defaultSpace })
    }

    @Test
    fun `closing the login window ends the client`() = client(null) {
        waitForText("Please login")
        windows.requestClose()
        waitForShutdown()
        assertNull(windows.content.value)
    }

    @Test
    fun `a stored login skips the login screen, the window closes to the tray and opens again`() = client("user2@example.com", listOf("One")) {
        waitForState { it.sessionReady && it.loggedIn }
        // With a stored login no window opens by itself; the management UI appears only after
        // openMgmtUi.
        assertNull(windows.content.value)
        hooks.dispatcher.openMgmtUi()
        waitForText(dir.resolve("One").toString())

        windows.requestClose()
        waitUntil { windows.content.value == null }
        assertEquals(ActiveScreen.NONE, state.activeScreen)
        // After this pause the client has had time to end if closing the window had ended it; it
        // must instead still be running with a working tray icon.
        Thread.sleep(1500)
        assertTrue(state.trayIconWorking)
        assertFalse(run.isCompleted)

        hooks.dispatcher.openMgmtUi()
        waitForText(dir.resolve("One").toString())
    }

    @Test
    fun `adding a sync connection shows its pass in the status line until 4 s after it completed`() = client("user3@example.com") {
        waitForState { it.sessionReady }
        waitForText("Add sync connection")
        val docs = folder("Docs")
        // The path lies under the file a.txt, so it cannot be a directory and creating the
        // connection fails with the error dialog.
        ui.onNodeWithText("Local directory").performTextReplacement(docs.resolve("a.txt/sub").toString())
        ui.onNodeWithText("Create").performClick()
        waitForText("Sorry, this didn't work")
        ui.onNodeWithText("OK").performClick()

        ui.onNodeWithText("Local directory").performTextReplacement(docs.toString())
        ui.onNodeWithText("Create").performClick()
        // The status line names each file while the pass is running.
        waitForText("Checked a.txt")
        assertEquals(ActiveScreen.LIST_SYNC_CONS, state.activeScreen)
        // Once the connection has no current event, the status line falls back to "Up to date".
        waitUntil { state.syncConnections.single().currentSyncEvent == null }
        waitForText("Up to date")
    }

    @Test
    fun `the overview switches, deletes after Yes, shows the version and shuts down after Yes`() =
        client("user4@example.com", listOf("One", "Two")) {
            waitForState { it.sessionReady }
            hooks.dispatcher.openMgmtUi()
            waitForText(dir.resolve("Two").toString())

            // The first toggle belongs to connection One, so only its enabled flag changes to
            // false.
            ui.onAllNodes(isToggleable()).onFirst().performClick()
            waitForText("Disabled")
            assertEquals(listOf(false, true), appContext.syncConnectionManager.list().map { it.enabled })

            // Index 1 is the delete button of the second connection, Two.
            ui.onAllNodesWithContentDescription("Delete Sync Configuration")[1].performClick()
            ui.onNodeWithText("Yes").performClick()
            waitUntil { ui.onAllNodesWithText(dir.resolve("Two").toString()).fetchSemanticsNodes().isEmpty() }
            assertEquals(listOf(dir.resolve("One")), appContext.syncConnectionManager.list().map { it.localDir })

            ui.onNodeWithContentDescription("Main menu").performClick()
            // The menu may still be opening, so the assertion is retried until the version text is
            // displayed.
            waitUntil { ui.onNodeWithText("Quarivia client 1.0.0").runCatching { assertIsDisplayed() }.isSuccess }
            ui.onNodeWithText("Shutdown QuariVia").performClick()
            ui.onNodeWithText("Yes").performClick()
            waitForShutdown()
            assertNull(windows.content.value)
        }

    @Test
    fun `offline while the backend is unreachable, back by itself after the retry with a sync on every engine`() =
        client("user5@example.com", listOf("One"), backendDown = true) {
            // The stub is down from the start, so the client reports the backend as unreachable
            // rather than failing.
            waitForState { it.apiState == ApiState.UNREACHABLE }
            hooks.dispatcher.openMgmtUi()
            waitForText("cannot be reached")
            // Records the pass count before the backend returns, so the check below requires a new
            // pass after reconnecting.
            val passes = syncCompleted()

            TestBackend.stub.start()
            waitForState { it.sessionReady && it.apiState == ApiState.OKAY }
            waitForText(dir.resolve("One").toString())
            waitUntil { syncCompleted() > passes }
        }

    @Test
    fun `a shutdown ends the client while offline with a retry pending`() = client("user7@example.com", backendDown = true) {
        waitForState { it.apiState == ApiState.UNREACHABLE }
        try {
            hooks.dispatcher.requestShutdown()
            waitForShutdown()
        } finally {
            // TestBackend.stub is shared, so it is restarted even if the shutdown fails; this
            // keeps the backend up for the tests that follow.
            TestBackend.stub.start()
        }
    }
}
