// Stand-in for the Firebase realtime database server: a small local HTTPS server over one JSON
// tree that answers the REST subset the app uses (GET, PUT and DELETE of /path.json).
package standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.BindException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object DatabaseServer {
    private val mapper = ObjectMapper()
    private val lock = Any()
    private var root: JsonNode? = null
    private var started = false
    // True when another copy of this class (another class loader in this JVM) already serves
    // the port: put, get and clear then go to that server over HTTPS.
    private var remote = false
    private val port get() = Integer.getInteger("database.port", 443)

    @Synchronized
    fun start() {
        if (started) return
        val password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.keyStore")).use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keys.keyManagers, null, null)
        try {
            val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
            server.httpsConfigurator = HttpsConfigurator(ssl)
            server.executor = Executors.newFixedThreadPool(4) { r ->
                Thread(r, "database-server").apply { isDaemon = true }
            }
            server.createContext("/") { handle(it) }
            server.start()
        } catch (e: BindException) {
            if (e.message?.contains("in use") != true) throw e
            remote = true
        }
        started = true
    }

    /** Sets the JSON at a path like "users/u1/info"; null removes it. */
    fun put(path: String, json: String?) {
        if (remote) call(if (json == null) "DELETE" else "PUT", path, json) else write(path, json)
    }

    /** The JSON text at a path like "users/u1/info", or "null". */
    fun get(path: String): String = if (remote) call("GET", path, null) else read(path)

    fun clear() = put("", null)

    private fun handle(exchange: HttpExchange) {
        // Only the path is read, so query parameters such as auth, orderBy or shallow are ignored,
        // unlike the real database.
        val path = exchange.requestURI.path
        val (status, text) = try {
            // PATCH and POST, which the real REST API answers with a merge and a push id, get 405
            // here.
            when (exchange.requestMethod) {
                "GET" -> 200 to read(path)
                "PUT" -> 200 to write(path, exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                "DELETE" -> 200 to write(path, null)
                else -> 405 to "{\"error\":\"method not allowed\"}"
            }
        } catch (e: Exception) {
            400 to "{\"error\":\"invalid data\"}"
        }
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    // "/a/b.json", "a/b" and "/.json" all become segment lists ("/.json" is the root).
    private fun segments(path: String): List<String> =
        path.removeSuffix(".json").split('/').filter { it.isNotEmpty() }

    private fun read(path: String): String = synchronized(lock) {
        var node = root
        for (name in segments(path)) node = node?.get(name)
        mapper.writeValueAsString(node)
    }

    private fun write(path: String, json: String?): String = synchronized(lock) {
        // Keys are not checked; the real database rejects ones containing . $ # [ or ].
        val value = json?.let { mapper.readTree(it) }
        root = update(root, segments(path), clean(value))
        read(path)
    }

    // Returns node with value set at path; objects left empty are dropped (null).
    private fun update(node: JsonNode?, path: List<String>, value: JsonNode?): JsonNode? {
        if (path.isEmpty()) return value
        if (node !is ObjectNode && value == null) return node
        val obj = node as? ObjectNode ?: mapper.createObjectNode()
        val child = update(obj.get(path[0]), path.subList(1, path.size), value)
        if (child == null) obj.remove(path[0]) else obj.set<JsonNode>(path[0], child)
        return if (obj.size() == 0) null else obj
    }

    // Drops nulls and empty objects, as the realtime database keeps none.
    private fun clean(node: JsonNode?): JsonNode? {
        if (node == null || node.isNull || node.isMissingNode) return null
        if (node is ObjectNode) {
            for (name in node.properties().map { it.key }) {
                val child = clean(node.get(name))
                if (child == null) node.remove(name) else node.set<JsonNode>(name, child)
            }
            if (node.size() == 0) return null
        }
        return node
    }

    private fun call(method: String, path: String, json: String?): String {
        val url = URL("https://chat-data.example:$port/${path.trim('/')}.json")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = method
        if (json != null) {
            conn.doOutput = true
            conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
        }
        return conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }
}
