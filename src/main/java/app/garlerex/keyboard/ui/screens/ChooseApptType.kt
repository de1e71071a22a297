/*
 * Passes the given context and ApptType straight to ClinikoAccount.choose.
 */
package app.garlerex.keyboard.ui.screens

import android.content.Context
import app.garlerex.keyboard.data.calendar.ClinikoAccount

internal fun chooseApptType(ctx: Context, t: ClinikoAccount.ApptType) = ClinikoAccount.choose(ctx, t)
