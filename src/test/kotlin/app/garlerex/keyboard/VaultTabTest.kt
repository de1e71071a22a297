/*
 * Checks the Vault tab and the VaultAppStore rules behind it: items listed by section and by
 * person, moving an item between sections, and assigning it to someone. The first test works
 * through taps and reads the stored result back. The second calls the store directly on the same
 * seeded vault.
 */
package app.garlerex.keyboard

import app.garlerex.keyboard.data.VaultAppStore
import app.garlerex.keyboard.model.VaultCategory
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind
import app.garlerex.keyboard.model.VaultPayload
import app.garlerex.keyboard.testing.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VaultTabTest {
    private fun item(id: String, label: String, category: VaultCategory, entity: String = "Me") =
        VaultItem(id, label, category, VaultKind.Text, payload = VaultPayload(text = "$label value"), entity = entity)

    /**
     * Two Identity items, owned by Alex and Kim, and one Financial item left with the default
     * person Me.
     */
    private val vault = listOf(
        item("passport", "Passport no", VaultCategory.Identity, entity = "Alex"),
        item("licence", "Licence no", VaultCategory.Identity, entity = "Kim"),
        item("iban", "IBAN", VaultCategory.Financial),
    )

    @Test
    fun listsBySectionMovesAndAssigns() {
        val app = AppHarness(vault)
        app.tap("Vault")
        // The tab opens on Identity, so the section names and the Identity items with their people
        // show, but IBAN does not.
        assertTrue(app.texts().containsAll(listOf("Identity", "Financial", "Passport no", "Licence no", "Alex", "Kim")))
        assertFalse("IBAN" in app.texts())

        app.tap("Financial")
        assertTrue("IBAN" in app.texts())
        assertFalse("Passport no" in app.texts())

        app.tap("Move or assign IBAN")
        app.tap("Move to Identity")
        // The move is read back from the store, so it must be persisted and not only drawn.
        assertEquals("Identity", VaultAppStore.sectionOf(app.app, VaultAppStore.load(app.app).single { it.id == "iban" }))

        app.tap("Identity")
        app.tap("Move or assign IBAN")
        app.tap("Assign to Kim")
        assertEquals("Kim", VaultAppStore.personOf(VaultAppStore.load(app.app).single { it.id == "iban" }))

        // Tapping a person filters to their items: IBAN now shows and Alex's passport does not.
        app.tap("Kim")
        assertTrue("IBAN" in app.texts())
        assertFalse("Passport no" in app.texts())
    }

    @Test
    fun storeRulesForMovesAndPeople() {
        val ctx = RuntimeEnvironment.getApplication()
        AppHarness(vault)
        VaultAppStore.addCustomCategory(ctx, "Travel")
        VaultAppStore.move(ctx, "passport", "Travel")
        assertEquals("Travel", VaultAppStore.sectionOf(ctx, VaultAppStore.load(ctx).single { it.id == "passport" }))
        // Moving to a built-in section sets the item's category as well as the section sectionOf
        // reports.
        VaultAppStore.move(ctx, "passport", "Financial")
        val moved = VaultAppStore.load(ctx).single { it.id == "passport" }
        assertEquals(VaultCategory.Financial, moved.category)
        assertEquals("Financial", VaultAppStore.sectionOf(ctx, moved))

        // Removing a person clears personOf on their items and drops them from the people list.
        VaultAppStore.removePerson(ctx, "Alex")
        assertNull(VaultAppStore.personOf(VaultAppStore.load(ctx).single { it.id == "passport" }))
        assertFalse("Alex" in VaultAppStore.people(ctx, VaultAppStore.load(ctx)))
    }
}
