/*
 * Keeps one in-progress inspection report draft and a list of generated report records in a
 * private SharedPreferences store, and writes each report's PDF under the app's files directory.
 * Drafts and records are stored as JSON strings under two keys, and private extension functions
 * encode and decode them. createRecord passes the draft to an exporter, writes the PDF, then adds
 * the new record to the stored list. loadRecords drops entries whose PDF no longer exists, so the
 * visible list follows the files on disk.
 */
package com.jaltetra.app.media

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class InspectionReportRepository(context: Context) {

    /**
     * Holding the application context instead of the caller's keeps the repository from being tied
     * to an Activity's lifetime.
     */
    private val applicationContext = context.applicationContext

    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    fun loadDraft(): InspectionReportDraft {
        // A missing key means no draft has been saved yet, so a fresh draft is returned but not
        // stored until saveDraft runs.
        val encoded = preferences.getString(KEY_DRAFT, null)
            ?: return InspectionReportDraft.create()

        // Any parse failure, such as malformed JSON or a missing id or reportNumber, yields a new
        // draft. The stored one is only lost when the next save overwrites it.
        return runCatching { encoded.toDraft() }.getOrElse { InspectionReportDraft.create() }
    }

    fun saveDraft(draft: InspectionReportDraft) {
        // apply() writes to disk asynchronously, but later reads through the same preferences see
        // the new value at once.
        preferences.edit()
            .putString(KEY_DRAFT, draft.toJson().toString())
            .apply()
    }

    fun replaceWithNewDraft(): InspectionReportDraft {
        val draft = InspectionReportDraft.create()
        saveDraft(draft)
        return draft
    }

    fun loadRecords(): List<InspectionReportRecord> {
        val encoded = preferences.getString(KEY_RECORDS, null) ?: return emptyList()

        // A failure on any one entry, such as a missing required key, returns an empty list
        // instead of skipping that entry.
        return runCatching {
            val array = JSONArray(encoded)
            buildList {
                for (index in 0 until array.length()) {
                    val record = array.getJSONObject(index).toRecord()
                    // Records whose PDF is gone are hidden here but stay in preferences until
                    // saveRecords next rewrites the list.
                    if (recordFile(record).isFile) {
                        add(record)
                    }
                }
            }.sortedByDescending { it.createdAtEpochMillis }
        }.getOrDefault(emptyList())
    }

    fun createRecord(
        draft: InspectionReportDraft,
        exporter: InspectionReportPdfExporter
    ): InspectionReportRecord {
        val createdAt = System.currentTimeMillis()
        // The timestamp suffix keeps repeated exports of one report number apart, e.g. number R-7
        // at 1234 ms gives R-7-1234.pdf.
        val fileName = "${draft.reportNumber}-$createdAt.pdf"
        val record = InspectionReportRecord(
            id = UUID.randomUUID().toString(),
            reportNumber = draft.reportNumber,
            title = draft.title,
            template = draft.template,
            createdAtEpochMillis = createdAt,
            fileName = fileName,
            pageCount = 1 + draft.images.size,
            imageCount = draft.images.size
        )
        val destination = recordFile(record)
        // The reports directory is created on first export. If that fails, outputStream throws.
        destination.parentFile?.mkdirs()
        // use closes the stream even if export throws. In that case the partial file stays and no
        // record is saved.
        destination.outputStream().buffered().use { output ->
            exporter.export(draft, output)
        }

        val existingRecords = loadRecords()
        // The new record is put first, and saveRecords re-sorts by creation time anyway.
        saveRecords(listOf(record) + existingRecords.filterNot { it.id == record.id })
        return record
    }

    fun deleteRecord(record: InspectionReportRecord): Boolean {
        val file = recordFile(record)
        // A file that is already missing counts as deleted, so its record is removed. If delete()
        // fails, the list is unchanged and false is returned.
        val deleted = !file.exists() || file.delete()
        if (deleted) {
            saveRecords(loadRecords().filterNot { it.id == record.id })
        }
        return deleted
    }

    /**
     * Resolves to filesDir/reports/fileName and is used both for writing and for the existence
     * check in loadRecords.
     */
    fun recordFile(record: InspectionReportRecord): File =
        File(File(applicationContext.filesDir, REPORT_DIRECTORY), record.fileName)

    private fun saveRecords(records: List<InspectionReportRecord>) {
        val array = JSONArray()
        // Sorting on write keeps the stored order newest-first whatever order the caller passes.
        records
            .sortedByDescending { it.createdAtEpochMillis }
            .forEach { array.put(it.toJson()) }

        preferences.edit()
            .putString(KEY_RECORDS, array.toString())
            .apply()
    }

    private fun InspectionReportDraft.toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("reportNumber", reportNumber)
        put("template", template.name)
        put("title", title)
        put("customerName", customerName)
        put("vehicleModel", vehicleModel)
        put("vin", vin)
        put("mileage", mileage)
        put("technician", technician)
        put("inspectionLocation", inspectionLocation)
        put("conclusion", conclusion)
        put("notes", notes)
        put("updatedAtEpochMillis", updatedAtEpochMillis)
        put(
            "images",
            JSONArray().apply {
                images.forEach { image ->
                    put(
                        JSONObject().apply {
                            put("uri", image.uri)
                            put("displayName", image.displayName)
                            put("caption", image.caption)
                        }
                    )
                }
            }
        )
    }

    private fun String.toDraft(): InspectionReportDraft {
        val json = JSONObject(this)
        // An absent images array gives an empty list. An image entry without uri throws, which
        // makes loadDraft fall back to a new draft.
        val imagesJson = json.optJSONArray("images") ?: JSONArray()
        val images = buildList {
            for (index in 0 until imagesJson.length()) {
                val item = imagesJson.getJSONObject(index)
                add(
                    InspectionReportImage(
                        uri = item.getString("uri"),
                        displayName = item.optString("displayName"),
                        caption = item.optString("caption")
                    )
                )
            }
        }

        // An unknown or missing template name falls back to General rather than failing the whole
        // draft.
        val template = runCatching {
            InspectionReportTemplate.valueOf(json.getString("template"))
        }.getOrDefault(InspectionReportTemplate.General)

        return InspectionReportDraft(
            id = json.getString("id"),
            reportNumber = json.getString("reportNumber"),
            template = template,
            title = json.optString("title", template.defaultTitle),
            customerName = json.optString("customerName"),
            vehicleModel = json.optString("vehicleModel"),
            vin = json.optString("vin"),
            mileage = json.optString("mileage"),
            technician = json.optString("technician"),
            inspectionLocation = json.optString("inspectionLocation"),
            conclusion = json.optString("conclusion"),
            notes = json.optString("notes"),
            images = images,
            updatedAtEpochMillis = json.optLong("updatedAtEpochMillis", System.currentTimeMillis())
        )
    }

    private fun InspectionReportRecord.toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("reportNumber", reportNumber)
        put("title", title)
        put("template", template.name)
        put("createdAtEpochMillis", createdAtEpochMillis)
        put("fileName", fileName)
        put("pageCount", pageCount)
        put("imageCount", imageCount)
    }

    /**
     * id, reportNumber, title, createdAtEpochMillis and fileName are required. pageCount and
     * imageCount default to 1 and 0.
     */
    private fun JSONObject.toRecord(): InspectionReportRecord {
        val template = runCatching {
            InspectionReportTemplate.valueOf(getString("template"))
        }.getOrDefault(InspectionReportTemplate.General)

        return InspectionReportRecord(
            id = getString("id"),
            reportNumber = getString("reportNumber"),
            title = getString("title"),
            template = template,
            createdAtEpochMillis = getLong("createdAtEpochMillis"),
            fileName = getString("fileName"),
            pageCount = optInt("pageCount", 1),
            imageCount = optInt("imageCount", 0)
        )
    }

    /**
     * These names are part of the stored format, and changing them leaves existing drafts, records
     * and PDFs unreachable.
     */
    private companion object {
        const val PREFERENCES_NAME = "inspection_reports"
        const val KEY_DRAFT = "active_draft"
        const val KEY_RECORDS = "generated_records"
        const val REPORT_DIRECTORY = "reports"
    }
}
