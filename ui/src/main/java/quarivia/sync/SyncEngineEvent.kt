package quarivia.sync

/**
 * What a sync engine reports; [path] is relative to the connection's local folder.
 */
data class SyncEngineEvent(val action: SyncEngineAction, val path: String? = null)

enum class SyncEngineAction(val text: String) {
    FILE_CHECKED("Checked"),
    SYNC_COMPLETED("Sync completed"),
}
