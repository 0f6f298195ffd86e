/*
 * Models an immutable inspection report draft. create starts one with a random UUID id, a
 * minute-stamped report number and the template's default title, leaving other fields blank; edits
 * go through updated, which stamps a new modification time.
 */
package com.jaltetra.app.media

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

data class InspectionReportDraft(
  val id: String,
  val reportNumber: String,
  val template: InspectionReportTemplate,
  val title: String,
  val customerName: String = "",
  val vehicleModel: String = "",
  val vin: String = "",
  val mileage: String = "",
  val technician: String = "",
  val inspectionLocation: String = "",
  val conclusion: String = "",
  val notes: String = "",
  val images: List<InspectionReportImage> = emptyList(),
  val updatedAtEpochMillis: Long = System.currentTimeMillis(),
) {
  /**
   * The timestamp copy runs after transform, so any updatedAtEpochMillis set inside it is
   * overwritten.
   */
  fun updated(transform: InspectionReportDraft.() -> InspectionReportDraft): InspectionReportDraft =
    transform().copy(updatedAtEpochMillis = System.currentTimeMillis())

  companion object {
    fun create(template: InspectionReportTemplate = InspectionReportTemplate.General): InspectionReportDraft {
      val now = LocalDateTime.now()
      return InspectionReportDraft(
        id = UUID.randomUUID().toString(),
        reportNumber = "LS-${now.format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmm"))}",
        template = template,
        title = template.defaultTitle,
      )
    }
  }
}
