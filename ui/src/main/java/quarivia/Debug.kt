package quarivia

/**
 * Debug mode is on when the JVM runs with `-Dquarivia.debug=true`.
 */
fun isDebugMode(): Boolean = java.lang.Boolean.getBoolean("quarivia.debug")
