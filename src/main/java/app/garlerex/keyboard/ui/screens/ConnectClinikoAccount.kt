/*
 * Forwards the context and the trimmed string to ClinikoAccount.connect and returns its result.
 */
package app.garlerex.keyboard.ui.screens

import android.content.Context
import app.garlerex.keyboard.data.calendar.ClinikoAccount

internal fun connectClinikoAccount(ctx: Context, trimmed: String) =
    ClinikoAccount.connect(ctx, trimmed)
