package app.garlerex.keyboard.domain

/**
 * The example catalog: fixture data surfaced as sample tiles.
 *
 * Kept pure (no Android imports); the [VaultItem] adaptation lives separately in
 * [ExampleTiles].
 */
object ExamplesCatalog {
    /** The canonical example set. */
    fun canonItems(): List<ExampleItem> = listOf(
        // MY DETAILS
        ExampleItem(
            id = "example-email",
            label = "Example: Email",
            category = ExampleCategory.MyDetails,
            kind = ExampleKind.Text,
            text = "james.whitmore@example.com",
        ),
        ExampleItem(
            id = "example-phone",
            label = "Example: Phone",
            category = ExampleCategory.MyDetails,
            kind = ExampleKind.Text,
            text = "+971 50 123 4567",
        ),
        // ADDRESSES
        ExampleItem(
            id = "example-home",
            label = "Example: Home",
            category = ExampleCategory.Addresses,
            kind = ExampleKind.Location,
            text = "Burj Al Arab, Dubai (example)",
            mapsUrl = "https://maps.google.com/?q=25.141304,55.185420",
        ),
        ExampleItem(
            id = "example-office",
            label = "Example: Office",
            category = ExampleCategory.Addresses,
            kind = ExampleKind.Location,
            text = "Burj Khalifa, Dubai (example)",
            mapsUrl = "https://maps.google.com/?q=25.197197,55.274376",
        ),
        // IDS
        ExampleItem(
            id = "example-passport",
            label = "Example: Passport",
            category = ExampleCategory.Ids,
            kind = ExampleKind.Image,
        ),
        ExampleItem(
            id = "example-emirates-id",
            label = "Example: Emirates ID",
            category = ExampleCategory.Ids,
            kind = ExampleKind.Image,
        ),
        // BANKING
        ExampleItem(
            id = "example-bank",
            label = "Example: Bank details",
            category = ExampleCategory.Banking,
            kind = ExampleKind.Text,
            sensitive = true,
            text = "Gulf National Bank (fictional)\n" +
                "IBAN AE07 0331 2345 6789 0123 456\n" +
                "Account name: James E Whitmore",
        ),
        // DOCS
        ExampleItem(
            id = "example-car-insurance",
            label = "Example: Car insurance",
            category = ExampleCategory.Docs,
            kind = ExampleKind.Pdf,
        ),
    )
}
