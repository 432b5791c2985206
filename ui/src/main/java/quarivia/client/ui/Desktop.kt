/*
 * Starts the client, in CLI mode when any arguments are given and otherwise in the WorldController
 * UI. It sets up logging under the app data folder and opens a CloudAppContext that is closed when
 * the run ends. It refuses to continue if the stored login email equals the configured test user.
 * Any failure is logged and, outside CLI mode, shown through ErrorReporter. A shutdown hook waits
 * on a latch released in the finally block, so JVM exit pauses up to three seconds for the log
 * processor to shut down.
 */
package quarivia.client.ui

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.runBlocking

import org.slf4j.LoggerFactory

import quarivia.client.cli.ClientCli
import quarivia.client.ui.util.ErrorReporter
import quarivia.client.util.HostInfo
import quarivia.context.AppDataFolder
import quarivia.context.CloudAppContext
import quarivia.core.jvm.logging.JvmLogEventProcessor
import quarivia.isDebugMode

fun main(args: Array<String>) {
    val cliMode = args.isNotEmpty()
    val appDataFolder = AppDataFolder.createDefault()

    // Give the graceful shutdown up to 3 seconds to finish before the JVM exits
    val shutdownLatch = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(
        Thread {
            shutdownLatch.await(3, TimeUnit.SECONDS)
        },
    )

    // Simplified console output is used only for CLI runs outside debug mode.
    val simplifiedCliOutput = cliMode && !isDebugMode()
    JvmLogEventProcessor.setInstance(JvmLogEventProcessor(appDataFolder.logDir, simplifiedCliOutput))
    val log = LoggerFactory.getLogger("quarivia.client.ui.desktop")
    try {
        HostInfo.clientInfos.forEach(log::debug)
        System.setProperty("kotlinx.coroutines.debug", "on")
        System.setProperty("io.netty.processId", "0")
        CloudAppContext(appDataFolder).use { appContext ->
            runBlocking {
                val loginCredentials = appContext.credentialStore.getLoginCredentialsOrNull()
                if (loginCredentials != null && loginCredentials.email == appContext.applicationProperties.testUserOrNull) {
                    throw Exception("Running with test user. Probably not what you want")
                }
            }

            if (cliMode) {
                ClientCli.execute(appContext, args)
            } else {
                runBlocking {
                    WorldController().run(appContext)
                }
            }
        }
    } catch (e: Throwable) {
        log.error("Application failed", e)
        if (!cliMode) {
            ErrorReporter.showErrorReport(e)
        }
    } finally {
        log.debug("Graceful shutdown")
        JvmLogEventProcessor.shutdown()
        // Released last, after logging shutdown, so the hook's wait ends only then.
        shutdownLatch.countDown()
    }
}
