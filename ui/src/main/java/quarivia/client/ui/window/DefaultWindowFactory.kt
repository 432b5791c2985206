/*
 * Opens a desktop Compose window in its own application, launched in GlobalScope, and returns a
 * handle that can shut it down. The close action is stored in a local variable during composition,
 * and the handle reads it, so close does nothing before the application first composes. The
 * window's close button only calls the supplied callback and does not dismiss the window itself.
 */
package quarivia.client.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.launchApplication
import androidx.compose.ui.window.rememberWindowState
import kotlinx.coroutines.GlobalScope
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DefaultWindowFactory : WindowFactory {
    private val log: Logger = LoggerFactory.getLogger(javaClass.name)

    override fun createWindow(
        createContent: @Composable (window: () -> java.awt.Window) -> Unit,
        onCloseRequested: () -> Unit,
        onClosed: () -> Unit,
    ): WindowHandle {
        var closeWindow: (() -> Unit)? = null

        GlobalScope.launchApplication {
            // Ends the whole launched application, then reports the closing through onClosed.
            closeWindow = {
                log.debug("Closing window")
                exitApplication()
                onClosed()
            }

            val state = rememberWindowState(
                width = 900.dp,
                height = 600.dp
            )
            Window(
                title = "Quarivia",
                onCloseRequest = { onCloseRequested() },
                state = state
            ) {
                // The content gets a lambda that returns the AWT window when called.
                createContent { window }
                // remember keeps the same handler instance across recompositions.
                window.exceptionHandler = remember(this@DefaultWindowFactory) {
                    WindowExceptionHandler { e ->
                        log.error("UI error", e)
                        // Rethrowing after logging lets the error still propagate.
                        throw e
                    }
                }
            }
            log.debug("Window opened")
        }
        // Reads the close action lazily, since it is only set once the application has composed
        return object : WindowHandle {
            override fun close() {
                closeWindow?.invoke()
            }
        }
    }
}
