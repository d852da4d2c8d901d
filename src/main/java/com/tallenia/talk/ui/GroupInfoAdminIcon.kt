/*
 * Draws a group member's admin icon, filled and tinted primary when isAdm, otherwise outlined and
 * tinted onSurfaceVariant.
 */
package com.tallenia.talk.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun GroupInfoAdminIcon(isAdm: Boolean, t: Str) {
    val icon = if (isAdm) Icons.Default.AdminPanelSettings else Icons.Outlined.AdminPanelSettings
    // The content description names the opposite of the current state: dismissAdmin when isAdm,
    // makeAdmin otherwise.
    val iconDesc = if (isAdm) t.dismissAdmin else t.makeAdmin
    val iconTint = if (isAdm) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    Icon(icon, iconDesc, tint = iconTint)
}
