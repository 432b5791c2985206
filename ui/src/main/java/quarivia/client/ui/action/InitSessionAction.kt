/*
 * Starts a UI session. Without a configured login it shows the login screen. Otherwise it loads
 * sync connections into state, restores the session and lists spaces, creating one if none exist,
 * then sets account state, marks the session ready and logs in. An UnavailableException schedules
 * a rerun of the whole action on workScope after retrySeconds, and with no workScope nothing is
 * retried.
 */
package quarivia.client.ui.action

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import quarivia.client.ui.state.AccountState
import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.SyncConnectionState
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.context.AppContext
import quarivia.core.space.backend.api.Space
import quarivia.core.space.frontend.SpaceFrontendService
import quarivia.core.util.error.UnavailableException
import quarivia.sync.syncconnection.SyncConnection

/**
 * retrySeconds is turned into milliseconds for delay, so the default of 60 waits 60000 ms.
 */
class InitSessionAction(private val retrySeconds: Long = 60, private val workScope: CoroutineScope? = null)
  : UiAction {

  val log: Logger = LoggerFactory.getLogger(javaClass.name)

  override suspend fun execute(appContext: AppContext, dispatcher: Dispatcher) {

    if (!appContext.credentialStore.isLoginConfigured()) {
      log.debug("Login needed")
      dispatcher.setActiveScreen(ActiveScreen.LOGIN)
      return
    }

    log.debug("Loading sync cons")
    val syncConEntities: List<SyncConnection> = appContext.syncConnectionManager.list()
    dispatcher.updateState("Set sync cons") { state ->
      val syncConnections =
        syncConEntities.map { syncConnection: SyncConnection ->
          val orgScState = state.syncConnections.firstOrNull{it.syncConnection.id == syncConnection.id}
          // Keeps any existing UI state for a connection with the same id and replaces only its
          // SyncConnection; new ids get a fresh state.
          orgScState?.copy(syncConnection = syncConnection) ?: SyncConnectionState(syncConnection)
        }
      state.copy(syncConnections = syncConnections)
    }

    log.debug("Preparing session")
    try {
      val session = appContext.sessionStore.getSessionOrNull()
      if (session == null) {
        dispatcher.setActiveScreen(ActiveScreen.LOGIN)
        return
      }

      val spaces = getOrInitSpaces(appContext.spaceFrontendService)
      dispatcher.updateState("Initialize post action") { wState ->
        wState.copy(
          accountState = AccountState(spaces = spaces),
          activeScreen = if (wState.syncConnections.isEmpty()) ActiveScreen.ADD_SYNC_CON else wState.activeScreen,
          sessionReady = true
        )
      }
      dispatcher.setLoggedIn(true)
    } catch (e: UnavailableException) {
      log.warn("Restoring session failed ($e)")
      // Rerun this whole action after the retry delay
      workScope?.launch{
        log.debug("Will retry initialization in $retrySeconds seconds")
        delay(retrySeconds * 1000)
        dispatcher.runUiAction(this@InitSessionAction)
      }
    }
  }

  private suspend fun getOrInitSpaces(spaceFrontendService: SpaceFrontendService): List<Space> {
    val spaces = spaceFrontendService.listSpaces()
    if (spaces.isNotEmpty()) {
      return spaces
    }
    // With no spaces, one is created and returned as the only element.
    return listOf(spaceFrontendService.createSpace(true, true))
  }
}
