/*
 * Draws a pill-shaped chip for picking one option from several, as the settings and rewards pages
 * do in their choice rows.
 */
package com.belvalor.desktop.ui.widgets

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.theme.*

/** A chip of a one-of-many choice: filled with the accent when selected, outlined otherwise. */
@Composable
fun SelectableItem(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.clip(PillShape).background(if (selected) AppColors.accent else AppColors.surfaceRaised)
            .border(1.dp, if (selected) AppColors.accent else AppColors.outline, PillShape)
            .selectable(selected, onClick = onClick).pointerHoverIcon(PointerIcon.Hand)
            .padding(horizontal = 12.dp, vertical = 5.dp),
    ) { AppText(label, AppTheme.small, color = if (selected) AppColors.onAccent else AppColors.textPrimary, maxLines = 1) }
}
