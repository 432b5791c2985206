package quarivia.client.ui.window

import androidx.compose.runtime.Composable

/**
 * Opens the management window: [onCloseRequested] when the user closes it, [onClosed] once it is
 * gone after [WindowHandle.close].
 */
interface WindowFactory {
    fun createWindow(
        createContent: @Composable (window: () -> java.awt.Window) -> Unit,
        onCloseRequested: () -> Unit,
        onClosed: () -> Unit,
    ): WindowHandle
}

interface WindowHandle {
    fun close()
}
