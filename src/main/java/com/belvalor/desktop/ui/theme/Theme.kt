/*
 * Defines the fixed dark palette, the text styles and the corner shapes the UI draws with.
 * ColorTokens, AppTypography and TypographyTokens hold no values of their own: each field refers
 * to an AppColors or AppTheme entry. Changing a source entry therefore changes every alias of it.
 */
package com.belvalor.desktop.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The colour palette of the dark theme; ColorTokens reads from it. */
object AppColors {
    val background = Color(0xFF111412)
    val sidebar = Color(0xFF161A17)
    val surface = Color(0xFF1A1F1B)
    val surfaceRaised = Color(0xFF252C26)
    val surfaceOverlay = Color(0xFF2E362F)
    val divider = Color(0xFF2A312B)
    val outline = Color(0xFF46524A)
    val textPrimary = Color(0xFFEDF2EE)
    val textSecondary = Color(0xFFA7B2AA)
    val accent = Color(0xFF7CFC00)
    val onAccent = Color(0xFF0E1A00)
    val danger = Color(0xFFFF5C5C)
    val warn = Color(0xFFFFB020)
    val success = Color(0xFF4ADE80)
    /**
     * muted, error and text are aliases of the entries above, not separate colours.
     */
    val muted = textSecondary
    val error = danger
    val text = textPrimary
}

object ColorTokens {
    val background = AppColors.background
    val warn = AppColors.warn
    val border = AppColors.outline
    val muted = AppColors.textSecondary
    val accent = AppColors.accent
    /**
     * The accent at 18 percent alpha, for tinting the background of selected items.
     */
    val selected = AppColors.accent.copy(alpha = 0.18f)
}

/** The text styles; colour comes from the text that uses them. */
object AppTheme {
    val heading = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold)
    val title = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    val body = TextStyle(fontSize = 14.sp)
    val small = TextStyle(fontSize = 12.sp)
    val micro = TextStyle(fontSize = 10.sp)
}

object AppTypography {
    val heading = AppTheme.heading
    val title = AppTheme.title
    val body = AppTheme.body
}

object TypographyTokens {
    val label = AppTheme.small
    val value = AppTheme.body
    val body = AppTheme.body
}

val ChipShape = RoundedCornerShape(8.dp)
/**
 * RoundedCornerShape(50) sets a 50 percent corner radius, so the ends stay fully round at any
 * height.
 */
val PillShape = RoundedCornerShape(50)
val MediumShape = RoundedCornerShape(10.dp)
val LargeShape = RoundedCornerShape(14.dp)

/** The shape of panels. */
val shape: Shape = RoundedCornerShape(12.dp)
