/*
 * Shows an alert with a title, text and one OK button; OK and dismissing both call the same
 * callback, which must stop showing the dialog.
 */
package quarivia.client.ui.common

import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

@Composable
fun ErrorDialog(title: String, text: String, onDismissRequest: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { Button(onClick = onDismissRequest) { Text("OK") } },
    )
}
