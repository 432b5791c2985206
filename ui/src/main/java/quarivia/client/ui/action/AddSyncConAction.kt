/*
 * Creates a sync connection between a local path and a remote path in a space. It then
 * reinitializes the session and switches to the sync-connection list.
 */
package quarivia.client.ui.action

import java.nio.file.Path

import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.context.AppContext

data class AddSyncConAction(
    private val localPath: Path,
    private val remotePath: String,
    private val selection: String,
    private val spaceId: Int,
) : UiAction {
    override suspend fun execute(appContext: AppContext, dispatcher: Dispatcher) {
        // The space is loaded first, so a failing load stops before any connection is created.
        val space = appContext.spaceFrontendService.loadSpace(spaceId)
        appContext.syncConnectionManager.createSyncConnection(localPath, remotePath, selection, space.id)
        InitSessionAction().execute(appContext, dispatcher)
        dispatcher.setActiveScreen(ActiveScreen.LIST_SYNC_CONS)
    }
}
