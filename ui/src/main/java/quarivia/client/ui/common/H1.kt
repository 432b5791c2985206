/*
 * Renders a string as a large 30sp heading through Material Text.
 */
package quarivia.client.ui.common

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun H1(text: String) {
    Text(
        text = text,
        fontSize = 30.sp
    )
}
