/*
 * Checks that a UserRegisterRequest survives a JSON round trip, including a null field and a
 * nested UserContact object.
 */
package quarivia.core.user.backend.api

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import quarivia.core.user.UserContact

class UserRegisterRequestTest {
    @Test
    fun `encodes to JSON and decodes back, a null partner code included`() {
        val request = UserRegisterRequest("a@example.com", "hash", "captcha", "pub", "priv", null, UserContact("Ada", "Lovelace"), 2)

        val json = Json.encodeToString(request)

        // The contact must be encoded as a nested JSON object holding both names, and the JSON
        // doubles as the failure message.
        assertTrue(json.contains("\"contact\":{\"firstName\":\"Ada\",\"lastName\":\"Lovelace\"}"), json)
        assertEquals(request, Json.decodeFromString<UserRegisterRequest>(json))
    }
}
