package quarivia.client.ui.view

import java.awt.Window
import java.nio.file.Path
import javax.swing.JFileChooser

/**
 * Asks for a folder over [window]; null when cancelled.
 */
fun selectFolder(window: Window): Path? {
    val chooser = JFileChooser().apply { fileSelectionMode = JFileChooser.DIRECTORIES_ONLY }
    return if (chooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) chooser.selectedFile.toPath() else null
}
