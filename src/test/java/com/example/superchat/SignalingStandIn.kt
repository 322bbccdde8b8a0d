/*
 * Starts a node child process with the given environment plus PORT, and stops it by destroying it
 * and waiting for exit.
 */
package com.example.superchat

import java.net.ServerSocket

/** Runs stubs/signaling/server.js on a free loopback port (the same one again after a stop). */
class SignalingStandIn(private val env: Map<String, String> = emptyMap()) : AutoCloseable {
    /**
     * A free port found once by binding port 0.
     */
    val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port/signal"
    private var process: Process? = null

    fun start(): SignalingStandIn {
        val builder = ProcessBuilder("node", "stubs/signaling/server.js").redirectErrorStream(true)
        builder.environment().putAll(env + ("PORT" to port.toString()))
        val p = builder.start()
        // Blocks until the first line of merged output; anything but "listening <port>" fails
        // start.
        val line = p.inputStream.bufferedReader().readLine()
        check(line == "listening $port") { "signalling stand-in did not start: $line" }
        process = p
        return this
    }

    fun stop() {
        process?.destroy()
        process?.waitFor()
        process = null
    }

    override fun close() = stop()
}
