package org.bravorix.android

import java.io.File

/**
 * Starts the backend stand-in (stubs/backend.py) once per test JVM on a free port and points the
 * app's base-URL setting at it. The port is kept in a system property, so every Robolectric sandbox
 * shares the one server; it stops when the JVM exits.
 */
object TestBackend {
    const val USERNAME = "rider"
    const val PASSWORD = "password123"

    fun start(): String = synchronized(System::class.java) {
        System.getProperty(PROPERTY)?.let { return it }
        val process = ProcessBuilder("python3", File("stubs/backend.py").absolutePath, "--port", "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        val first = process.inputStream.bufferedReader().readLine()
            ?: error("backend stand-in did not start")
        val port = first.removePrefix("LISTENING ").trim()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        "http://127.0.0.1:$port/api/".also { System.setProperty(PROPERTY, it) }
    }

    private const val PROPERTY = "bravorix.api.url"
}
