/*
 * Logs a user in: the session from userManagement.login is stored in sessionStore,
 * InitSessionAction runs, and then the active screen is set; if login throws, none of these steps
 * run.
 */
package quarivia.client.ui.action

import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.context.AppContext

data class LoginAction(
    private val email: String,
    private val password: String
) : UiAction {
    override suspend fun execute(appContext: AppContext, dispatcher: Dispatcher) {
        return appContext.userManagement.login(email, password).let { session ->
            appContext.sessionStore.setSession(session)

            // Init session
            InitSessionAction().execute(appContext, dispatcher)

            dispatcher.updateState(this.toString()) {
                it.copy(
                    activeScreen = if (it.syncConnections.isEmpty()) {
                        ActiveScreen.ADD_SYNC_CON
                    } else {
                        ActiveScreen.LIST_SYNC_CONS
                    }
                )
            }
        }
    }

    // The description is handed to the dispatcher, so the password is masked
    override fun toString(): String = "LoginAction(email=$email, password=***)"
}
