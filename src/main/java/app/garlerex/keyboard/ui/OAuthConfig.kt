/*
 * Looks up each sign-in provider's client id from a JVM system property and treats a blank value
 * as not configured.
 */
package app.garlerex.keyboard.ui

import android.content.Context

/**
 * Client ids of the sign-in providers. This build ships none: a provider without a client id is
 * not configured, and its button stays out. A run configures one with a system property, e.g.
 * `-Drelay.oauth.google.clientId=...`.
 */
object OAuthConfig {
    /**
     * An unset property yields an empty string, so the configured checks below treat an unset id
     * and a whitespace-only id alike as absent.
     */
    private fun clientId(provider: String): String = System.getProperty("relay.oauth.$provider.clientId").orEmpty()

    fun isGoogleConfigured(): Boolean = clientId("google").isNotBlank()
    fun isAppleConfigured(): Boolean = clientId("apple").isNotBlank()
    fun isMicrosoftConfigured(): Boolean = clientId("microsoft").isNotBlank()

    fun googleClientId(context: Context): String = clientId("google")
    fun appleClientId(): String = clientId("apple")
    fun microsoftClientId(): String = clientId("microsoft")
    fun zohoClientId(): String = clientId("zoho")

    /** Every flow comes back to [OAuthRedirectActivity] through the app's own scheme. */
    fun googleRedirectUri(context: Context): String = "${context.packageName}://oauth/callback"
}
