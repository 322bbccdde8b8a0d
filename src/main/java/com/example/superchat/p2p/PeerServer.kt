package com.example.superchat.p2p

/** A single ICE server entry (STUN or TURN with credentials). */
data class PeerServer(
    val urls: String,
    val username: String = "",
    val credential: String = ""
)
