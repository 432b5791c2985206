package quarivia.client.ui.view

import java.awt.Window
import java.nio.file.Path
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Asks for a folder over [window]; null when cancelled. The dialog's modal loop runs in an event of
 * its own, not inside the UI's coroutine dispatch.
 */
suspend fun selectFolder(window: Window): Path? = suspendCoroutine { continuation ->
    SwingUtilities.invokeLater {
        val chooser = JFileChooser().apply { fileSelectionMode = JFileChooser.DIRECTORIES_ONLY }
        continuation.resume(if (chooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) chooser.selectedFile.toPath() else null)
    }
}
