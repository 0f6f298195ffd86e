/*
 * Renders the generate, export and clear controls inside a lazy list item. It holds no state of
 * its own and reads and writes MutableState holders owned by the caller. Generate and export run
 * the same validation: the title must not be blank and at least one image must be chosen. A failed
 * check only writes exportMessage. Generation runs generateReport in the caller's scope, while
 * export only records the draft and launches exportLauncher. Clearing just raises confirmingClear.
 * All three buttons stay disabled while either generating or exporting is true.
 */
package com.jaltetra.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jaltetra.app.media.InspectionReportDraft
import com.jaltetra.app.media.InspectionReportPdfExporter
import com.jaltetra.app.media.InspectionReportRecord
import com.jaltetra.app.media.InspectionReportRepository
import com.jaltetra.app.ui.theme.Danger
import com.jaltetra.app.ui.theme.Ink
import com.jaltetra.app.ui.theme.Paper
import kotlinx.coroutines.CoroutineScope

import kotlinx.coroutines.launch

/**
 * Action buttons of the report editor: generate the report, export it as PDF and clear it.
 */
@Composable
internal fun LazyItemScope.ReportEditorItemContent(
    draft: InspectionReportDraft,
    scope: CoroutineScope,
    repository: InspectionReportRepository,
    exporter: InspectionReportPdfExporter,
    onRecordsChanged: () -> Unit,
    onOpenRecord: (InspectionReportRecord) -> Unit,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    confirmingClear: MutableState<Boolean>,
    generating: MutableState<Boolean>,
    exporting: MutableState<Boolean>,
    exportMessage: MutableState<String?>,
    draftToExport: MutableState<InspectionReportDraft?>,
) {
    // The three buttons stack with 12 dp gaps and align to the start edge.
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Button(
            onClick = {
                if (draft.title.isBlank()) {
                    // The title is checked before the images, so a draft with a blank title and no
                    // images shows only the title message. No coroutine starts in either failure
                    // case.
                    exportMessage.value = "请填写报告标题"
                } else if (draft.images.isEmpty()) {
                    exportMessage.value = "请至少选择一张检测图片"
                } else {
                    // The suspend work goes to the supplied scope, so the click handler returns at
                    // once. generateReport receives the generating flag, exportMessage and both
                    // callbacks so it can report progress and results back.
                    scope.launch {
                        generateReport(
                            generating = generating,
                            exportMessage = exportMessage,
                            repository = repository,
                            draft = draft,
                            exporter = exporter,
                            onRecordsChanged = onRecordsChanged,
                            onOpenRecord = onOpenRecord,
                        )
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = !generating.value && !exporting.value,
            colors = ButtonDefaults.buttonColors(
                containerColor = Ink,
                contentColor = Paper,
            ),
        ) {
            // Reading generating.value here subscribes this content to the flag, so the spinner
            // and label switch whenever generateReport changes it.
            val isGenerating = generating.value
            if (isGenerating) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = Paper,
                )
                Spacer(Modifier.size(8.dp))
            }
            Text(
                text = if (isGenerating) "正在生成报告" else "生成报告",
                fontWeight = FontWeight.Bold,
            )
        }
        OutlinedButton(
            onClick = {
                if (draft.title.isBlank()) {
                    exportMessage.value = "请填写报告标题"
                } else if (draft.images.isEmpty()) {
                    exportMessage.value = "请至少选择一张检测图片"
                } else {
                    // The launcher's result type is only Uri?, so the draft is kept in
                    // draftToExport to be paired with the returned Uri. The exporter is never
                    // called from this button.
                    draftToExport.value = draft
                    // The suggested file name is the report number plus ".pdf". For example, a
                    // reportNumber of R-0012 gives R-0012.pdf.
                    exportLauncher.launch(draft.reportNumber + ".pdf")
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            enabled = !generating.value && !exporting.value,
        ) {
            // exporting is only read in this function, never set, so the spinner reflects changes
            // made outside it.
            val isExporting = exporting.value
            if (isExporting) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.size(8.dp))
            }
            Text(if (isExporting) "正在导出 PDF" else "导出 PDF")
        }
        // This button only flips confirmingClear to true and clears nothing itself. Unlike the
        // other two, it needs no valid title or images.
        OutlinedButton(
            onClick = { confirmingClear.value = true },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            enabled = !generating.value && !exporting.value,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = Danger,
            ),
        ) {
            // The danger content colour set above marks this as the destructive action.
            Text("清除现有报告")
        }
    }
}
