/*
 * Shared test helpers: an HTTP server on loopback for downloads and page fetches, loops that
 * advance the Robolectric main looper, and reflection that reaches app state with no public
 * access, namely the Remote Config values map and the HomeActivity view model.
 */
package com.drasavik.facebook

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import com.drasavik.facebook.ui.home.HomeActivity
import com.drasavik.facebook.ui.home.HomeViewModel
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.Executors

/** Serves the given bodies by path (and byte ranges of them) on the loopback address; records each Cookie. */
class LocalServer(private val pages: Map<String, ByteArray>, private val chunkDelayMillis: Long = 0) : AutoCloseable {
    /**
     * Handlers run on pool threads while the test reads the list, hence the synchronized list.
     */
    val cookies: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    /**
     * Port 0 takes any free port, and url() reads the one chosen.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            exchange.requestHeaders.getFirst("Cookie")?.let { cookies += it }
            val whole = pages[exchange.requestURI.path]
            // For "bytes=100-199" the parts are 100 and 199, so from = 100, the end is 200
            // exclusive and the body is 100 bytes. For "bytes=100-" the empty end parses to null
            // and the body runs to the end.
            val range = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split('-')
            val from = range?.get(0)?.toIntOrNull() ?: 0
            val body = whole?.copyOfRange(from, range?.get(1)?.toIntOrNull()?.plus(1) ?: whole.size)
            try {
                Thread.sleep(chunkDelayMillis)
                // An unknown path leaves whole and body null. The delay above still applies, so
                // even a 404 arrives late.
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1)
                } else if (exchange.requestMethod == "HEAD") {
                    exchange.responseHeaders.add("Content-Length", whole.size.toString())
                    exchange.sendResponseHeaders(200, -1)
                } else {
                    // Starting at 100 with a 100-byte body out of 50,000, the header reads "bytes
                    // 100-199/50000" and the status is 206.
                    if (range != null) exchange.responseHeaders.add("Content-Range", "bytes $from-${from + body.size - 1}/${whole.size}")
                    exchange.sendResponseHeaders(if (range != null) 206 else 200, body.size.toLong())
                    // With a delay, the body goes out in 4096-byte pieces with a pause after each,
                    // which keeps a download running long enough to pause. coerceAtLeast(1) keeps
                    // chunked from rejecting a size of 0 for an empty body.
                    for (chunk in body.toList().chunked(if (chunkDelayMillis > 0) 4096 else body.size.coerceAtLeast(1))) {
                        exchange.responseBody.write(chunk.toByteArray())
                        exchange.responseBody.flush()
                        Thread.sleep(chunkDelayMillis)
                    }
                }
            } catch (e: java.io.IOException) {
                // the client went away, as a paused download does
            }
            exchange.close()
        }
        // A cached pool lets a slow response run beside other requests instead of making them
        // queue.
        executor = Executors.newCachedThreadPool()
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}

/** Runs the main looper, and lets background threads work, until the condition holds. */
fun waitUntil(seconds: Long = 15, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        // check throws IllegalStateException once the wall-clock deadline passes.
        check(System.currentTimeMillis() < end) { "condition not met in $seconds s" }
        // Each round moves simulated main-looper time forward 100 ms, then sleeps 20 ms of real
        // time so background threads progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun prefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("facebook-downloader", Context.MODE_PRIVATE)

/** Sets a remote config value, as a fetch from the server would. */
fun remoteConfig(key: String, value: String) {
    // Writes only the map of the current instance, so when TestApp clears that instance, values
    // set in an earlier test are gone.
    @Suppress("UNCHECKED_CAST")
    val values = FirebaseRemoteConfig::class.java.getDeclaredField("values").apply { isAccessible = true }
        .get(FirebaseRemoteConfig.getInstance()) as MutableMap<String, String>
    values[key] = value
}

/** The HomeViewModel that HomeActivity and its tabs share. */
fun HomeActivity.viewModel(): HomeViewModel =
    HomeActivity::class.java.getDeclaredField("viewModel\$delegate").apply { isAccessible = true }
        .get(this).let { (it as Lazy<*>).value as HomeViewModel }

/** The activity that the intent opens, once it is resumed and its first posts have run. */
fun <A : Activity> open(type: Class<A>, intent: Intent): A = Robolectric.buildActivity(type, intent).setup().get().also { idleFor(100) }

/** HomeActivity as the launcher opens it, after its delayed pager setup. */
fun launchHome(): HomeActivity {
    val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    idleFor(1000)
    return activity
}
