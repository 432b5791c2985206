/*
 * Renders a centered login form whose email, password, busy flag and error message live in
 * remembered MutableState holders that survive recomposition. Pressing the button calls submit,
 * which launches a coroutine on the composition's scope and locks the form. It then builds a
 * LoginAction from the current field text and hands it to the Dispatcher. A thrown exception
 * becomes the alert text, which shows an ErrorDialog until it is dismissed, and the form is
 * unlocked again whether or not the action succeeded.
 */
package quarivia.client.ui.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import quarivia.client.ui.action.LoginAction
import quarivia.client.ui.common.ErrorDialog
import quarivia.client.ui.common.HyperlinkText
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.client.ui.util.preview
import quarivia.core.util.error.StandardException

@Composable
fun LoginScreen(dispatcher: Dispatcher) =
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null alert means no dialog is shown. Any non-null message opens the ErrorDialog below,
        // and dismissing the dialog sets the alert back to null.
        val alert = remember { mutableStateOf<String?>(null) }
        val email = remember { mutableStateOf("") }
        val password = remember { mutableStateOf("") }
        // This flag also acts as the busy marker: it is false while a login runs, which disables
        // both fields and the button and swaps the button label for a spinner.
        val isEnabled = remember { mutableStateOf(true) }
        // The scope belongs to this composition, so coroutines launched from it are cancelled when
        // LoginScreen leaves the composition.
        val coroutineScope = rememberCoroutineScope()

        Text("Please login")
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            // Consume Tab key presses so they are not typed into the field
            modifier = Modifier.onPreviewKeyEvent { keyEvent ->
                keyEvent.key == Key.Tab && keyEvent.type == KeyEventType.KeyDown
            }.testTag("email"),
            enabled = isEnabled.value,
            label = { Text("Email") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            // Consume Tab key presses so they are not typed into the field
            modifier = Modifier.onPreviewKeyEvent { keyEvent ->
                keyEvent.key == Key.Tab && keyEvent.type == KeyEventType.KeyDown
            }.testTag("password"),
            enabled = isEnabled.value,
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
        )
        Button(
            onClick = { submit(coroutineScope, isEnabled, dispatcher, email, password, alert) },
            modifier = Modifier.testTag("submit"),
            enabled = isEnabled.value
        ) {
            if (isEnabled.value) Text("Login")
            else {
                // The spinner is sized from the button font's numeric value, reused as dp: a 14 sp
                // font gives a 14.dp circle with a 1.75.dp stroke.
                val circleSize = MaterialTheme.typography.button.fontSize.value
                CircularProgressIndicator(
                    modifier = Modifier.size(circleSize.dp),
                    color = MaterialTheme.colors.background,
                    strokeWidth = (circleSize / 8).dp
                )
            }
        }
        Spacer(Modifier.size(24.dp))
        Text("Don't have an account?")
        HyperlinkText(text = "Sign up", url = "https://accounts.example")
        // The dialog is composed only while alert holds a message.
        alert.value?.let { message ->
            ErrorDialog(
                title = "Login error",
                text = message,
                onDismissRequest = { alert.value = null },
            )
        }
    }

/**
 * Runs the screen inside preview with a new, standalone Dispatcher.
 */
fun main() {
    preview {
        LoginScreen(Dispatcher())
    }
}

private fun submit(
    coroutineScope: CoroutineScope,
    isEnabled: MutableState<Boolean>,
    dispatcher: Dispatcher,
    email: MutableState<String>,
    password: MutableState<String>,
    alert: MutableState<String?>
) = coroutineScope.launch {
    // The form is locked before the action runs, so the disabled button cannot start a second
    // login while the first is still in flight.
    isEnabled.value = false
    try {
        val action = LoginAction(email.value, password.value)
        dispatcher.runUiAction(action)
    } catch (e: StandardException) {
        // For a StandardException, its details text is preferred, and toString is used when
        // details is null.
        alert.value = e.details ?: e.toString()
    } catch (e: Exception) {
        // For any other exception, its message is shown, or toString when the message is null.
        alert.value = e.message ?: e.toString()
    } finally {
        // Running this in finally unlocks the form on success and on every caught failure, so it
        // is never left disabled.
        isEnabled.value = true
    }
}
