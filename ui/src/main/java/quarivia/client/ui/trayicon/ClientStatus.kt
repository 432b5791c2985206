/*
 * The three client states the tray icon shows, one icon each.
 */
package quarivia.client.ui.trayicon

enum class ClientStatus {
    OFF,
    READY,
    WORKING,
}
