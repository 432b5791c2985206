package quarivia.core.jvm.logging

import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.logging.FileHandler
import java.util.logging.Formatter
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogManager
import java.util.logging.LogRecord
import java.util.logging.Logger
import java.util.logging.StreamHandler
import quarivia.isDebugMode

/**
 * Takes the client's logging, which slf4j hands to java.util.logging: every event from debug up
 * goes into `quarivia.log` in [logDir], the console shows info up (debug too in debug mode), with
 * time, level and logger, or only the message when [simplifiedCliOutput].
 */
class JvmLogEventProcessor(logDir: Path, simplifiedCliOutput: Boolean) {
    private val handlers: List<Handler> = listOf(
        FileHandler(logDir.resolve("quarivia.log").toString(), true).apply {
            level = Level.FINE
            formatter = LineFormatter(false)
            encoding = "UTF-8"
        },
        object : StreamHandler(System.out, LineFormatter(simplifiedCliOutput)) {
            override fun publish(record: LogRecord?) {
                super.publish(record)
                flush()
            }
        }.apply { level = if (isDebugMode()) Level.FINE else Level.INFO },
    )

    // Held here, since java.util.logging keeps its loggers only weakly.
    private val clientLogger = Logger.getLogger("quarivia").apply { level = Level.FINE }

    private fun install() {
        val root = LogManager.getLogManager().getLogger("")
        root.handlers.forEach { root.removeHandler(it) }
        handlers.forEach { root.addHandler(it) }
    }

    private fun close() {
        val root = LogManager.getLogManager().getLogger("")
        handlers.forEach {
            root.removeHandler(it)
            it.close()
        }
    }

    private class LineFormatter(private val simplified: Boolean) : Formatter() {
        private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

        override fun format(record: LogRecord): String {
            val message = formatMessage(record)
            if (simplified) return message + (record.thrown?.let { " ($it)" } ?: "") + "\n"
            val time = LocalDateTime.ofInstant(record.instant, java.time.ZoneId.systemDefault())
            val thrown = record.thrown?.stackTraceToString() ?: ""
            return "${timeFormat.format(time)} ${record.level.name.padEnd(7)} ${record.loggerName} - $message\n$thrown"
        }
    }

    /**
     * Keeps the handlers open through a JVM shutdown while a processor is set: java.util.logging
     * would close them at once, and the shutdown's own lines would be lost.
     */
    class KeepOpenLogManager : LogManager() {
        override fun reset() {
            if (instance == null) super.reset()
        }
    }

    companion object {
        @Volatile
        private var instance: JvmLogEventProcessor? = null

        init {
            System.setProperty("java.util.logging.manager", KeepOpenLogManager::class.java.name)
        }

        @Synchronized
        fun setInstance(processor: JvmLogEventProcessor) {
            instance?.close()
            instance = processor
            processor.install()
        }

        /**
         * Flushes and closes the log handlers.
         */
        @Synchronized
        fun shutdown() {
            instance?.close()
            instance = null
        }
    }
}
