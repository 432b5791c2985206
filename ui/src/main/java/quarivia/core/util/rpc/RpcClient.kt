/*
 * Sends JSON requests to the backend and decodes the answers, turning failures into the client's
 * own exceptions. get and post serialise the body, pass it to call and decode the reply as the
 * type given at the call site. call sends the request, updates the reachability state and checks
 * the status. That state starts as OKAY and changes only when a call connects or fails to.
 */
package quarivia.core.util.rpc

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import quarivia.core.util.error.StandardException
import quarivia.core.util.error.UnavailableException

/**
 * JSON over HTTP to the backend at [baseUrl]. Every call publishes on [apiStateEventBus] whether
 * the backend answered.
 */
class RpcClient(private val baseUrl: String) : AutoCloseable {
    /**
     * Daemon threads, so waiting calls do not keep the JVM alive on exit.
     */
    private val executor = Executors.newCachedThreadPool { Thread(it, "rpc").apply { isDaemon = true } }
    private val httpClient = HttpClient.newBuilder()
        .executor(executor)
        .connectTimeout(Duration.ofSeconds(5))
        .build()
    /**
     * Reports OKAY until the first call fails to connect.
     */
    private val apiState = MutableStateFlow(ApiState.OKAY)

    val apiStateEventBus: StateFlow<ApiState> = apiState.asStateFlow()

    /**
     * Needs PublishedApi because the public inline get and post read it at the call site.
     */
    @PublishedApi
    internal val json = Json { ignoreUnknownKeys = true }

    /**
     * A reply that does not fit T throws SerializationException rather than StandardException.
     */
    suspend inline fun <reified T> get(path: String, token: String?): T =
        json.decodeFromString(call("GET", path, null, token))

    suspend inline fun <reified B, reified T> post(path: String, body: B, token: String?): T =
        json.decodeFromString(call("POST", path, json.encodeToString(body), token))

    /**
     * Returns the answer's body; throws [UnavailableException] when the backend cannot be reached
     * and [StandardException] with the backend's message on an error answer.
     */
    suspend fun call(method: String, path: String, body: String?, token: String?): String {
        val request = HttpRequest.newBuilder(URI.create(baseUrl + path))
            .timeout(Duration.ofSeconds(30))
            .header("Content-Type", "application/json")
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .build()
        val response = try {
            // send blocks, so it runs on the IO dispatcher rather than the caller's.
            withContext(Dispatchers.IO) { httpClient.send(request, HttpResponse.BodyHandlers.ofString()) }
        } catch (e: IOException) {
            // A connect failure or timeout is an IOException and marks the backend unreachable.
            apiState.value = ApiState.UNREACHABLE
            throw UnavailableException("Backend not reachable at $baseUrl", e)
        }
        // Any answer, even an error status, counts as reachable.
        apiState.value = ApiState.OKAY
        // For a 404 whose body is not JSON the message becomes "Backend error 404".
        if (response.statusCode() !in 200..299) {
            val message = try {
                json.decodeFromString<ErrorAnswer>(response.body()).message
            } catch (e: SerializationException) {
                "Backend error ${response.statusCode()}"
            }
            throw StandardException(message)
        }
        return response.body()
    }

    override fun close() {
        // shutdownNow interrupts the rpc threads.
        executor.shutdownNow()
    }
}
