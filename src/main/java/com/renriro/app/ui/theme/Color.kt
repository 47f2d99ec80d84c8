package com.renriro.app.ui.theme

import androidx.compose.ui.graphics.Color

// Dark slate surfaces with a cyan accent; text colours stay readable on every surface.
val surface0 = Color(0xFF0F172A)
val surface1 = Color(0xFF1E293B)
val surface2 = Color(0xFF334155)
val onSurface = Color(0xFFF1F5F9)
val onSurfaceDim = Color(0xFF94A3B8)
val textPrimary = Color(0xFFF8FAFC)
val cyan400 = Color(0xFF22D3EE)
val cyan900 = Color(0xFF164E63)
val green500 = Color(0xFF22C55E)
val red500 = Color(0xFFEF4444)
val yellow400 = Color(0xFFFACC15)
