// Stand-in for the LanteZo chat server, used by the tests and the start: an in-memory server written
// from the app's own calls, which keeps real state and computes every answer from it.
package com.lantezo.stub

import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * The chat server's stand-in: REST under `/api`, `/health`, `/files/{key}` and the WebSocket at `/ws`,
 * served on 127.0.0.1 by okhttp's MockWebServer.
 *
 * Usage: `val server = StubServer().start()`, point the app at [baseUrl], then [shutdown].
 * Each part keeps its state in its own class and registers its routes and WS commands here.
 */
class StubServer {
    /** One lock for all state: REST calls and WS frames are handled one at a time. */
    private val lock = Any()
    private val startedAt = System.currentTimeMillis()
    private val server = MockWebServer()

    /** Users, password hashes and token sessions. */
    val accounts = Accounts()
    private val router = Router(accounts)
    /** Uploaded files by key. */
    val files = FileStore()
    /** Messages with one growing seq, and the conversations derived from them. */
    val chats = Chats(accounts)
    /** Open sockets by user and device. */
    val hub = WsHub(lock, accounts, welcome = { userId -> chats.authOk(userId) })
    /** The app release offered to the update check. */
    val updates = Updates().also { updateRoutes(router, it) }
    /** Friendships and friend requests. */
    val friends = Friends(accounts, chats, hub).also { chats.friends = it }
    /** Groups and their members. */
    val groups = Groups(accounts, friends, hub).also { chats.groups = it }
    /** Moments: posts, likes and comments. */
    val posts = Posts(accounts, friends, files, hub).also { it.install(router) }

    init {
        authRoutes(router, accounts, hub)
        fileRoutes(router, files)
        chats.install(router, hub)
        messagingRoutes(router, hub, chats)
        friends.install(router)
        userRoutes(router, accounts, friends, files, hub)
        groups.install(router)
        router.add("GET", "/health") {
            mapOf(
                "status" to "ok",
                "uptime" to (System.currentTimeMillis() - startedAt) / 1000,
                "connections" to hub.connectionCount,
                "version" to VERSION,
                "serverTime" to System.currentTimeMillis(),
            )
        }
    }

    /** The address the app is pointed at, `http://127.0.0.1:<port>`; valid after [start]. */
    val baseUrl: String get() = "http://127.0.0.1:${server.port}"

    /** Starts listening on 127.0.0.1 at a free port. */
    fun start(): StubServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) {
                if (request.requestUrl?.encodedPath == "/ws") hub.upgrade(request) else router.dispatch(request)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    /**
     * Runs [block] holding the state lock: state changes from a test are safe, and no request or frame is
     * handled until it returns (a slow server, as a test sees it).
     */
    fun <T> withLock(block: () -> T): T = synchronized(lock, block)

    /** Closes every socket and stops listening. */
    fun shutdown() {
        synchronized(lock) { hub.closeAll() }
        server.shutdown()
    }

    companion object {
        const val VERSION = "stub-1"
    }
}
