/*
 * Three lines naming the client version, the Java runtime and the operating system.
 */
package quarivia.client.util

import quarivia.context.ApplicationProperties

object HostInfo {
    /**
     * A getter, so each read loads application.properties again and rebuilds the list.
     */
    val clientInfos: List<String>
        get() = listOf(
            "Quarivia client ${ApplicationProperties.load().version}",
            "Java ${System.getProperty("java.version")} (${System.getProperty("java.vendor")})",
            "OS ${System.getProperty("os.name")} ${System.getProperty("os.version")} ${System.getProperty("os.arch")}",
        )
}
