package com.soldevia.callerid

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Runs the cash register stand-in (stubs/CashRegister.java) as a child process and keeps the lines it prints. */
class Register : AutoCloseable {
    /**
     * The path is relative, so tests must run with the project root as the working directory;
     * stderr is merged so that errors also arrive in lines.
     */
    private val process = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CashRegister.java")
        .redirectErrorStream(true).start()
    private val lines = LinkedBlockingQueue<String>()

    init {
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { lines.add(it) } }
        // Construction fails unless the first line within 30 seconds is the startup line, for
        // example when port 5055 is already taken.
        check(next(30) == "listening on 127.0.0.1:5055")
    }

    fun next(seconds: Long = 15): String? = lines.poll(seconds, TimeUnit.SECONDS)

    override fun close() {
        process.destroy()
        // Waiting for the exit frees port 5055 before a later Register binds it.
        process.waitFor()
    }
}

/** The app's prefs, with discovery kept on this machine (the network rule). */
fun prefs(): SharedPreferences = RuntimeEnvironment.getApplication().getSharedPreferences("soldevia", Context.MODE_PRIVATE)
    .also { it.edit().putString("probe_host", "127.0.0.1").commit() }

/** Runs the main looper until the background work has posted what [done] waits for. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
