/*
 * The settings tab: the watermark (on or off, time or custom text, colour and corner), saved
 * through onWatermarkChange, and the app language, stored with AppLanguage.setPreference before
 * the activity recreates itself in that language.
 */
package com.jaltetra.app.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.jaltetra.app.localization.AppLanguage
import com.jaltetra.app.localization.AppLanguagePreference
import com.jaltetra.app.media.MAX_WATERMARK_TEXT_LENGTH
import com.jaltetra.app.media.WatermarkColor
import com.jaltetra.app.media.WatermarkConfig
import com.jaltetra.app.media.WatermarkPosition
import com.jaltetra.app.media.limitWatermarkText
import com.jaltetra.app.ui.theme.Danger
import com.jaltetra.app.ui.theme.Ink
import com.jaltetra.app.ui.theme.MintDeep
import com.jaltetra.app.ui.theme.Slate

/**
 * Renders every control from watermarkConfig and sends each change out as a copy through
 * onWatermarkChange, so the screen only updates when the caller passes the new config back. The
 * one exception is the custom text, which lives in a local draft so the field can hold blank text
 * that is never saved.
 */
@Composable
internal fun SettingsScreen(
    padding: PaddingValues,
    watermarkConfig: WatermarkConfig,
    onWatermarkChange: (WatermarkConfig) -> Unit,
) {
    // remember has no key, so the draft is seeded from watermarkConfig.customText once and is not
    // reseeded if the config's text changes from outside while this composition lives.
    val customDraft = remember { mutableStateOf(watermarkConfig.customText) }
    // Blank means empty or whitespace only. The field shows it as an error, and
    // WatermarkCustomSection does not forward it to the config.
    val customInvalid = customDraft.value.isBlank()
    // codePointCount counts Unicode code points, not UTF-16 chars. For example, "a😀" has length 3
    // but customLength 2, because the emoji is a surrogate pair counted once.
    val customLength = customDraft.value.codePointCount(0, customDraft.value.length)
    // verticalScroll sits between the two paddings, so the caller's padding stays outside the
    // scrolling area and the 16.dp scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("设置", style = MaterialTheme.typography.headlineSmall, color = Ink)
        Card(Modifier.fillMaxWidth()) {
            Column {
                // The whole row is toggleable, so a tap anywhere in it flips enabled. The Switch
                // at the end has onCheckedChange = null, which makes it display the state without
                // taking its own clicks.
                Row(
                    Modifier
                        .toggleable(
                            value = watermarkConfig.enabled,
                            onValueChange = { onWatermarkChange(watermarkConfig.copy(enabled = it)) },
                        )
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("水印", style = MaterialTheme.typography.titleMedium, color = Ink)
                        Text("启用水印", color = Ink)
                        Text(
                            if (watermarkConfig.enabled) "拍摄输出将保留当前水印" else "照片和视频不添加水印",
                            color = Slate,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Switch(checked = watermarkConfig.enabled, onCheckedChange = null)
                }
                // Type, colour and position controls exist only while enabled. customDraft is
                // remembered above this branch, so it survives switching the watermark off and on.
                if (watermarkConfig.enabled) {
                    // Receives the draft state and the blank flag and length derived from it
                    // above, so these values are computed once per recomposition.
                    WatermarkTypeSection(
                        config = watermarkConfig,
                        onConfigChanged = onWatermarkChange,
                        customDraft = customDraft,
                        customInvalid = customInvalid,
                        customLength = customLength,
                    )
                    Text("字体颜色", color = Slate, modifier = Modifier.padding(start = 18.dp, top = 8.dp))
                    WatermarkColorSection(config = watermarkConfig, onConfigChanged = onWatermarkChange)
                    Text("水印位置", color = Slate, modifier = Modifier.padding(start = 18.dp))
                    Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Shows one chip per WatermarkPosition entry, in declaration order. Each
                        // chip has weight 1f, so they share the row width equally, and the
                        // selected chip is the one equal to config.position.
                        WatermarkPosition.entries.forEach { position ->
                            WatermarkChoice(
                                label = position.displayName,
                                selected = watermarkConfig.position == position,
                                modifier = Modifier.weight(1f),
                                onClick = { onWatermarkChange(watermarkConfig.copy(position = position)) },
                            )
                        }
                    }
                }
            }
        }
        LanguageSection()
    }
}

/**
 * Lists every AppLanguagePreference entry and marks the stored one. Tapping a different entry
 * stores it and recreates the activity; tapping the current entry does nothing.
 */
@Composable
private fun LanguageSection() {
    val context = LocalContext.current
    // Read once, with no key. The value does not need to refresh, because picking another language
    // recreates the activity and this is composed again with the new preference.
    val current = remember { AppLanguage.preference(context) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text("语言", style = MaterialTheme.typography.titleMedium, color = Ink)
            Text("应用语言", color = Slate)
            Text("选择语言后，FRIENDKAM 将立即重新载入。", color = Slate, style = MaterialTheme.typography.bodySmall)
            AppLanguagePreference.entries.forEach { preference ->
                TextButton(
                    onClick = {
                        if (preference != current) {
                            // The preference must be stored before recreate so the new activity
                            // reads it. If the context is not an Activity, the safe cast skips
                            // recreation and only the stored value changes.
                            AppLanguage.setPreference(context, preference)
                            (context as? Activity)?.recreate()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // FollowSystem has a fixed label; every other entry shows its nativeName.
                    if (preference == AppLanguagePreference.FollowSystem) {
                        Text("跟随系统", modifier = Modifier.weight(1f))
                    } else {
                        androidx.compose.material3.Text(preference.nativeName, modifier = Modifier.weight(1f))
                    }
                    // The label's weight(1f) pushes this check mark to the end of the button.
                    if (preference == current) {
                        Icon(Icons.Default.Check, contentDescription = "当前语言", tint = MintDeep)
                    }
                }
            }
        }
    }
}

/**
 * A thin wrapper over FilterChip: the selected state comes entirely from the caller.
 */
@Composable
internal fun WatermarkChoice(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) }, modifier = modifier)
}

/**
 * Draws a 32.dp circle filled with color.argb. When selected, it gets a 3.dp MintDeep border and a
 * MintDeep label; otherwise, a 1.dp Slate border and an Ink label. The whole column is the click
 * target.
 */
@Composable
internal fun WatermarkColorChoice(color: WatermarkColor, selected: Boolean, onClick: () -> Unit) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.clickable(onClick = onClick).padding(4.dp),
    ) {
        // background comes before border with the same CircleShape, so the ring is drawn over the
        // edge of the fill.
        Box(
            Modifier
                .size(32.dp)
                .background(Color(color.argb), CircleShape)
                .border(if (selected) 3.dp else 1.dp, if (selected) MintDeep else Slate, CircleShape),
        )
        Text(color.displayName, color = if (selected) MintDeep else Ink, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The ColumnScope receiver means this can only be called inside a Column. The draft, blank flag
 * and length are owned by the caller.
 */
@Composable
internal fun ColumnScope.WatermarkCustomSection(
    customDraft: MutableState<String>,
    onConfigChanged: (WatermarkConfig) -> Unit,
    config: WatermarkConfig,
    customInvalid: Boolean,
    customLength: Int,
) {
    Column(Modifier.padding(horizontal = 14.dp)) {
        // Each edit is passed through limitWatermarkText before it reaches the draft. A blank
        // result is kept in the draft, so the user can clear the field, but it is not sent on. For
        // example, clearing "Hi" leaves the draft "" and marks it invalid, while the saved
        // customText stays "Hi".
        OutlinedTextField(
            value = customDraft.value,
            onValueChange = { text ->
                val limited = limitWatermarkText(text)
                customDraft.value = limited
                if (limited.isNotBlank()) onConfigChanged(config.copy(customText = limited))
            },
            label = { Text("自定义内容") },
            isError = customInvalid,
            modifier = Modifier.fillMaxWidth(),
        )
        Row {
            // Either the error text or a Spacer takes the weight, so the counter stays at the
            // right edge.
            if (customInvalid) Text("请输入水印内容", color = Danger, modifier = Modifier.weight(1f))
            else Spacer(Modifier.weight(1f))
            // The counter shows code points, not chars, against MAX_WATERMARK_TEXT_LENGTH.
            androidx.compose.material3.Text("$customLength/$MAX_WATERMARK_TEXT_LENGTH", color = Slate)
        }
    }
}
