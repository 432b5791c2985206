/*
 * Shows a string styled as a link, underlined in the theme's primary color, that opens the given
 * URL in the system browser when clicked.
 */
package quarivia.client.ui.common

import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import java.awt.Desktop
import java.net.URI

@Composable
fun HyperlinkText(
    text: String,
    url: String,
) {
    val annotatedString = buildAnnotatedString {
        withStyle(
            style = SpanStyle(
                color = MaterialTheme.colors.primary,
                textDecoration = TextDecoration.Underline
            )
        ) {
            append(text)
        }
    }

    ClickableText(text = annotatedString, onClick = {
        if (Desktop.isDesktopSupported()) {
            // URI.create throws IllegalArgumentException when url is not a valid URI.
            Desktop.getDesktop().browse(URI.create(url))
        }
    })
}
