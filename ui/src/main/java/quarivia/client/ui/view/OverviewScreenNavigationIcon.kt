/*
 * Menu button for the top bar that opens the scaffold's drawer; opening suspends during its
 * animation, so the click launches it in the given scope.
 */
package quarivia.client.ui.view

import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.ScaffoldState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The top bar's menu button; it opens the drawer.
 */
@Composable
fun overviewScreenNavigationIcon(coroutineScope: CoroutineScope, scaffoldState: ScaffoldState) =
    IconButton(onClick = { coroutineScope.launch { scaffoldState.drawerState.open() } }) {
        // The text is the icon's content description for accessibility.
        Icon(Icons.Default.Menu, "Main menu")
    }
