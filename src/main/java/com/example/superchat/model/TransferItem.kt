package com.example.superchat.model

/** A file transfer in progress (or just finished). */
data class TransferItem(
    val id: String,
    val name: String,
    val size: Long,
    val direction: TransferDirection,
    val received: Long = 0L,
    val status: TransferStatus = TransferStatus.ACTIVE
) {
    /**
     * Zero or negative size gives 0; overshoot clamps, so 150 of 100 gives 1.0.
     */
    val progress: Float get() = if (size > 0) (received.toFloat() / size).coerceIn(0f, 1f) else 0f
}
