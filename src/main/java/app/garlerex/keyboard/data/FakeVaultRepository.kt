package app.garlerex.keyboard.data

import app.garlerex.keyboard.domain.SessionToken
import app.garlerex.keyboard.model.VaultItem

/**
 * Fake vault.
 *
 * @param unlocked when false, [sessionToken] is null (vault locked).
 * @param now injectable clock.
 * @param fileResolver resolver used by [materializeFile]. Defaults to always
 *   returning null.
 * @param personaProvider supplies the active persona whose demo items are
 *   returned by [items]. Defaults to the office manager persona.
 */
class FakeVaultRepository(
    private val unlocked: Boolean = true,
    private val now: () -> Long = System::currentTimeMillis,
    private val fileResolver: (VaultItem) -> String? = { null },
    private val personaProvider: () -> DemoPersona = { DemoPersona.OfficeManager },
) : VaultRepository {
    // The persona is read on every call, so a changed persona shows up on the next call without
    // rebuilding the repository.
    override fun items(): List<VaultItem> = DemoVaults.forPersona(personaProvider())

    // Each call builds a new token from the current now(), so repeated calls can give different
    // tokens.
    override fun sessionToken(): SessionToken? =
        if (unlocked) SessionToken(now(), SessionToken.DEFAULT_TTL_MILLIS, "fake") else null

    override fun materializeFile(item: VaultItem): String? = fileResolver(item)
}
