/*
 * Shows the draft's current report template as a tappable card in a lazy list, and a tap sets the
 * shared selectingTemplate flag to true. The card only raises that flag, so whatever observes it
 * must show the choices and reset it. The label is read from draft.template on every
 * recomposition.
 */
package com.jaltetra.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.jaltetra.app.media.InspectionReportDraft
import com.jaltetra.app.ui.theme.Ink
import com.jaltetra.app.ui.theme.MintDeep
import com.jaltetra.app.ui.theme.MintSoft
import com.jaltetra.app.ui.theme.Slate

/**
 * Being an extension on LazyItemScope, this can only be called inside a lazy list item, and it
 * keeps no state of its own.
 */
@Composable
internal fun LazyItemScope.ReportTemplateItem(
    selectingTemplate: MutableState<Boolean>,
    draft: InspectionReportDraft,
) {
    ReportSection(
        title = "报告模板",
        supporting = "8 个专业模板，选择后仍可编辑全部文字",
    ) {
        Surface(
            onClick = { selectingTemplate.value = true },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .testTag("report_template_options"),
            shape = RoundedCornerShape(14.dp),
            color = MintSoft,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the column all width left after the 20 dp icon, so a long label
                // is cut with an ellipsis on one line and the icon stays in place.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "当前模板",
                        color = Slate,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Text(
                        draft.template.label,
                        color = Ink,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Icon(
                    Icons.Default.ArrowDownward,
                    contentDescription = "选择报告模板",
                    tint = MintDeep,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}
