/*
 * Bundles every user-visible keyboard string into one immutable value, so rendering code can read
 * plain fields instead of touching Android resources. The companion factory reads each resource
 * once through a Context, and the two lookup methods turn domain values (a tab or a tile badge)
 * into the matching label. Because the strings are copied out at construction, an instance
 * reflects the Context's locale and configuration at that moment, and a new one must be built
 * through from to pick up a change. As a data class it also has value equality, so two instances
 * holding the same strings compare equal.
 */
package app.garlerex.keyboard.ui

import android.content.Context
import app.garlerex.keyboard.R
import app.garlerex.keyboard.domain.KeyboardTab
import app.garlerex.keyboard.domain.TileBadge

/**
 * Human-readable strings shown by the keyboard, resolved from resources
 * through [Context.getString] in [from].
 */
data class KeyboardStrings(
    val tabIdentity: String,
    val tabFinancial: String,
    val tabContact: String,
    val tabAddress: String,
    val tabLocation: String,
    val tabDocs: String,
    val tabText: String,
    val globe: String,
    val badgeClipboard: String,
    val badgeShare: String,
    val lockedTitle: String,
    val lockedBody: String,
    val lockedAction: String,
    val passwordTitle: String,
    val passwordBody: String,
    val emptyTitle: String,
    val emptyBody: String,
    val goProStripTitle: String,
    val goProButton: String,
    val examplesHeader: String,
    val examplesRemove: String,
    val exampleBadge: String,
    /** Search field placeholder (`kb_search_placeholder`). */
    val searchPlaceholder: String,
    /** Shown when a search matches nothing (`kb_search_no_matches`). */
    val searchNoMatches: String,
    /** Calendar title (`kb_calendar_title`). */
    val calendarTitle: String,
    /** Calendar footer (`kb_calendar_footer`). */
    val calendarFooter: String,
    /** Openings footer (`kb_openings_footer`). */
    val openingsFooter: String,
    /** Whole-week label (`kb_whole_week`). */
    val wholeWeek: String,
    /** Stale calendar notice (`kb_calendar_stale`). */
    val calendarStale: String,
    /** Stale openings notice (`kb_openings_stale`). */
    val openingsStale: String,
    /** Calendar day not loaded yet (`kb_calendar_day_not_loaded`). */
    val calendarDayNotLoaded: String,
    /** Shown when a sensitive tile needs unlocking before insert (`kb_sensitive_unlock_to_insert`). */
    val sensitiveUnlockToInsert: String,
) {
    /**
     * Maps a tab to its label. The when has no else branch, so it must name every KeyboardTab
     * value; adding a tab means adding a field, an entry in from and a branch here, or this
     * expression stops compiling.
     */
    fun tab(tab: KeyboardTab): String = when (tab) {
        KeyboardTab.Identity -> tabIdentity
        KeyboardTab.Financial -> tabFinancial
        KeyboardTab.Contact -> tabContact
        KeyboardTab.Address -> tabAddress
        KeyboardTab.Location -> tabLocation
        KeyboardTab.Docs -> tabDocs
        KeyboardTab.Text -> tabText
    }

    /**
     * Maps a tile badge to its label. Only the two badges that carry text read a resource-backed
     * field, and as with tab, the exhaustive when forces a branch for any new TileBadge value.
     */
    fun badge(badge: TileBadge): String = when (badge) {
        TileBadge.CopiesToClipboard -> badgeClipboard
        TileBadge.ShareViaApp -> badgeShare
        // No badge yields an empty string rather than null, so callers always receive a String and
        // no resource is read for this case.
        TileBadge.None -> ""
    }

    companion object {
        /**
         * Calls getString once per field, in parameter order, against the given Context's current
         * resources. Field names do not always mirror resource names (passwordBody reads
         * kb_state_password_body while passwordTitle reads state_password_title), so check this
         * mapping when renaming a resource.
         */
        fun from(context: Context): KeyboardStrings = KeyboardStrings(
            tabIdentity = context.getString(R.string.tab_identity),
            tabFinancial = context.getString(R.string.tab_financial),
            tabContact = context.getString(R.string.tab_contact),
            tabAddress = context.getString(R.string.tab_address),
            tabLocation = context.getString(R.string.tab_location),
            tabDocs = context.getString(R.string.tab_docs),
            tabText = context.getString(R.string.tab_text),
            globe = context.getString(R.string.globe_key),
            badgeClipboard = context.getString(R.string.badge_clipboard),
            badgeShare = context.getString(R.string.badge_share),
            lockedTitle = context.getString(R.string.state_locked_title),
            lockedBody = context.getString(R.string.state_locked_body),
            lockedAction = context.getString(R.string.state_locked_action),
            passwordTitle = context.getString(R.string.state_password_title),
            passwordBody = context.getString(R.string.kb_state_password_body),
            emptyTitle = context.getString(R.string.state_empty_title),
            emptyBody = context.getString(R.string.kb_state_empty_body),
            goProStripTitle = context.getString(R.string.kb_gopro_strip_title),
            goProButton = context.getString(R.string.kb_gopro_button),
            examplesHeader = context.getString(R.string.kb_examples_header),
            examplesRemove = context.getString(R.string.kb_examples_remove),
            exampleBadge = context.getString(R.string.kb_example_badge),
            searchPlaceholder = context.getString(R.string.kb_search_placeholder),
            searchNoMatches = context.getString(R.string.kb_search_no_matches),
            calendarTitle = context.getString(R.string.kb_calendar_title),
            calendarFooter = context.getString(R.string.kb_calendar_footer),
            openingsFooter = context.getString(R.string.kb_openings_footer),
            wholeWeek = context.getString(R.string.kb_whole_week),
            calendarStale = context.getString(R.string.kb_calendar_stale),
            openingsStale = context.getString(R.string.kb_openings_stale),
            calendarDayNotLoaded = context.getString(R.string.kb_calendar_day_not_loaded),
            sensitiveUnlockToInsert = context.getString(R.string.kb_sensitive_unlock_to_insert),
        )
    }
}
