/*
 * Shows a form for creating a sync connection and sends it to the dispatcher as an
 * AddSyncConAction. Each field lives in remembered Compose state, so edits survive recomposition.
 * Pressing Create launches a coroutine that clears `isEnabled` while the action runs. That locks
 * the inputs and swaps the button label for a spinner. Any exception is stored and shown in an
 * ErrorDialog until the user dismisses it, and `main` renders the screen in a preview with a
 * single space.
 */
package quarivia.client.ui.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.Checkbox
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.awt.Window
import java.nio.file.Path

import kotlinx.coroutines.launch

import quarivia.client.ui.action.AddSyncConAction
import quarivia.client.ui.action.setActiveScreen
import quarivia.client.ui.common.ErrorDialog
import quarivia.client.ui.common.H1
import quarivia.client.ui.common.HyperlinkText
import quarivia.client.ui.state.AccountState
import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.client.ui.util.preview
import quarivia.core.space.backend.api.Space
import quarivia.sync.io.PlatformFileManager

/**
 * Requires at least one space in `account.spaces`; otherwise the screen throws while composing
 * instead of rendering.
 */
@Composable
fun AddSyncConScreen(
    account: AccountState,
    cancelScreen: ActiveScreen?,
    dispatcher: Dispatcher,
    getWindow: () -> Window,
) {
    // Wiring
    val coroutineScope = rememberCoroutineScope()

    // State
    val isEnabled = remember { mutableStateOf(true) }
    val exception: MutableState<Exception?> = remember { mutableStateOf(null) }
    val firstSpace = account.spaces.firstOrNull()
        ?: throw Exception("No spaces exist")
    // The first space's id only seeds the remembered state, so later changes to `account.spaces`
    // do not reset the chosen id.
    val spaceId = remember { mutableStateOf(firstSpace.id) }
    // The default local directory is computed once, as an absolute path to a fixed subfolder of
    // the platform home directory.
    val localDir = remember { mutableStateOf(PlatformFileManager.getInstance().homeDir.resolve("Quarivia").toAbsolutePath().toString()) }
    val remoteDir = remember { mutableStateOf("") }
    // The default selection text is not parsed here; it goes to the action unchanged.
    val selection = remember { mutableStateOf("+**,-.**,-**/.**,-**/*.tmp") }
    val showAdvancedOptions = remember { mutableStateOf(false) }

    Column (
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ){
        // `isEnabled` is cleared before the action runs and set again after it, on success or on
        // any caught Exception, so the form only stays locked while a submission is in flight.
        fun submit() = coroutineScope.launch {
            isEnabled.value = false
            // Clearing the previous error first closes a stale dialog before the new attempt
            // starts.
            exception.value = null

            try {
                // `Path.of` is evaluated inside the try, so a malformed local path raises an
                // InvalidPathException that ends up in the error dialog.
                dispatcher.runUiAction(
                    AddSyncConAction(
                        Path.of(localDir.value),
                        remoteDir.value,
                        selection.value,
                        spaceId.value,
                    ))
            } catch (e: Exception) {
                // Setting the state recomposes the screen and shows the ErrorDialog; its dismiss
                // callback sets it back to null.
                exception.value = e
            }
            isEnabled.value = true
        }

        // Header
        H1("Add sync connection")

        // Exception dialog
        exception.value?.let { e ->
            ErrorDialog(
                title = "Sorry, this didn't work",
                text = e.message ?: e.toString(),
            ) { exception.value = null }
        }

        // Main
        Text("Please select which of the folders on your computer should be synced with your cloud storage. We call this a sync connection.")

        // If there is more than one space, the user must specify which space to sync with
        if (account.spaces.size > 1) {
            Text("Specify the space")
            // With exactly one space this field is hidden and the first space's id is submitted.
            // Any parsable integer is accepted, even one matching no listed space. An empty input
            // also fails `toIntOrNull`, so deleting the last digit of "7" leaves the id at 7.
            OutlinedTextField(
                value = spaceId.value.toString(),
                // Non-numeric input is ignored instead of crashing
                onValueChange = { it.toIntOrNull()?.let { id -> spaceId.value = id } },
                enabled = isEnabled.value,
                label = { Text("Space ID") },
            )
        }

        Row (
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ){
            // Local path
            OutlinedTextField(
                value = localDir.value,
                onValueChange = { localDir.value = it },
                enabled = isEnabled.value,
                label = { Text("Local directory") },
            )

            // Folder picker
            Button(
                onClick = {
                    coroutineScope.launch {
                        // A null result means no folder was chosen, and the typed path is kept.
                        selectFolder(getWindow())?.let { localDir.value = it.toString() }
                    }
                },
            ) { Text("...") }
        }

        // Advanced options toggle
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ){
            Checkbox(
                checked= showAdvancedOptions.value,
                onCheckedChange = { showAdvancedOptions.value = !showAdvancedOptions.value })
            Text("Show advanced options")
        }

        // Hiding the card keeps its state, so edited remote-directory and selection values are
        // still submitted while it is collapsed.
        if (showAdvancedOptions.value) { Card(
            elevation = 4.dp,
        ) {
            Column (
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text("Specify the remote directory to sync to (empty string indicates the root directory).")
                OutlinedTextField(
                    value = remoteDir.value,
                    onValueChange = { remoteDir.value = it },
                    enabled = isEnabled.value,
                    label = { Text("Remote directory") },
                )

                Text("Specify what files to sync")
                OutlinedTextField(
                    value = selection.value,
                    onValueChange = { selection.value = it },
                    enabled = isEnabled.value,
                    label = { Text("Selection") },
                )
                // Opens the usage documentation, which describes how to write selection text.
                HyperlinkText(
                    text = "Documentation",
                    url = "https://docs.example/en/desktop-app/usage/",
                )
            }
        } }

        // Buttons
        Row (
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Submit button, shows a progress indicator while disabled
            Button(
                onClick = { submit() },
                enabled = isEnabled.value,
            ) {
                // The spinner is sized from the button font's numeric size reused as dp. With a 14
                // sp font it gets a 14 dp diameter and a 1.75 dp stroke.
                if (isEnabled.value) Text("Create")
                else {
                    val size = MaterialTheme.typography.button.fontSize.value
                    CircularProgressIndicator(
                        modifier = Modifier.size(size.dp),
                        color = MaterialTheme.colors.background,
                        strokeWidth = (size / 8).dp,
                    )
                }
            }

            // Cancel button
            if (cancelScreen != null) Button(
                onClick = { dispatcher.setActiveScreen(cancelScreen) },
                enabled = isEnabled.value,
                colors = ButtonDefaults.outlinedButtonColors(),
            ) { Text("Cancel") }
        }
    }
}

/**
 * Renders a single-space account, so the preview never shows the space ID field.
 */
fun main() {
    preview {
        // `window` comes from the preview scope and is only read when the folder picker button is
        // clicked.
        AddSyncConScreen(
            account = AccountState(spaces = listOf(Space(1, "Space 1", defaultSpace = true, createdAutomatically = true))),
            cancelScreen = ActiveScreen.LIST_SYNC_CONS,
            dispatcher = Dispatcher(),
            getWindow = { window },
        )
    }
}
