package app.garlerex.keyboard.data

import app.garlerex.keyboard.domain.SessionToken
import app.garlerex.keyboard.model.VaultItem

/**
 * Seam for the vault item source used by the keyboard panel.
 */
interface VaultRepository {
  /** Vault items available to the panel. */
  fun items(): List<VaultItem>

  /** Current session token; null ⇒ locked. */
  fun sessionToken(): SessionToken?

  /**
   * Materialize a file item to a ready-to-send uri string. Null when the item isn't a file or its
   * bytes can't be produced.
   */
  fun materializeFile(item: VaultItem): String?
}
