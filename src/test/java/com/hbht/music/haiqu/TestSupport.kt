package com.hbht.music.haiqu

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.Socket
import java.net.URL
import java.time.Duration

/**
 * Starts the stub server (stubs/server) once for the test run, on the port the app's settings name.
 */
object StubServer {
    const val PORT = 18080
    const val BASE = "http://127.0.0.1:$PORT"
    private var started: Process? = null

    @Synchronized
    fun start() {
        if (isUp()) return
        val process = ProcessBuilder(
            System.getProperty("java.home") + "/bin/java", "stubs/server/StubServer.java", "$PORT", "target/stub-uploads"
        ).redirectErrorStream(true).redirectOutput(File("target/stub-server.log")).start().also { started = it }
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val end = System.currentTimeMillis() + 60_000
        while (!isUp()) {
            check(process.isAlive && System.currentTimeMillis() < end) { "stub server did not start" }
            Thread.sleep(100)
        }
    }

    /** Runs the block with the tests' stub server stopped, as a server that is down, then starts it again. */
    fun whileDown(block: () -> Unit) {
        checkNotNull(started) { "stop the stub server started outside the tests" }.destroy()
        started!!.waitFor()
        try { block() } finally { start() }
    }

    fun get(path: String): String = URL(BASE + path).readText()

    private fun isUp() = try {
        Socket("127.0.0.1", PORT).close(); true
    } catch (e: Exception) {
        false
    }
}

/** Runs the main looper, its clock in step, until the condition holds, for at most ten seconds. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
}
