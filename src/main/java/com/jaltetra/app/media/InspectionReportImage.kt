/*
 * Pairs an image's URI and display name with an optional caption, which is blank by default.
 */
package com.jaltetra.app.media

data class InspectionReportImage(
  val uri: String,
  val displayName: String,
  val caption: String = "",
)
