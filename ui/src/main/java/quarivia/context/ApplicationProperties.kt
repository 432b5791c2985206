/*
 * Reads the bundled application.properties and lets system properties win over it.
 */
package quarivia.context

import java.util.Properties

/**
 * The settings of application.properties; a system property of the same name overrides each.
 */
class ApplicationProperties(private val properties: Properties) {
    /**
     * The !! throws when the setting is missing or blank in both places.
     */
    val backendUrl: String get() = get("quarivia.backendUrl")!!
    val testUserOrNull: String? get() = get("quarivia.testUser")
    val version: String get() = get("quarivia.version")!!

    /**
     * A blank system property hides the file's value: -Dquarivia.testUser= gives "" rather than
     * null, the elvis keeps it, and takeIf turns it into null.
     */
    private fun get(name: String): String? =
        (System.getProperty(name) ?: properties.getProperty(name))?.takeIf { it.isNotBlank() }

    companion object {
        fun load() = ApplicationProperties(Properties().apply {
            // A missing resource throws at the !!.
            ApplicationProperties::class.java.getResourceAsStream("/application.properties")!!.use { load(it) }
        })
    }
}
