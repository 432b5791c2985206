package quarivia.client.ui.util

import java.awt.GraphicsEnvironment
import java.io.PrintWriter
import java.io.StringWriter
import javax.swing.JOptionPane
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities

object ErrorReporter {
    /**
     * Shows a modal dialog with the error's message and stack trace and waits until it is closed.
     */
    fun showErrorReport(e: Throwable) {
        if (GraphicsEnvironment.isHeadless()) return
        val stackTrace = StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString()
        SwingUtilities.invokeAndWait {
            val details = JScrollPane(JTextArea(stackTrace, 20, 80).apply { isEditable = false })
            JOptionPane.showMessageDialog(null, arrayOf(e.message ?: e.toString(), details), "Quarivia error report", JOptionPane.ERROR_MESSAGE)
        }
    }
}
