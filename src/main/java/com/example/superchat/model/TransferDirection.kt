package com.example.superchat.model

/** Direction of a file transfer. */
enum class TransferDirection { SEND, RECEIVE }
