/*
 * Lists the two media actions, starting a call and accepting one.
 */
package com.example.superchat.model

enum class MediaAction { START_CALL, ACCEPT_CALL }
