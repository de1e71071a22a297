/*
 * Three counters, each defaulting to zero, carried into DashboardUiState snapshots.
 */
package app.garlerex.keyboard.ime

data class DashboardStats(val charsSaved: Int = 0, val detailsFilled: Int = 0, val documentsSent: Int = 0)
