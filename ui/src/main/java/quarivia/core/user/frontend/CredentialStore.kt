package quarivia.core.user.frontend

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The stored login: the email and the session token, never the password.
 */
@Serializable
data class LoginCredentials(val email: String, val token: String)

/**
 * Keeps the login in a file, so it survives a restart.
 */
class CredentialStore(private val file: Path) {
    fun getLoginCredentialsOrNull(): LoginCredentials? =
        if (Files.exists(file)) Json.decodeFromString<LoginCredentials>(Files.readString(file)) else null

    fun isLoginConfigured(): Boolean = getLoginCredentialsOrNull() != null

    fun store(credentials: LoginCredentials) {
        Files.writeString(file, Json.encodeToString(credentials))
    }

    fun clear() {
        Files.deleteIfExists(file)
    }
}
