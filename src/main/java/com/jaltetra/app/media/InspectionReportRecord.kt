/*
 * Holds the stored metadata of an exported report: identity, template, creation time, file name
 * and counts.
 */
package com.jaltetra.app.media

data class InspectionReportRecord(
    val id: String,
    val reportNumber: String,
    val title: String,
    val template: InspectionReportTemplate,
    val createdAtEpochMillis: Long,
    val fileName: String,
    val pageCount: Int,
    val imageCount: Int,
)
