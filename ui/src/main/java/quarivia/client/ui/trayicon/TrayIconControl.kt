/*
 * Shows a tray icon whose image follows the client status, polled once a second, and turns the
 * menu entries into open and quit requests. Icons are PNG resources copied to temporary files, one
 * per status, which are deleted when the JVM exits.
 */
package quarivia.client.ui.trayicon

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import quarivia.platform.trayicon.TrayIconFactory

/**
 * Shows the tray icon of the client's status; its menu opens the window or quits.
 */
class TrayIconControl(
    private val scope: CoroutineScope,
    private val openRequest: suspend () -> Unit,
    private val quitRequest: () -> Unit,
) {
    /**
     * Runs until cancelled, checking the status about once a second; a failure propagates.
     */
    suspend fun runControlLoop(getStatus: () -> ClientStatus) = withContext(Dispatchers.IO) {
        // All icon files exist before the icon appears, so a status change only points the icon at
        // a ready file.
        val icons = ClientStatus.entries.associateWith { iconFile(it) }
        // The open request suspends, so the menu callback launches it in scope.
        val trayIcon = TrayIconFactory.create("Quarivia", { scope.launch { openRequest() } }, quitRequest)
        var status = getStatus()
        trayIcon.show(icons.getValue(status))
        try {
            while (true) {
                delay(1000)
                val newStatus = getStatus()
                if (newStatus != status) {
                    status = newStatus
                    trayIcon.updateIcon(icons.getValue(status))
                }
            }
        } finally {
            // Runs on cancellation or failure too, so the icon always disappears when the loop
            // ends.
            trayIcon.hide()
        }
    }

    private fun iconFile(status: ClientStatus): Path {
        val file = Files.createTempFile("quarivia-${status.name.lowercase()}", ".png")
        file.toFile().deleteOnExit()
        javaClass.getResourceAsStream("/trayicon/${status.name.lowercase()}.png")!!.use {
            Files.copy(it, file, StandardCopyOption.REPLACE_EXISTING)
        }
        return file
    }
}
