/*
 * Draws the text full width, 12 dp inside a rounded box that is tinted with the warn colour at 12%
 * alpha and edged by a 1 dp warn border.
 */
package com.belvalor.desktop.ui.auth

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.theme.*

/** A notice in a warn-bordered box. */
@Composable
fun NoticeBanner(text: String) {
    AppText(
        text, AppTheme.body,
        Modifier.fillMaxWidth().clip(MediumShape).background(AppColors.warn.copy(alpha = 0.12f))
            .border(1.dp, AppColors.warn, MediumShape).padding(12.dp),
    )
}
