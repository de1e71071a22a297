/*
 * Runs a one-screen place search and hands the chosen place back to whoever started the activity.
 * Typing edits the query, and Search looks it up on a coroutine tied to the composition. A hit
 * shows a location card with a confirm button, which sets an OK result with the place's
 * coordinates and name before finishing. Cancel finishes with no result set.
 */
package app.garlerex.keyboard.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.garlerex.keyboard.ui.components.LocationSearch
import app.garlerex.keyboard.ui.components.ResolvedLocationCard
import kotlinx.coroutines.launch

/**
 * What [dropPin] opens: search an address, see it on a location card, and hand the chosen place
 * back as `lat`, `lng` and `name` extras.
 */
class MapsChooserActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    // The scope is cancelled when this content leaves composition, so a search
                    // still running when the activity finishes is dropped.
                    val scope = rememberCoroutineScope()
                    var query by remember { mutableStateOf("") }
                    // Null both before the first search and after a search that found nothing;
                    // message is what tells those two cases apart.
                    var found by remember { mutableStateOf<LocationSearch.Result?>(null) }
                    var message by remember { mutableStateOf<String?>(null) }
                    Column(
                        Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text("Drop a pin", style = MaterialTheme.typography.headlineSmall)
                        OutlinedTextField(query, { query = it }, label = { Text("Address or place") }, modifier = Modifier.fillMaxWidth())
                        Button({
                            scope.launch {
                                // Surrounding spaces are trimmed before the lookup, so '  high
                                // street ' and 'high street' search the same text.
                                found = LocationSearch.find(this@MapsChooserActivity, query.trim())
                                message = if (found == null) "No place found for that search." else null
                            }
                        }) { Text("Search") }
                        message?.let { Text(it) }
                        found?.let { place ->
                            val name = place.displayName ?: query.trim()
                            ResolvedLocationCard(name, place.lat, place.lng)
                            Button({
                                // WizardFlow reads these three extra keys back by name, so the
                                // keys here and there must match.
                                setResult(Activity.RESULT_OK, Intent().putExtra("lat", place.lat).putExtra("lng", place.lng).putExtra("name", name))
                                finish()
                            }, Modifier.fillMaxWidth()) { Text("Use this place") }
                        }
                        // Finishing without setResult leaves the default cancelled result, which
                        // the wizard's map picker callback ignores.
                        TextButton({ finish() }) { Text("Cancel") }
                    }
                }
            }
        }
    }
}
