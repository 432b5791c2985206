package quarivia.client.ui.state.dispatcher

import org.slf4j.LoggerFactory
import quarivia.client.ui.action.UiAction
import quarivia.client.ui.state.WorldState
import quarivia.context.AppContext

typealias StateUpdate = WorldState.(WorldState) -> WorldState

/**
 * Takes state updates and UI actions. This base does nothing, for the screen previews.
 */
open class Dispatcher {
    open fun updateState(description: String, update: StateUpdate) {}

    open suspend fun runUiAction(action: UiAction) {}
}

/**
 * Hands updates to the state store and runs each action with the app context.
 */
class DefaultDispatcher(
    private val appContext: AppContext,
    private val applyUpdate: (String, StateUpdate) -> Unit,
) : Dispatcher() {
    private val log = LoggerFactory.getLogger(javaClass.name)

    override fun updateState(description: String, update: StateUpdate) {
        log.debug("Update: {}", description)
        applyUpdate(description, update)
    }

    override suspend fun runUiAction(action: UiAction) {
        log.debug("Action: {}", action)
        action.execute(appContext, this)
    }
}
