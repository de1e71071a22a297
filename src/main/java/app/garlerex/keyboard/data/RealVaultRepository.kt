package app.garlerex.keyboard.data

import android.content.Context
import app.garlerex.keyboard.domain.DeviceEntitlements
import app.garlerex.keyboard.domain.SessionToken
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind

/**
 * [VaultRepository] backed by the imported vault cache stored on the device.
 */
class RealVaultRepository(context: Context) : VaultRepository {
    private val appContext = context.applicationContext

    override fun items(): List<VaultItem> {
        val json = ImportedVaultStore.load(appContext)
        // Refresh entitlements from the entitlement carried in the imported payload.
        DeviceEntitlements.hydrate(
            appContext,
            VaultJson.parseEntitlement(json),
        )
        val vault = VaultJson.parseVault(json)
        // A vault holding nothing but demo items is purged and treated as empty.
        if (VaultAppStore.purgeIfEntirelyDemo(appContext, vault)) return emptyList()
        return vault
    }

    /**
     * The token is read on every call and may be null.
     */
    override fun sessionToken(): SessionToken? = VaultSession.token

    override fun materializeFile(item: VaultItem): String? =
        if (item.kind == VaultKind.Image || item.kind == VaultKind.Pdf) {
            VaultFileStore.materializeToOutbox(
                appContext, item.id,
                outName = item.payload.fileName
                    ?: "${item.id}.${if (item.kind == VaultKind.Pdf) "pdf" else "jpg"}",
            )
        } else null
}
