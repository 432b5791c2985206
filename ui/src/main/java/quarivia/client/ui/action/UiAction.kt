/*
 * A unit of UI work run with the app context and dispatcher.
 */
package quarivia.client.ui.action

import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.context.AppContext

interface UiAction {
    suspend fun execute(appContext: AppContext, dispatcher: Dispatcher)
}
