package app.garlerex.keyboard.domain

/** Sections of the example catalog. */
enum class ExampleCategory { MyDetails, Addresses, Ids, Banking, Docs }

/** What an example inserts: text, a maps link, an image or a PDF. */
enum class ExampleKind { Text, Location, Image, Pdf }

/** One entry of [ExamplesCatalog]; [text] and [mapsUrl] are set as its [kind] needs. */
data class ExampleItem(
    val id: String,
    val label: String,
    val category: ExampleCategory,
    val kind: ExampleKind,
    val text: String? = null,
    val mapsUrl: String? = null,
    val sensitive: Boolean = false,
)
