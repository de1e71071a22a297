/*
 * Asks VaultFileStore to materialize the item, referenced by its id, into cacheDir/doc_preview
 * under the given name, and returns its nullable string result.
 */
package app.garlerex.keyboard.ui.screens

import android.content.Context
import app.garlerex.keyboard.data.VaultFileStore
import app.garlerex.keyboard.model.VaultItem
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class ItemDetailViewFullDocumentPath(private val context: Context, private val item: VaultItem, private val name: String) : suspend (CoroutineScope) -> String? { override suspend fun invoke(scope: CoroutineScope): String? = VaultFileStore.materializeTo(context = context, ref = item.id, outDir = File(context.cacheDir, "doc_preview"), outName = name) }
