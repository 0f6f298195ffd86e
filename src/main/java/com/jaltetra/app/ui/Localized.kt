/*
 * The app's own Text and Icon: every label and content description is written in canonical
 * Simplified Chinese and shown through AppLanguage.translate in the chosen language; everything
 * else passes on to material3.
 */
package com.jaltetra.app.ui

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.jaltetra.app.localization.AppLanguage

/**
 * Looks up the display form of a canonical string for the current context. Being composable, it
 * can only run during composition, so a translated string needed inside a non-composable block,
 * such as semantics, must be fetched before that block.
 */
@Composable
internal fun tr(text: String): String = AppLanguage.translate(LocalContext.current, text)

/**
 * Only the text is translated; strings that must show as they are, like file names, go straight to
 * material3.Text instead.
 */
@Composable
internal fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    // Qualified because this file's own Text shadows the name; an unqualified call would recurse
    // into itself.
    androidx.compose.material3.Text(
        text = tr(text),
        modifier = modifier,
        color = color,
        style = style,
        fontWeight = fontWeight,
        textAlign = textAlign,
        maxLines = maxLines,
        overflow = overflow,
    )
}

@Composable
internal fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // A null description stays null, so decorative icons such as the navigation bar's stay
    // unlabeled; qualified for the same reason as Text.
    androidx.compose.material3.Icon(
        imageVector = imageVector,
        contentDescription = contentDescription?.let { tr(it) },
        modifier = modifier,
        tint = tint,
    )
}
