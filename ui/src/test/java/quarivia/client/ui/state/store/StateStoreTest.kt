/*
 * Tests StateStore, which applies named update functions to a WorldState and passes each result,
 * together with the previous state, to its observers. addObserver sees every update, including one
 * that changes nothing, while onChange fires only when its selected value differs. Updates are
 * applied asynchronously, so each test waits with waitFor before it asserts.
 */
package quarivia.client.ui.state.store

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import quarivia.client.ui.state.AccountState
import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.ActiveScreen.ADD_SYNC_CON
import quarivia.client.ui.state.ActiveScreen.LIST_SYNC_CONS
import quarivia.client.ui.state.ActiveScreen.LOGIN
import quarivia.client.ui.state.ActiveScreen.NONE
import quarivia.client.ui.state.WorldState
import quarivia.core.util.rpc.ApiState

class StateStoreTest {
    /**
     * The start state is logged out, with no sync connections and no active screen.
     */
    private val start = WorldState(AccountState(), ApiState.OKAY, listOf(), NONE, loggedIn = false, shutdownRequested = false)

    @Test
    fun `changes reach the observers in call order as new and previous, onChange only on a change`() = runBlocking {
        val store = StateStore(this, start)
        val screens = mutableListOf<Pair<ActiveScreen, ActiveScreen>>()
        val loggedInChanges = mutableListOf<Boolean>()
        store.addObserver { new, previous -> screens += new.activeScreen to previous.activeScreen }
        store.onChange({ it.loggedIn }) { new, _ -> loggedInChanges += new.loggedIn }

        store.applyUpdate("login screen") { copy(activeScreen = LOGIN) }
        store.applyUpdate("list screen") { it.copy(activeScreen = LIST_SYNC_CONS) }
        // An unchanged state still reaches plain observers, giving the pair LIST_SYNC_CONS to
        // LIST_SYNC_CONS, but onChange stays silent for it.
        store.applyUpdate("no change") { it }
        store.applyUpdate("logged in") { copy(loggedIn = true) }
        store.waitFor { it.loggedIn }

        assertEquals(listOf(LOGIN to NONE, LIST_SYNC_CONS to LOGIN, LIST_SYNC_CONS to LIST_SYNC_CONS), screens)
        assertEquals(listOf(true), loggedInChanges)
    }

    @Test
    fun `an observer may add and remove observers while it is notified`() = runBlocking {
        val store = StateStore(this, start)
        val calls = mutableListOf<ActiveScreen>()
        lateinit var added: StateObserver
        added = { new, _ ->
            calls += new.activeScreen
            store.removeObserver(added)
        }
        // The observer added during the LOGIN notification is not called for LOGIN. It is called
        // once for LIST_SYNC_CONS and removes itself there, so it misses ADD_SYNC_CON, which
        // leaves calls as just LIST_SYNC_CONS.
        store.addObserver { new, _ -> if (new.activeScreen == LOGIN) store.addObserver(added) }

        listOf(LOGIN, LIST_SYNC_CONS, ADD_SYNC_CON).forEach { screen -> store.applyUpdate("$screen") { copy(activeScreen = screen) } }
        store.waitFor { it.activeScreen == ADD_SYNC_CON }

        assertEquals(listOf(LIST_SYNC_CONS), calls)
    }
}
