// Stand-in for the legacy Firebase client: a small client over the realtime database's REST API
// (GET, PUT and DELETE of <url>.json). Writes and listener polls run in order on one background
// thread; listener callbacks are posted to the main thread.
package com.firebase.client

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class Firebase(private val url: String) {

    fun child(path: String): Firebase = Firebase(url.trimEnd('/') + "/" + path.trim('/'))

    /** Stores value (its JSON, as Jackson writes it) at this location; null removes it. */
    fun setValue(value: Any?) {
        val json = if (value == null) null else mapper.writeValueAsString(value)
        // Unlike the real client, which raises local events at once and syncs later, the write
        // only goes out on the background thread, and listeners see it at their next poll after
        // the PUT or DELETE succeeds.
        executor.execute {
            try {
                request(if (json == null) "DELETE" else "PUT", json)
            } catch (e: Exception) {
                Log.w(TAG, "setValue $url failed: $e")
            }
        }
    }

    fun addChildEventListener(listener: ChildEventListener): ChildEventListener {
        val poll = Poll(listener, owner())
        polls.add(poll)
        executor.execute(poll)
        return listener
    }

    /** Ends this location's registrations of listener: it hears of no change after this call. */
    fun removeEventListener(listener: ChildEventListener) {
        polls.removeIf { it.listener === listener && it.location == url }
    }

    // Polls this location every 100 ms and reports how its children changed. Stops once it is
    // removed or the application it was registered in is gone.
    private inner class Poll(val listener: ChildEventListener, val registeredTo: List<Any?>) : Runnable {
        private var known: Map<String, JsonNode>? = null
        val location get() = url

        private fun live() = (owner() == registeredTo && this in polls).also { if (!it) polls.remove(this) }

        override fun run() {
            if (!live()) return
            try {
                val tree = mapper.readTree(request("GET", null))
                val now = sortedMapOf<String, JsonNode>(keyOrder)
                if (tree.isObject) tree.properties().forEach { now[it.key] = it.value }
                report(known, now)
                known = now
            } catch (e: Exception) {
                Log.w(TAG, "poll $url failed: $e")
            }
            executor.schedule(this, 100, TimeUnit.MILLISECONDS)
        }

        /**
         * onChildMoved is never raised here, though the real client raises it when a child's place
         * in the order changes.
         */
        private fun report(old: Map<String, JsonNode>?, now: Map<String, JsonNode>) {
            old?.forEach { (key, node) ->
                if (key !in now) post { listener.onChildRemoved(DataSnapshot(key, node)) }
            }
            var previous: String? = null
            for ((key, node) in now) {
                val before = previous
                val snapshot = DataSnapshot(key, node)
                if (old == null || key !in old) {
                    post { listener.onChildAdded(snapshot, before) }
                } else if (old[key] != node) {
                    post { listener.onChildChanged(snapshot, before) }
                }
                previous = key
            }
        }

        private fun post(callback: () -> Unit) {
            Handler(Looper.getMainLooper()).post { if (live()) callback() }
        }
    }

    private fun request(method: String, body: String?): String {
        val base = url.trimEnd('/')
        val target = if (URL(base).path.isEmpty()) "$base/.json" else "$base.json"
        val conn = URL(target).openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 10000
        conn.requestMethod = method
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        if (conn.responseCode >= 400) {
            conn.errorStream?.close()
            throw IOException("$method $target: HTTP ${conn.responseCode}")
        }
        return conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    override fun toString() = url

    companion object {
        private const val TAG = "Firebase"

        internal val mapper: ObjectMapper = ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.USE_LONG_FOR_INTS, true)

        private val polls: MutableSet<Firebase.Poll> = ConcurrentHashMap.newKeySet()

        private val executor = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "firebase-client").apply { isDaemon = true }
        }

        // The realtime database's key order: integer keys first, numerically, then the others.
        private val keyOrder = compareBy<String>({ it.toIntOrNull() == null }, { it.toIntOrNull() }, { it })

        @Volatile
        private var application: Context? = null

        @JvmStatic
        fun setAndroidContext(context: Context?) {
            if (context != null) application = context.applicationContext ?: context
        }

        // What a listener belongs to: the context given to setAndroidContext and the running
        // Application (a new one for each Robolectric test).
        private fun owner(): List<Any?> = listOf(application, currentApplication())

        private fun currentApplication(): Any? = try {
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null)
        } catch (e: Exception) {
            null
        }
    }
}
