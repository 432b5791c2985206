/*
 * STAND-IN: the Quarivia backend server is not part of this project and cannot be had here. This
 * small HTTP server replaces it for the desktop client and its tests: it answers login, session
 * restore and list / create / load spaces, checks passwords and tokens for real and keeps
 * everything in memory.
 */
package quarivia.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import quarivia.core.space.backend.api.CreateSpaceRequest
import quarivia.core.space.backend.api.Space
import quarivia.core.user.backend.api.LoginRequest
import quarivia.core.user.backend.api.UserSession
import quarivia.core.util.rpc.ErrorAnswer

/**
 * Serves the backend calls of the client on `http://127.0.0.1:port/api/...` for the given
 * accounts (email to password). Port 0 takes a free port; [port] tells which one.
 */
class BackendStub(private var port: Int, private val accounts: Map<String, String>) {
    private class Answer(val status: Int, val body: String)

    private var server: HttpServer? = null
    private val emailByToken = ConcurrentHashMap<String, String>()
    private val spacesByEmail = ConcurrentHashMap<String, MutableList<Space>>()
    private val nextSpaceId = AtomicInteger(1)

    val url: String get() = "http://127.0.0.1:$port/api"

    /**
     * Starts listening; after [stop] again on the same port, with the accounts' tokens and spaces kept.
     */
    fun start() = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/api/") { exchange -> exchange.use { answer(it, route(it)) } }
            start()
        }
        port = server!!.address.port
    }

    fun stop() = server?.stop(0)

    private fun route(exchange: HttpExchange): Answer {
        val path = exchange.requestURI.path.removePrefix("/api")
        val body = exchange.requestBody.readBytes().decodeToString()
        if (exchange.requestMethod == "POST" && path == "/user/login") {
            return login(Json.decodeFromString<LoginRequest>(body))
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: ""
        val email = emailByToken[token] ?: return error(401, "Invalid or expired session")
        val spaces = spacesByEmail.computeIfAbsent(email) { mutableListOf() }
        return when {
            exchange.requestMethod == "GET" && path == "/user/session" -> ok(UserSession(email, token))
            exchange.requestMethod == "GET" && path == "/spaces" -> ok(synchronized(spaces) { spaces.toList() })
            exchange.requestMethod == "POST" && path == "/spaces" -> {
                val request = Json.decodeFromString<CreateSpaceRequest>(body)
                val space = Space(nextSpaceId.getAndIncrement(), "Space ${spaces.size + 1}", request.defaultSpace, request.createdAutomatically)
                synchronized(spaces) { spaces.add(space) }
                ok(space)
            }
            exchange.requestMethod == "GET" && path.startsWith("/spaces/") -> {
                val id = path.removePrefix("/spaces/")
                synchronized(spaces) { spaces.firstOrNull { it.id.toString() == id } }?.let { ok(it) }
                    ?: error(404, "Space $id not found")
            }
            else -> error(404, "No such call: ${exchange.requestMethod} $path")
        }
    }

    private fun login(request: LoginRequest): Answer {
        if (request.email.isBlank() || request.password.isBlank()) {
            return error(401, "Email and password must not be empty")
        }
        if (accounts[request.email] != request.password) {
            return error(401, "Wrong email or password")
        }
        val token = UUID.randomUUID().toString()
        emailByToken[token] = request.email
        return ok(UserSession(request.email, token))
    }

    private inline fun <reified T> ok(value: T) = Answer(200, Json.encodeToString(value))

    private fun error(status: Int, message: String) = Answer(status, Json.encodeToString(ErrorAnswer(message)))

    private fun answer(exchange: HttpExchange, answer: Answer) {
        val bytes = answer.body.encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

/**
 * `java -jar backend-stub-all.jar PORT EMAIL:PASSWORD [EMAIL:PASSWORD ...]`
 */
fun main(args: Array<String>) {
    if (args.size < 2) {
        System.err.println("Usage: PORT EMAIL:PASSWORD [EMAIL:PASSWORD ...]")
        kotlin.system.exitProcess(1)
    }
    val accounts = args.drop(1).associate { it.substringBefore(':') to it.substringAfter(':') }
    val stub = BackendStub(args[0].toInt(), accounts).start()
    println("Backend stand-in listening on ${stub.url} for ${accounts.keys.joinToString()}")
}
