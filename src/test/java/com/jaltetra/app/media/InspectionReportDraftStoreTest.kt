/*
 * Covers the active inspection draft in InspectionReportRepository: a save and load round trip,
 * replacement with a fresh draft, and recovery from bad stored data. Raw JSON is written under
 * "active_draft" in "inspection_reports", so the test depends on that file and key.
 */
package com.jaltetra.app.media

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InspectionReportDraftStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun draftRoundTripsAndIsReplacedWithANewOne() {
        val repository = InspectionReportRepository(context)
        // Uses the last template entry with customer, notes and one image filled in, so the round
        // trip carries non-default values.
        val draft = InspectionReportDraft.create(InspectionReportTemplate.entries.last()).updated {
            copy(
                customerName = "ACME",
                notes = "seal worn",
                images = listOf(InspectionReportImage("content://media/1", "a.jpg", "left side")),
            )
        }
        repository.saveDraft(draft)
        // A new repository instance must load the same draft, so the draft comes from storage, not
        // from instance memory.
        assertEquals(draft, InspectionReportRepository(context).loadDraft())

        // The replacement gets a fresh id and the General template, and it becomes the stored
        // active draft.
        val replacement = repository.replaceWithNewDraft()
        assertNotEquals(draft.id, replacement.id)
        assertEquals(InspectionReportTemplate.General, replacement.template)
        assertEquals(replacement, repository.loadDraft())
    }

    @Test
    fun corruptOrIncompleteStoredDraftGivesANewDraft() {
        val preferences = context.getSharedPreferences("inspection_reports", Context.MODE_PRIVATE)
        preferences.edit().putString("active_draft", "{not json").commit()
        // Unparsable JSON yields a new draft carrying General's default title.
        assertEquals(InspectionReportTemplate.General.defaultTitle, InspectionReportRepository(context).loadDraft().title)

        // An image without a uri fails the whole draft; an unknown template falls back to General.
        preferences.edit().putString(
            "active_draft",
            """{"id":"d1","reportNumber":"R-1","template":"Gone","images":[{"caption":"x"}]}""",
        ).commit()
        // The image lacking a uri rejects the whole draft, so a new id appears. Without images,
        // the same JSON loads as d1 with General in place of the unknown template.
        assertNotEquals("d1", InspectionReportRepository(context).loadDraft().id)
        preferences.edit().putString("active_draft", """{"id":"d1","reportNumber":"R-1","template":"Gone"}""").commit()
        val loaded = InspectionReportRepository(context).loadDraft()
        assertEquals("d1", loaded.id)
        assertEquals(InspectionReportTemplate.General, loaded.template)
    }
}
