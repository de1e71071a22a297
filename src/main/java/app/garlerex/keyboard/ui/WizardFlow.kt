/*
 * Drives a step-by-step setup screen and turns its answers into vault items. The current flow list
 * and step index decide which screen shows, and choosing personal or business on the first step
 * swaps the flow. Text answers go into one map keyed by field label, while a document picker and a
 * map picker each fill one slot. Only the save button on the final step calls results, which
 * builds the items and the originals map and hands both to onComplete.
 */
package app.garlerex.keyboard.ui

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import android.provider.OpenableColumns
import app.garlerex.keyboard.model.VaultCategory
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind
import app.garlerex.keyboard.model.VaultPayload

/** One question of the wizard: the fields it asks for, each filed like the demo vaults' items. */
private class Question(val title: String, val fields: List<Triple<String, VaultCategory, Boolean>>)

private val questions = mapOf(
    "you" to Question("About you", listOf(
        Triple("Full name", VaultCategory.Identity, false), Triple("DOB", VaultCategory.Identity, true))),
    "business" to Question("Your business", listOf(
        Triple("Business name", VaultCategory.Identity, false), Triple("VAT / tax number", VaultCategory.Financial, false))),
    "contact" to Question("How people reach you", listOf(
        Triple("Email", VaultCategory.Contact, false), Triple("Mobile", VaultCategory.Contact, false))),
    "address" to Question("Where you are", listOf(Triple("Home address", VaultCategory.Address, false))),
    "bank" to Question("Getting paid", listOf(
        Triple("Business IBAN", VaultCategory.Financial, true), Triple("Sort code + account", VaultCategory.Financial, true))),
)

/**
 * Both flows have seven steps and share the kind, contact, document, location and done steps, so
 * the step count reads the same whichever flow is chosen.
 */
private val personalFlow = listOf("kind", "you", "contact", "address", "document", "location", "done")
private val businessFlow = listOf("kind", "business", "contact", "bank", "document", "location", "done")

/**
 * The setup wizard: a few quick questions, personal or business. The answers become vault items
 * and a picked document keeps its original, keyed by its item's id.
 */
@Composable
internal fun WizardFlow(onComplete: (List<VaultItem>, Map<String, PickedDoc>) -> Unit, onCancel: () -> Unit) {
    val ctx = LocalContext.current
    val flow = remember { mutableStateOf(personalFlow) }
    val step = remember { mutableStateOf(0) }
    /**
     * Answers are keyed by label and survive a change of flow, but results reads only the labels
     * of the current flow's questions; contact answers carry over because both flows ask them.
     */
    val answers = remember { mutableStateMapOf<String, String>() }
    val doc = remember { mutableStateOf<PickedDoc?>(null) }
    val place = remember { mutableStateOf<Triple<Double, Double, String>?>(null) }
    val pickDoc = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // The display name comes from the content provider, else from the URI's last path segment,
        // else it is 'document'.
        val name = ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "document"
        // A stream that cannot be opened leaves any earlier pick unchanged.
        val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@rememberLauncherForActivityResult
        // The MIME type comes from the resolver. Failing that, a name ending in .pdf, in any case,
        // gives application/pdf, and anything else gives image/jpeg; scan.PDF gives
        // application/pdf.
        doc.value = PickedDoc(bytes, ctx.contentResolver.getType(uri) ?: if (name.endsWith(".pdf", true)) "application/pdf" else "image/jpeg", name)
    }
    val mapPicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val data = r.data?.takeIf { r.resultCode == Activity.RESULT_OK } ?: return@rememberLauncherForActivityResult
        // Missing coordinates read as 0.0, and a missing name reads as 'Pinned place'.
        place.value = Triple(data.getDoubleExtra("lat", 0.0), data.getDoubleExtra("lng", 0.0), data.getStringExtra("name") ?: "Pinned place")
    }

    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Step ${step.value + 1} of ${flow.value.size}", style = MaterialTheme.typography.labelMedium)
        when (val key = flow.value[step.value]) {
            "kind" -> {
                Text("Is this for you, or for a business?", style = MaterialTheme.typography.headlineSmall)
                // Sets the flow and moves straight on, which is why the first step shows no Next
                // button.
                Button({ flow.value = personalFlow; next(flow.value, step) }, Modifier.fillMaxWidth()) { Text("Personal") }
                Button({ flow.value = businessFlow; next(flow.value, step) }, Modifier.fillMaxWidth()) { Text("Business") }
            }
            "document" -> {
                Text("Add a document you often send", style = MaterialTheme.typography.headlineSmall)
                OutlinedButton({ pickDoc.launch(arrayOf("image/*", "application/pdf")) }, Modifier.fillMaxWidth()) {
                    Text(doc.value?.fileName ?: "Pick a document")
                }
            }
            "location" -> {
                Text("Pin a place you share", style = MaterialTheme.typography.headlineSmall)
                OutlinedButton({ dropPin(ctx, mapPicker) }, Modifier.fillMaxWidth()) { Text(place.value?.third ?: "Drop a pin") }
            }
            "done" -> {
                Text("All set", style = MaterialTheme.typography.headlineSmall)
                Button({ val (items, originals) = results(flow.value, answers, doc.value, place.value); onComplete(items, originals) }, Modifier.fillMaxWidth()) {
                    Text("Save to my vault")
                }
            }
            else -> {
                // Every step name that reaches this branch must be a key of questions, since
                // getValue throws otherwise.
                val q = questions.getValue(key)
                Text(q.title, style = MaterialTheme.typography.headlineSmall)
                q.fields.forEach { (label, _, _) ->
                    OutlinedTextField(answers[label].orEmpty(), { answers[label] = it }, label = { Text(label) }, modifier = Modifier.fillMaxWidth())
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onCancel) { Text("Cancel") }
            // Back is hidden on the first step. Going back to it and choosing again can switch
            // flows while keeping earlier answers.
            if (step.value > 0) TextButton({ step.value -= 1 }) { Text("Back") }
            // Next is hidden on kind, which advances through its own buttons, and on done, which
            // is the last step.
            if (flow.value[step.value] !in setOf("kind", "done")) Button({ next(flow.value, step) }) { Text("Next") }
        }
    }
}

/** The answered questions of [flow] as items, plus the picked document and the pinned place. */
private fun results(
    flow: List<String>, answers: Map<String, String>, doc: PickedDoc?, place: Triple<Double, Double, String>?,
): Pair<List<VaultItem>, Map<String, PickedDoc>> {
    // Collects fields in the flow's step order; the business flow yields Business name, VAT / tax
    // number, Email, Mobile, Business IBAN, then Sort code + account.
    val fields = flow.mapNotNull { questions[it] }.flatMap { it.fields }
    val items = fields.mapIndexedNotNull { i, (label, category, sensitive) ->
        val value = answers[label]?.trim().orEmpty().ifEmpty { return@mapIndexedNotNull null }
        // The id is w- plus the label lowercased with only letters and digits kept, so VAT / tax
        // number becomes w-vattaxnumber.
        VaultItem("w-${label.lowercase().filter { it.isLetterOrDigit() }}", label, category, VaultKind.Text,
            sensitive = sensitive, sortOrder = i, payload = VaultPayload(text = value))
    }.toMutableList()
    // The pinned place becomes one location item named after the place, with a maps search link
    // built from its coordinates.
    place?.let { (lat, lng, name) ->
        items += VaultItem("w-place", name, VaultCategory.Location, VaultKind.Location,
            payload = VaultPayload(mapsUrl = "https://maps.google.com/?q=$lat,$lng", lat = lat, lng = lng))
    }
    val originals = doc?.let { d ->
        items += VaultItem("w-doc", d.fileName.substringBeforeLast('.'), VaultCategory.Documents,
            if (d.isPdf) VaultKind.Pdf else VaultKind.Image, sensitive = true,
            payload = VaultPayload(mime = d.mime, fileName = d.fileName, sizeBytes = d.bytes.size.toLong()))
        // The originals map uses the same w-doc key as the item id, which is how the stored
        // original is matched to its item.
        mapOf("w-doc" to d)
    }.orEmpty()
    return items to originals
}

private fun next(flow: List<String>, stepState: MutableState<Int>) {
    // Stops at the last index. For example, with three steps index 2 stays put.
    if (stepState.value < flow.size - 1) stepState.value += 1
}
