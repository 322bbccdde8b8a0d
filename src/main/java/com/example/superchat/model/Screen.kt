package com.example.superchat.model

/** Top-level navigation. */
enum class Screen { HOME, CHAT }
