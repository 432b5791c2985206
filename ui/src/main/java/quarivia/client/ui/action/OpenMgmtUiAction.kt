/*
 * Opens the management UI by picking a first screen, but only when no screen is active; an already
 * open screen is left unchanged.
 */
package quarivia.client.ui.action

import org.slf4j.LoggerFactory
import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.context.AppContext

class OpenMgmtUiAction : UiAction {
    private val log = LoggerFactory.getLogger(javaClass.name)

    override suspend fun execute(appContext: AppContext, dispatcher: Dispatcher) {
        log.debug("Open mgmt UI requested")

        // Read once, before the state update, so the lambda below sees a fixed value.
        val loginConfigured = appContext.credentialStore.isLoginConfigured()

        dispatcher.updateState(this.toString()) {
            if (it.activeScreen == ActiveScreen.NONE) {
                val activeScreen: ActiveScreen = when {
                    // LOGIN needs both conditions; for example, loggedIn false with a configured
                    // login and no connections falls through to ADD_SYNC_CON.
                    !it.loggedIn && !loginConfigured -> ActiveScreen.LOGIN
                    it.syncConnections.isEmpty() -> ActiveScreen.ADD_SYNC_CON
                    else -> ActiveScreen.LIST_SYNC_CONS
                }
                log.debug("Setting active screen to $activeScreen")
                return@updateState it.copy(activeScreen = activeScreen)
            }

            return@updateState it
        }
    }
}
