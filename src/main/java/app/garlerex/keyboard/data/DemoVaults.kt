/*
 * Builds three fixed lists of demo vault entries, one per persona, and returns the matching one
 * for a given persona. Every entry comes from one of four private factories, and each factory
 * fixes the kind, category and payload shape. Text entries hold only a string, locations only a
 * maps URL, and images and PDFs only a file name plus a MIME type. The lists are filled when the
 * object is initialised, while the combined id set is built lazily from them on first read. Sort
 * orders restart at 0 within each category of each entity, so list position and sortOrder need not
 * agree.
 */
package app.garlerex.keyboard.data

import app.garlerex.keyboard.model.VaultCategory
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.model.VaultKind
import app.garlerex.keyboard.model.VaultPayload

/**
 * Pre-loaded demo vaults, one per persona. Values are illustrative only.
 * Images and files are represented as [VaultItem]s whose payload carries a demo file name.
 */
object DemoVaults {

    // Entity name for each persona's own items.
    private const val ME = "Me"
    /**
     * Holds the same string as ME, so the professional persona's own entries share the entity name
     * used for the sole trader's own entries.
     */
    private const val MD = "Me"
    /**
     * Also the same string, so the office manager's individual entries carry that entity name too.
     * Company, branch, employee and supplier entries pass their own entity strings inline.
     */
    private const val LAYLA = "Me"

    // B2C — Sole Trader
    val B2C: List<VaultItem> = buildList {
        // Contact
        add(textItem("c-email", ME, "Email", VaultCategory.Contact, "sam@brightpixel.studio", pinned = true, order = 0))
        // The named arguments skip sensitive, so it keeps its default of false; only pinned and
        // order are set.
        add(textItem("c-mobile", ME, "Mobile", VaultCategory.Contact, "+44 7700 900123", pinned = true, order = 1))
        // Neither pinned nor sensitive. Order 2 places it after the two pinned contacts within
        // this entity's Contact category.
        add(textItem("c-biz-email", ME, "Business email", VaultCategory.Contact, "hello@brightpixel.studio", order = 2))

        // Financial
        add(textItem("c-iban", ME, "Business IBAN", VaultCategory.Financial, "GB29 NWBK 6016 1331 9268 19", true, true, 0))
        // The positional true fills sensitive, not pinned, so this entry is sensitive but
        // unpinned.
        add(textItem("c-sort", ME, "Sort code + account", VaultCategory.Financial, "60-16-13 / 31926819", true, order = 1))
        // Every flag keeps its default except order, so this entry is neither sensitive nor
        // pinned.
        add(textItem("c-vat", ME, "VAT / tax number", VaultCategory.Financial, "GB 123 4567 89", order = 2))
        // Filed under Snippet rather than Financial, so its order 0 starts a fresh sequence and
        // does not clash with the Financial entries' 0 to 2. The value keeps its embedded
        // newlines, so one entry holds a multi-line block.
        add(
            textItem(
                "c-payblock", ME, "Payment details", VaultCategory.Snippet,
                "Bright Pixel Studio\nSort 60-16-13 · Acct 31926819\nIBAN GB29 NWBK 6016 1331 9268 19\nRef: invoice number please",
                pinned = true, order = 0,
            ),
        )

        // Physical Addresses + Locations
        add(textItem("c-home", ME, "Home address", VaultCategory.Address, "12 Example Street, London, EC1A 1BB", pinned = true, order = 0))
        // Order 1 puts it after the pinned home address, the only other Address entry of this
        // entity.
        add(textItem("c-biz-addr", ME, "Business address", VaultCategory.Address, "Bright Pixel Studio, 5 Old Street, London, EC1V 9HL", order = 1))
        // Passport fields, grouped under "Passport"
        add(textItem("c-pp-no", ME, "Passport Number", VaultCategory.Identity, "125894730", true, order = 0, group = "Passport"))
        // Entries in a group share the category and the same group string, and are told apart from
        // one another only by order, 0 through 5 here.
        add(textItem("c-pp-name", ME, "Name", VaultCategory.Identity, "Samantha Jane Brightwell", order = 1, group = "Passport"))
        add(textItem("c-pp-nat", ME, "Nationality", VaultCategory.Identity, "British Citizen", order = 2, group = "Passport"))
        // The positional true again marks this field sensitive. Of the six group fields, only the
        // number and this one are sensitive.
        add(textItem("c-pp-dob", ME, "DOB", VaultCategory.Identity, "12 April 1990", true, order = 3, group = "Passport"))
        add(textItem("c-pp-issue", ME, "Date of Issue", VaultCategory.Identity, "3 June 2021", order = 4, group = "Passport"))
        add(textItem("c-pp-exp", ME, "Date of Expiry", VaultCategory.Identity, "3 June 2031", order = 5, group = "Passport"))

        // Has no group, yet order 6 continues the Identity sequence after the six group fields, so
        // it sorts last in this category.
        add(textItem("c-utr", ME, "UTR (tax)", VaultCategory.Identity, "12345 67890", true, order = 6))
        // loc takes no sensitive or pinned flags. The URL lands in mapsUrl, and order 0 opens this
        // entity's own Location sequence.
        add(loc("c-loc-office", ME, "Studio", "https://maps.google.com/?q=51.5250,-0.0870", 0))
        // Photos
        add(img("c-headshot", ME, "Headshot", "headshot.jpg", 0))
        // PDFs
        add(pdf("c-tradelicence", ME, "Insurance certificate", "public-liability.pdf", 1))
        // Documents order runs 0 for the headshot from img, then 1 and 2 here, so images and PDFs
        // share one sequence within the category.
        add(pdf("c-ratecard", ME, "Rate card", "brightpixel-rates.pdf", 2))
    }

    // Professional — senior exec
    val PRO: List<VaultItem> = buildList {
        // Contact Details
        add(textItem("p-work-email", MD, "Work email", VaultCategory.Contact, "j.whitmore@harringtonpartners.com", pinned = true, order = 0))
        add(textItem("p-mobile", MD, "Mobile", VaultCategory.Contact, "+44 7700 900456", pinned = true, order = 1))
        // A whole contact card sits in one text value, with its fields separated by a middle dot
        // rather than split into separate entries.
        add(textItem("p-ea", MD, "My assistant (EA)", VaultCategory.Contact, "Claire Bennett · +44 20 7946 0102 · c.bennett@harringtonpartners.com", pinned = true, order = 2))
        add(textItem("p-desk", MD, "Desk line", VaultCategory.Contact, "+44 20 7946 0155", order = 3))
        // Unpinned and not sensitive, and last in this entity's Contact order at 4.
        add(textItem("p-personal-mobile", MD, "Personal mobile", VaultCategory.Contact, "+44 7700 900999", order = 4))

        // Physical Addresses + Locations
        add(textItem("p-office-addr", MD, "Office address", VaultCategory.Address, "Harrington Partners LLP, 1 Finsbury Avenue, London, EC2M 2PP", pinned = true, order = 0))
        add(textItem("p-home-addr", MD, "Home address", VaultCategory.Address, "48 Cheyne Walk, London, SW3 5LR", order = 1))

        // Snippets
        add(textItem("p-kyc", MD, "Corporate details (KYC)", VaultCategory.Snippet, "Harrington Partners LLP\nRegistered: 1 Finsbury Avenue, London EC2M 2PP\nCompany №: OC372215 · LEI: 213800ABCDEF12345678\nFCA FRN: 512345", pinned = true, order = 0))
        // Snippet values keep line breaks, so the stored text spans several lines in a single
        // entry.
        add(textItem("p-signature", MD, "Email signature", VaultCategory.Snippet, "James Whitmore\nManaging Director, M&A\nHarrington Partners LLP\n+44 20 7946 0155", order = 1))
        add(textItem("p-bio", MD, "Short bio", VaultCategory.Snippet, "James Whitmore is a Managing Director in M&A at Harrington Partners, advising on mid-market transactions across UK & Europe with 18 years' experience.", order = 2))

        // Passport fields, grouped under "Passport"
        add(textItem("p-pp-no", MD, "Passport Number", VaultCategory.Identity, "564012357", true, true, 0, "Passport"))
        // The number above passes true, true, 0, "Passport" positionally, meaning sensitive,
        // pinned, order 0 and that group. The remaining fields use named arguments and stay
        // unpinned.
        add(textItem("p-pp-name", MD, "Name", VaultCategory.Identity, "James Edward Whitmore", order = 1, group = "Passport"))
        add(textItem("p-pp-nat", MD, "Nationality", VaultCategory.Identity, "British Citizen", order = 2, group = "Passport"))
        add(textItem("p-pp-dob", MD, "DOB", VaultCategory.Identity, "3 September 1978", true, order = 3, group = "Passport"))
        add(textItem("p-pp-issue", MD, "Date of Issue", VaultCategory.Identity, "28 October 2019", order = 4, group = "Passport"))
        add(textItem("p-pp-exp", MD, "Date of Expiry", VaultCategory.Identity, "28 October 2029", order = 5, group = "Passport"))
        // Sits outside the group but continues its Identity order at 6, and the next entry takes
        // 7.
        add(textItem("p-ktn", MD, "Known Traveller № (Global Entry)", VaultCategory.Identity, "GE 998877", order = 6))
        add(textItem("p-ff", MD, "Frequent flyer (BA Exec)", VaultCategory.Identity, "BA 12345678 · Gold", order = 7))

        // Financial / Corporate Expense
        add(textItem("p-expense", MD, "Expense / cost centre", VaultCategory.Financial, "Cost centre 4471 · Project M&A-EU", order = 0))
        // The stored value is already masked except for the final four digits, and the positional
        // true still flags it sensitive.
        add(textItem("p-card", MD, "Corporate card (last 4)", VaultCategory.Financial, "•••• •••• •••• 7788", true, order = 1))

        // Location entries have their own category, so this order 0 does not collide with the
        // other orders of 0.
        add(loc("p-loc-office", MD, "Office", "https://maps.google.com/?q=51.5190,-0.0870", 0))
        // Photos + PDFs
        add(img("p-headshot", MD, "Headshot", "whitmore-headshot.jpg", 0))
        // Order 1 follows the headshot's 0 in the shared Documents sequence.
        add(pdf("p-onepager", MD, "Bio one-pager", "whitmore-bio.pdf", 1))
    }

    // B2B — Office Manager (multi-profile)
    val B2B: List<VaultItem> = buildList {
        // Individual profile
        add(textItem("l-email", LAYLA, "Work email", VaultCategory.Contact, "layla.hassan@meridian.ae", pinned = true, order = 0))
        // Both individual contacts are pinned. Together with the group below, they make up the
        // office manager's own entries.
        add(textItem("l-mobile", LAYLA, "Mobile", VaultCategory.Contact, "+971 50 123 4567", pinned = true, order = 1))
        // Emirates ID fields, grouped under "Emirates ID"
        add(textItem("l-eid-no", LAYLA, "ID Number", VaultCategory.Identity, "784-1988-1234567-1", true, order = 0, group = "Emirates ID"))
        // Part of a group with orders 0 to 4, in which only the number and the birth date are
        // sensitive.
        add(textItem("l-eid-name", LAYLA, "Name", VaultCategory.Identity, "Layla Hassan Al Marri", order = 1, group = "Emirates ID"))
        add(textItem("l-eid-nat", LAYLA, "Nationality", VaultCategory.Identity, "United Arab Emirates", order = 2, group = "Emirates ID"))
        add(textItem("l-eid-dob", LAYLA, "DOB", VaultCategory.Identity, "22 March 1988", true, order = 3, group = "Emirates ID"))
        add(textItem("l-eid-exp", LAYLA, "Expiry Date", VaultCategory.Identity, "14 September 2027", order = 4, group = "Emirates ID"))

        // Company
        add(textItem("co-tl-no", "Meridian Trading LLC", "Licence Number", VaultCategory.Financial, "CN-1234567", false, true, 0, "Trade Licence"))
        // The licence number above uses positional false, true, 0 and the group, so it is pinned
        // but not sensitive. The remaining licence fields are neither.
        add(textItem("co-tl-name", "Meridian Trading LLC", "Legal Name", VaultCategory.Financial, "Meridian Trading LLC", order = 1, group = "Trade Licence"))
        add(textItem("co-tl-auth", "Meridian Trading LLC", "Issuing Authority", VaultCategory.Financial, "Dubai Department of Economy & Tourism", order = 2, group = "Trade Licence"))
        add(textItem("co-tl-activity", "Meridian Trading LLC", "Licensed Activity", VaultCategory.Financial, "General Trading", order = 3, group = "Trade Licence"))
        add(textItem("co-tl-issue", "Meridian Trading LLC", "Issue Date", VaultCategory.Financial, "17 January 2026", order = 4, group = "Trade Licence"))
        add(textItem("co-tl-exp", "Meridian Trading LLC", "Expiry Date", VaultCategory.Financial, "16 January 2027", order = 5, group = "Trade Licence"))
        // Ungrouped and pinned, continuing the company's Financial order at 6 after the licence
        // group's 0 to 5.
        add(textItem("co-trn", "Meridian Trading LLC", "TRN (VAT)", VaultCategory.Financial, "100 1234 5678 90003", pinned = true, order = 6))
        // Bank details, grouped under "Bank Details"
        add(textItem("co-bank-name", "Meridian Trading LLC", "Bank", VaultCategory.Financial, "Emirates NBD", order = 7, group = "Bank Details"))
        // The bank group continues the same Financial order from 7 to 10 instead of restarting, so
        // all company Financial entries form one sequence.
        add(textItem("co-bank-acct", "Meridian Trading LLC", "Account Name", VaultCategory.Financial, "Meridian Trading LLC", order = 8, group = "Bank Details"))
        // Within this group, only the account number is marked sensitive.
        add(textItem("co-bank-iban", "Meridian Trading LLC", "IBAN (AED)", VaultCategory.Financial, "AE07 0331 2345 6789 0123 456", true, order = 9, group = "Bank Details"))
        add(textItem("co-bank-swift", "Meridian Trading LLC", "SWIFT", VaultCategory.Financial, "EBILAEAD", order = 10, group = "Bank Details"))
        // Added before the registered address yet given order 1. Anything sorting by sortOrder
        // puts this second, while the list itself holds it first.
        add(textItem("co-pobox", "Meridian Trading LLC", "PO Box", VaultCategory.Address, "PO Box 45213, Dubai, UAE", order = 1))
        // Pinned with order 0; insertion order and sortOrder disagree for this pair.
        add(textItem("co-addr", "Meridian Trading LLC", "Registered address", VaultCategory.Address, "Meridian Trading LLC, Office 1204, Bay Square Bldg 3, Business Bay, Dubai", pinned = true, order = 0))
        // Company Contact order starts again at 0 because orders are scoped per entity and
        // category.
        add(textItem("co-accounts", "Meridian Trading LLC", "Accounts email", VaultCategory.Contact, "accounts@meridian.ae", pinned = true, order = 0))
        add(textItem("co-phone", "Meridian Trading LLC", "Main office phone", VaultCategory.Contact, "+971 4 123 4567", order = 1))
        add(loc("co-loc", "Meridian Trading LLC", "Head office", "https://maps.google.com/?q=25.1857,55.2769", 0))
        // The three company PDFs take orders 0 to 2. This entity has no image, so the Documents
        // sequence starts here.
        add(pdf("co-licence", "Meridian Trading LLC", "Trade licence", "meridian-trade-licence.pdf", 0))
        add(pdf("co-vat", "Meridian Trading LLC", "VAT certificate", "meridian-vat-cert.pdf", 1))
        add(pdf("co-profile", "Meridian Trading LLC", "Company profile", "meridian-profile.pdf", 2))

        // Branch — JLT
        add(textItem("jlt-addr", "Meridian – JLT Branch", "Branch address", VaultCategory.Address, "Meridian JLT, Unit 2308, Cluster X, Jumeirah Lakes Towers, Dubai", pinned = true, order = 0))
        // Phone and address both have order 0 but belong to different categories, so they never
        // compete in one sort.
        add(textItem("jlt-phone", "Meridian – JLT Branch", "Branch phone", VaultCategory.Contact, "+971 4 234 5678", pinned = true, order = 0))
        // A single string holds both the name and the number.
        add(textItem("jlt-mgr", "Meridian – JLT Branch", "Branch manager", VaultCategory.Contact, "Ahmed Khan · +971 50 234 5678", order = 1))
        // Each branch has its own Location entry with order 0 under its own entity.
        add(loc("jlt-loc", "Meridian – JLT Branch", "JLT branch", "https://maps.google.com/?q=25.0693,55.1440", 0))

        // Branch — Deira Warehouse
        add(textItem("deira-addr", "Meridian – Deira Warehouse", "Warehouse address", VaultCategory.Address, "Meridian Warehouse 14, Al Khabaisi, Deira, Dubai", pinned = true, order = 0))
        // Mirrors the other branch: a pinned address and a pinned phone, each first in its
        // category.
        add(textItem("deira-phone", "Meridian – Deira Warehouse", "Warehouse phone", VaultCategory.Contact, "+971 4 345 6789", pinned = true, order = 0))
        add(textItem("deira-mgr", "Meridian – Deira Warehouse", "Warehouse manager", VaultCategory.Contact, "Mohammed Ali · +971 50 345 6789", order = 1))
        add(loc("deira-loc", "Meridian – Deira Warehouse", "Deira warehouse", "https://maps.google.com/?q=25.2721,55.3312", 0))

        // Employee — Sales
        add(textItem("ahmed-email", "Ahmed (Sales)", "Work email", VaultCategory.Contact, "ahmed.khan@meridian.ae", pinned = true, order = 0))
        add(textItem("ahmed-mobile", "Ahmed (Sales)", "Work mobile", VaultCategory.Contact, "+971 50 234 5678", order = 1))
        // A sensitive ID number comes first in this employee's Identity order, and the other two
        // fields follow at 1 and 2.
        add(textItem("ahmed-eid", "Ahmed (Sales)", "Emirates ID", VaultCategory.Identity, "784-1990-2345678-2", true, order = 0))
        add(textItem("ahmed-visa", "Ahmed (Sales)", "Visa expiry", VaultCategory.Identity, "2027-03-14", order = 1))
        add(textItem("ahmed-empid", "Ahmed (Sales)", "Employee ID", VaultCategory.Identity, "MER-SAL-014", order = 2))

        // Employee — Accounts
        add(textItem("priya-email", "Priya (Accounts)", "Work email", VaultCategory.Contact, "priya.nair@meridian.ae", pinned = true, order = 0))
        add(textItem("priya-mobile", "Priya (Accounts)", "Work mobile", VaultCategory.Contact, "+971 50 456 7890", order = 1))
        // This employee has only two Identity entries, so the order runs 0 to 1.
        add(textItem("priya-eid", "Priya (Accounts)", "Emirates ID", VaultCategory.Identity, "784-1992-3456789-3", true, order = 0))
        add(textItem("priya-empid", "Priya (Accounts)", "Employee ID", VaultCategory.Identity, "MER-ACC-007", order = 1))

        // Employee — Logistics
        add(textItem("mo-email", "Mohammed (Logistics)", "Work email", VaultCategory.Contact, "mohammed.ali@meridian.ae", pinned = true, order = 0))
        add(textItem("mo-mobile", "Mohammed (Logistics)", "Work mobile", VaultCategory.Contact, "+971 50 345 6789", order = 1))
        // The only Identity entry for this employee, hence order 0.
        add(textItem("mo-empid", "Mohammed (Logistics)", "Employee ID", VaultCategory.Identity, "MER-LOG-021", order = 0))

        // Employee — HR
        add(textItem("fatima-email", "Fatima (HR)", "Work email", VaultCategory.Contact, "fatima.said@meridian.ae", pinned = true, order = 0))
        add(textItem("fatima-mobile", "Fatima (HR)", "Work mobile", VaultCategory.Contact, "+971 50 567 8901", order = 1))
        add(textItem("fatima-empid", "Fatima (HR)", "Employee ID", VaultCategory.Identity, "MER-HR-003", order = 0))

        // Third party — supplier
        add(textItem("gulf-account", "Gulf Freight (Supplier)", "Our account №", VaultCategory.Financial, "GF-DXB-88213", pinned = true, order = 0))
        // The supplier's Financial and Contact entries are both pinned at order 0 of their own
        // categories.
        add(textItem("gulf-contact", "Gulf Freight (Supplier)", "Account manager", VaultCategory.Contact, "Rahul · +971 50 998 7766", pinned = true, order = 0))
        add(textItem("gulf-email", "Gulf Freight (Supplier)", "Bookings email", VaultCategory.Contact, "bookings@gulffreight.ae", order = 1))
        // Not pinned, and the supplier's only Address entry.
        add(textItem("gulf-addr", "Gulf Freight (Supplier)", "Depot address", VaultCategory.Address, "Gulf Freight, Jebel Ali Free Zone, Gate 4, Dubai", order = 0))
    }

    /**
     * On first read, concatenates the three lists, collects the ids into a set and caches the
     * result. Repeated ids would collapse, so the set size matches the item count only while ids
     * stay distinct across personas. The id prefixes used above keep them apart.
     */
    val ALL_DEMO_ITEM_IDS: Set<String> by lazy {
        (B2C + PRO + B2B).map { it.id }.toSet()
    }

    /**
     * Returns the same list instance on every call, not a copy. Because the when is an expression,
     * it must cover every DemoPersona value, so a new persona needs a branch here.
     */
    fun forPersona(persona: DemoPersona): List<VaultItem> = when (persona) {
        DemoPersona.SoleTrader -> B2C
        DemoPersona.Professional -> PRO
        DemoPersona.OfficeManager -> B2B
    }

    /**
     * The parameters run sensitive, pinned, order, group, so positional calls such as `true, true,
     * 0` mean sensitive, pinned, order 0. Items made here are always Text kind, and only `text`
     * is set in the payload.
     */
    private fun textItem(
        id: String, entity: String, label: String, category: VaultCategory, value: String,
        sensitive: Boolean = false, pinned: Boolean = false, order: Int = 0, group: String? = null,
    ) = VaultItem(
        id = id,
        label = label,
        category = category,
        kind = VaultKind.Text,
        sensitive = sensitive,
        pinned = pinned,
        sortOrder = order,
        payload = VaultPayload(text = value),
        entity = entity,
        group = group,
    )

    /**
     * Always Location kind and category, and never sensitive or pinned. Only mapsUrl is set in the
     * payload, and group is left to VaultItem's default.
     */
    private fun loc(id: String, entity: String, label: String, mapsUrl: String, order: Int = 0) =
        VaultItem(
            id = id,
            label = label,
            category = VaultCategory.Location,
            kind = VaultKind.Location,
            sensitive = false,
            pinned = false,
            sortOrder = order,
            payload = VaultPayload(mapsUrl = mapsUrl),
            entity = entity,
        )

    // Demo images / PDFs: the payload carries only the demo file name and its MIME type.
    private fun img(id: String, entity: String, label: String, file: String, order: Int = 0) =
        VaultItem(id, label, VaultCategory.Documents, VaultKind.Image, sensitive = true, pinned = false, sortOrder = order,
            payload = VaultPayload(mime = "image/jpeg", fileName = file), entity = entity)

    /**
     * Same shape as img, but with the PDF kind and MIME type. Both factories mark every file
     * sensitive and never pinned, and their positional arguments fill id, label, category and kind
     * in that order.
     */
    private fun pdf(id: String, entity: String, label: String, file: String, order: Int = 0) =
        VaultItem(id, label, VaultCategory.Documents, VaultKind.Pdf, sensitive = true, pinned = false, sortOrder = order,
            payload = VaultPayload(mime = "application/pdf", fileName = file), entity = entity)
}
