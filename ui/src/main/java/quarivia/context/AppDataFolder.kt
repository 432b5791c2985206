package quarivia.context

import java.nio.file.Files
import java.nio.file.Path

/**
 * The folder holding the client's stores and its log folder.
 */
class AppDataFolder(val path: Path) {
    val logDir: Path = path.resolve("logs")

    init {
        Files.createDirectories(logDir)
    }

    companion object {
        /**
         * `.quarivia` in the user's home, created when missing.
         */
        fun createDefault() = AppDataFolder(Path.of(System.getProperty("user.home"), ".quarivia"))
    }
}
