package quarivia.client.ui.util

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

/**
 * Opens one window showing [content], for looking at a screen on its own.
 */
fun preview(content: @Composable FrameWindowScope.() -> Unit) = application {
    Window(onCloseRequest = ::exitApplication, title = "Quarivia preview") {
        MaterialTheme { content() }
    }
}
