/*
 * One shared instance that gives the user's home folder, read again from user.home on each access.
 */
package quarivia.sync.io

import java.nio.file.Path

class PlatformFileManager private constructor() {
    val homeDir: Path get() = Path.of(System.getProperty("user.home"))

    companion object {
        private val instance = PlatformFileManager()

        fun getInstance() = instance
    }
}
