/*
 * Feed entries are system notes, text messages timestamped at construction, and file cards whose
 * status starts as ACTIVE until replaced.
 */
package com.example.superchat.model

/** One entry in the chat feed. */
sealed class FeedItem {
    data class SystemNote(val text: String) : FeedItem()
    data class Message(val id: String, val text: String, val isOut: Boolean, val ts: Long = System.currentTimeMillis()) : FeedItem()
    data class FileCard(
        val transferId: String,
        val name: String,
        val size: Long,
        val isOut: Boolean,
        val status: TransferStatus = TransferStatus.ACTIVE,
    ) : FeedItem()
}
