package app.garlerex.keyboard.ui.screens

import android.content.Context
import app.garlerex.keyboard.data.VaultFileStore
import app.garlerex.keyboard.model.VaultItem
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Resolves into cacheDir/doc_preview, the same folder the full-document view uses; the name
 * picks the file name there.
 */
internal class ItemDetailShareAttachPath(private val context: Context, private val item: VaultItem, private val name: String) : suspend (CoroutineScope) -> String? { override suspend fun invoke(scope: CoroutineScope): String? = VaultFileStore.materializeTo(context = context, ref = item.id, outDir = File(context.cacheDir, "doc_preview"), outName = name) }
