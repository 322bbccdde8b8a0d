package com.example.superchat.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.example.superchat.ui.theme.emerald400

/**
 * Both icons share the emerald400 tint and have no content description, so accessibility treats
 * them as decorative.
 */
internal object DialogIcons {
    val consent: @Composable () -> Unit = { Icon(Icons.Filled.Videocam, null, tint = emerald400) }

    val privacy: @Composable () -> Unit = { Icon(Icons.Filled.Lock, null, tint = emerald400) }
}
