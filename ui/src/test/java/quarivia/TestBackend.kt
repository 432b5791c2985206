package quarivia

import java.nio.file.Path
import quarivia.context.AppDataFolder
import quarivia.context.CloudAppContext
import quarivia.stub.BackendStub

/**
 * The backend stand-in on a free port, with the accounts user1@example.com to user9@example.com,
 * and the client pointed at it.
 */
object TestBackend {
    const val PASSWORD = "secret"

    val stub: BackendStub by lazy {
        BackendStub(0, (1..9).associate { "user$it@example.com" to PASSWORD }).start().also {
            System.setProperty("quarivia.backendUrl", it.url)
        }
    }

    fun appContext(dir: Path): CloudAppContext {
        stub
        return CloudAppContext(AppDataFolder(dir.resolve(".quarivia")))
    }
}
