package com.example.superchat.model

/** Call state shown in the chat screen. */
sealed class CallUi {
    /**
     * Singleton objects compare by identity. Only Active carries per-call state.
     */
    object None : CallUi()
    /** Incoming call being offered — only accepting activates media. */
    object Incoming : CallUi()
    /** Call in progress (caller waiting, or both peers connected). */
    data class Active(val statusKey: String, val micOn: Boolean = true, val camOn: Boolean = true) : CallUi()
}
