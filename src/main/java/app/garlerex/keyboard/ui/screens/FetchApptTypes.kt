/*
 * Returns whatever ClinikoAccount.fetchTypes yields for the given context.
 */
package app.garlerex.keyboard.ui.screens

import android.content.Context
import app.garlerex.keyboard.data.calendar.ClinikoAccount

internal fun fetchApptTypes(ctx: Context) = ClinikoAccount.fetchTypes(ctx)
