/*
 * Color constants that the theme and screens import by name; each literal is alpha first, so the
 * leading FF makes every shade fully opaque.
 */
package com.example.superchat.ui.theme

import androidx.compose.ui.graphics.Color

// The app's palette (Tailwind's emerald, rose and slate).
val emerald400 = Color(0xFF34D399)
/**
 * HomeTest counts screenshot pixels equal to this exact value to decide that the logo was drawn,
 * so changing it breaks that check.
 */
val emerald500 = Color(0xFF10B981)
val emerald950 = Color(0xFF022C22)
val rose500 = Color(0xFFF43F5E)
val rose600 = Color(0xFFE11D48)
val slate100 = Color(0xFFF1F5F9)
val slate300 = Color(0xFFCBD5E1)
val slate400 = Color(0xFF94A3B8)
val slate500 = Color(0xFF64748B)
val slate700 = Color(0xFF334155)
val slate800 = Color(0xFF1E293B)
val slate900 = Color(0xFF0F172A)
val slate950 = Color(0xFF020617)
