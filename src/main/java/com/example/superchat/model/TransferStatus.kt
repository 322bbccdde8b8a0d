/*
 * Defines the three states a file transfer can be in.
 */
package com.example.superchat.model

enum class TransferStatus { ACTIVE, DONE, ERROR }
