/*
 * Draws the filled QR code icon tinted green500 at the default size with no content description;
 * being private, it is visible only in this file.
 */
package com.renriro.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.renriro.app.ui.theme.green500

@Composable
private fun QrCodeIcon() {
    Icon(
        Icons.Default.QrCode, contentDescription = null,
        tint = green500,
    )
}
