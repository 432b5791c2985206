/*
 * Runs the client's UI session: it builds a state store and dispatcher, starts observers that turn
 * sync engine events, API state changes and tray icon clicks into dispatched actions, and
 * registers actors that react to store changes by enabling sync engines, requesting syncs and
 * opening or closing the management window. run starts the session with InitSessionAction and
 * suspends until shutdownRequested is true, then cancels the observers, disables the sync engines
 * and cancels pending child work. The observer scope is not a child of run's scope, so it has to
 * be cancelled explicitly.
 */
package quarivia.client.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import java.awt.Window
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import quarivia.client.ui.action.InitSessionAction
import quarivia.client.ui.action.StoreSyncEventAction
import quarivia.client.ui.action.closeMgmtUi
import quarivia.client.ui.action.openMgmtUi
import quarivia.client.ui.action.requestShutdown
import quarivia.client.ui.action.setApiState
import quarivia.client.ui.state.AccountState
import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.WorldState
import quarivia.client.ui.state.dispatcher.DefaultDispatcher
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.client.ui.state.store.StateStore
import quarivia.client.ui.trayicon.ClientStatus
import quarivia.client.ui.trayicon.TrayIconControl
import quarivia.client.ui.view.RootScreen
import quarivia.client.ui.window.DefaultWindowFactory
import quarivia.client.ui.window.WindowFactory
import quarivia.client.ui.window.WindowHandle
import quarivia.context.AppContext
import quarivia.core.util.rpc.ApiState

/**
 * retrySeconds is handed to InitSessionAction, and windowFactory can be swapped so the management
 * window can be created without a real desktop window.
 */
class WorldController(
    private val retrySeconds: Long = 60L,
    private val windowFactory: WindowFactory = DefaultWindowFactory(),
) {
    val log: Logger = LoggerFactory.getLogger(javaClass.name)

    private val initialState = WorldState(
        accountState = AccountState(licenseInfos = listOf()),
        apiState = ApiState.OKAY,
        syncConnections = listOf(),
        activeScreen = ActiveScreen.NONE,
        loggedIn = false,
        shutdownRequested = false,
    )

    /**
     * Passed to notifyTestHooks before any observer or actor is registered, so a caller can reach
     * the store and dispatcher from the very start.
     */
    data class TestHooks(
        val stateStore: StateStore,
        val dispatcher: Dispatcher,
    )


    suspend fun run(appContext: AppContext, notifyTestHooks: (TestHooks) -> Unit = {}) = withContext(Dispatchers.Default) {
        // The store runs in the scope of this withContext block, so its coroutines are children
        // that the finally block cancels.
        val stateStore = StateStore(this, startState = initialState)
        val dispatcher = DefaultDispatcher(appContext, stateStore::applyUpdate)
        notifyTestHooks(TestHooks(stateStore, dispatcher))

        val observers = registerObservers(appContext, dispatcher, stateStore::state)
        try {
            registerSyncEngineEnabledActor(appContext, stateStore)
            registerApiStateActor(appContext, stateStore)
            registerGuiOpenCloseActor(dispatcher, stateStore)

            dispatcher.runUiAction(InitSessionAction(retrySeconds, this))

            // Suspends until something requests shutdown: the tray menu, the JVM shutdown hook,
            // the GUI actor, or any action that sets the flag.
            stateStore.waitFor { it.shutdownRequested }
        } finally {
            log.debug("Shutting down")
            observers.cancel() // stop listening to events
            // Disables every engine still listed in the state, because the change actor only
            // disables them when syncConnections itself changes.
            stateStore.state.syncConnections.forEach { appContext.syncEngineManager.getOrCreate(it.syncConnection).setEnabled(false) }
            // withContext waits for all children before returning, so without this a pending child
            // would keep run from finishing.
            coroutineContext.cancelChildren() // a pending retry of InitSessionAction
        }
    }

    private fun registerObservers(
        appContext: AppContext,
        dispatcher: Dispatcher,
        getState: () -> WorldState
    ): CoroutineScope {
        // Deliberately a separate scope rather than a child of run, so it lives until
        // observers.cancel() in run's finally block.
        val scope = CoroutineScope(Dispatchers.Default + CoroutineName("observe"))
        scope.launchSyncEngineObserver(appContext, dispatcher)
        scope.launchApiStateObserver(appContext, dispatcher)
        scope.launchTrayIcon(dispatcher, getState)

        // A JVM shutdown sets shutdownRequested, which releases the waitFor in run so its cleanup
        // runs. A new hook is added on each call.
        Runtime.getRuntime().addShutdownHook(Thread { dispatcher.requestShutdown() })
        return scope
    }

    private fun registerSyncEngineEnabledActor(
        appContext: AppContext,
        stateStore: StateStore,
    ) {
        // An engine stays enabled only while its connection is enabled and no shutdown has been
        // requested.
        stateStore.onChange({ it.syncConnections }) { state, _ ->
            state.syncConnections.forEach { scState ->
                appContext.syncEngineManager.getOrCreate(scState.syncConnection).setEnabled(
                    scState.syncConnection.enabled && !state.shutdownRequested
                )
            }
        }
    }

    private fun registerApiStateActor(appContext: AppContext, stateStore: StateStore) {
        // trigger sync whenever the api state becomes okay
        stateStore.onChange({ it.apiState }) { statePayload, _ ->
            if (statePayload.apiState == ApiState.OKAY) {
                // list() yields pairs whose second element is the engine, so every known engine
                // gets a sync request, not only those in the state.
                appContext.syncEngineManager.list().forEach { it.second.requestSync() }
            }
        }
    }


    private fun registerGuiOpenCloseActor(
        dispatcher: Dispatcher,
        stateStore: StateStore,
    ) {
        // Holds the one open window, if any; it is read and written only inside this callback.
        var mgmtUi: WindowHandle? = null
        stateStore.onChange({ it.activeScreen }) { state, previousState ->
            when (state.activeScreen) {
                ActiveScreen.NONE -> {
                    if (mgmtUi != null) {
                        log.debug("Closing GUI")
                        mgmtUi?.close()
                        mgmtUi = null
                        // For example, going from LOGIN to NONE with a window open closes the
                        // window and then ends the client.
                        if (previousState.activeScreen == ActiveScreen.LOGIN) {
                            log.debug("Logged out - shutting down")
                            dispatcher.requestShutdown()
                        }
                        // The tray icon is what dispatches openMgmtUi, so without it a closed
                        // window could not be reopened.
                        if (!state.trayIconWorking) {
                            log.debug("Tray not working - shutting down")
                            dispatcher.requestShutdown()
                        }
                    }
                }

                else -> {
                    // Any screen other than NONE opens a window only when none is open, so
                    // switching between screens reuses the same window.
                    if (mgmtUi == null) mgmtUi = createManagementWindow(dispatcher, stateStore)
                }
            }
        }
    }

    internal fun createManagementWindow(
        dispatcher: Dispatcher,
        stateStore: StateStore
    ): WindowHandle {
        log.debug("Opening management UI")
        // Seeded with the current state so the first composition shows real data before any update
        // arrives.
        val composeState = mutableStateOf(stateStore.state)
        val updateComposeState: suspend (WorldState, WorldState) -> Unit = { newState, _ ->
            composeState.value = newState
        }
        // The observer feeds every store update into Compose state and is removed again in
        // onClosed, when the window goes away.
        stateStore.addObserver(updateComposeState)
        val content: @Composable (getWindow: () -> Window) -> Unit = { getWindow ->
            RootScreen(dispatcher, composeState.value, getWindow)
        }
        // onClosed removes the observer, so a closed window stops receiving state updates.
        return windowFactory.createWindow(
            createContent = content,
            onCloseRequested = { dispatcher.closeMgmtUi() },
            onClosed = { stateStore.removeObserver(updateComposeState) }
        )
    }

    private fun CoroutineScope.launchSyncEngineObserver(
        appContext: AppContext,
        dispatcher: Dispatcher,
    ) = launch {
        appContext.syncEngineManager.events.collect { eventWithScId ->
            log.debug("Received syncEngineEvent: {}", eventWithScId.syncEngineEvent)
            // Each event becomes an action, and the collector's own coroutine scope is passed to
            // it.
            dispatcher.runUiAction(StoreSyncEventAction(eventWithScId.syncEngineEvent, eventWithScId.syncConId, this@launch))
        }
    }

    private fun CoroutineScope.launchApiStateObserver(
        appContext: AppContext,
        dispatcher: Dispatcher,
    ) = launch {
        appContext.apiStateEventBus.collect { apiState ->
            dispatcher.setApiState(apiState)
        }
    }

    private fun CoroutineScope.launchTrayIcon(
        dispatcher: Dispatcher,
        getState: () -> WorldState
    ) = launch {
        val trayIconControl = TrayIconControl(this, { dispatcher.openMgmtUi() }, { dispatcher.requestShutdown() })
        try {
            trayIconControl.runControlLoop {
                // With the user logged in and the API OKAY, a connection that has a
                // currentSyncEvent gives WORKING and none gives READY. Being logged out or any
                // other API state gives OFF.
                getState().let { state ->
                    if (!state.loggedIn || state.apiState != ApiState.OKAY) ClientStatus.OFF
                    else {
                        val isClientActive = state.syncConnections.any { it.currentSyncEvent != null }
                        if (isClientActive) ClientStatus.WORKING else ClientStatus.READY
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the observer scope ends this coroutine instead of being
            // logged as a tray failure.
            throw e
        } catch (t: Throwable) {
            log.error("Tray icon failed", t)
            // Once the flag is false, the GUI actor shuts down the client the next time the window
            // closes.
            dispatcher.updateState("Tray not working") { it.copy(trayIconWorking = false) }
        }
    }
}
