package app.garlerex.keyboard.data

/** Demo profiles; [DemoPrefs] falls back to OfficeManager. */
enum class DemoPersona { SoleTrader, Professional, OfficeManager }
