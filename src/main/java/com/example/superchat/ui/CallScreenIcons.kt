/*
 * Holds composable lambdas that draw Material filled icons for call controls, each with no content
 * description, so accessibility treats them as decorative.
 */
package com.example.superchat.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object CallScreenIcons {
    /**
     * Only this icon sets a white tint; the others use Icon's default, the surrounding content
     * color.
     */
    val cameraSwitch: @Composable () -> Unit = { Icon(Icons.Filled.Cameraswitch, null, tint = Color.White) }

    val hangUp: @Composable () -> Unit = { Icon(Icons.Filled.CallEnd, null, modifier = Modifier.size(34.dp)) }

    val accept: @Composable () -> Unit = { Icon(Icons.Filled.Phone, null, modifier = Modifier.size(32.dp)) }

    /**
     * Uses the same CallEnd glyph as hangUp, but at 32 dp to match accept.
     */
    val decline: @Composable () -> Unit = { Icon(Icons.Filled.CallEnd, null, modifier = Modifier.size(32.dp)) }
}
