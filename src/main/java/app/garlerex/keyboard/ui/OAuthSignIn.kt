/*
 * Runs the OAuth authorization-code flow with PKCE and makes small JSON HTTP calls for tokens and
 * APIs. start records a pending entry under a random state, then opens the consent page.
 * handleRedirect must later receive the callback URI, consume that entry and exchange the code at
 * the token endpoint. Every network call funnels through request, which turns any failure into
 * null, so callers only need null checks.
 */
package app.garlerex.keyboard.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * OAuth 2 authorization-code flow with PKCE, for app sign-in and for connecting calendars and
 * booking services. [start] opens the provider's consent page in the browser; the provider sends
 * the browser back to `app.garlerex.keyboard://oauth/callback`, where [OAuthRedirectActivity]
 * hands the URI to [handleRedirect].
 */
object OAuthSignIn {
    data class FlowConfig(
        /** Who receives the tokens: "signin", "calendar", "bookings" or "zoho-bookings". */
        val purpose: String,
        /** The provider this flow is for; it travels as the state's prefix. */
        val state: String,
        val clientId: String,
        val authorizationUrl: String,
        val tokenUrl: String,
        val redirectUri: String,
        val scopes: String,
        val extraParams: Map<String, String> = emptyMap(),
    )

    sealed class Result {
        data class Success(
            val purpose: String,
            val provider: String,
            val name: String?,
            val email: String?,
            val refreshToken: String?,
        ) : Result()

        data class Failure(val message: String) : Result()
    }

    data class Tokens(val accessToken: String, val newRefreshToken: String?)

    /**
     * Pairs the flow with its PKCE verifier so the later token exchange can present the secret
     * behind the challenge.
     */
    private class Pending(val flow: FlowConfig, val verifier: String)

    /** Flows waiting for their redirect, by the full state sent to the provider. */
    private val pending = mutableMapOf<String, Pending>()
    private val random = SecureRandom()

    /** App sign-in with "google", "apple" or "microsoft". */
    fun start(context: Context, provider: String) {
        /**
         * A provider string other than the three listed returns without opening anything and
         * without reporting an error.
         */
        val flow = when (provider) {
            "google" -> FlowConfig(
                "signin", "google", OAuthConfig.googleClientId(context),
                "https://accounts.google.com/o/oauth2/v2/auth", "https://oauth2.googleapis.com/token",
                OAuthConfig.googleRedirectUri(context), "openid email profile",
            )
            "apple" -> FlowConfig(
                "signin", "apple", OAuthConfig.appleClientId(),
                "https://appleid.apple.com/auth/authorize", "https://appleid.apple.com/auth/token",
                OAuthConfig.googleRedirectUri(context), "name email",
            )
            "microsoft" -> FlowConfig(
                "signin", "microsoft", OAuthConfig.microsoftClientId(),
                "https://login.microsoftonline.com/common/oauth2/v2.0/authorize",
                "https://login.microsoftonline.com/common/oauth2/v2.0/token",
                OAuthConfig.googleRedirectUri(context), "openid email profile",
            )
            else -> return
        }
        start(context, flow)
    }

    fun start(context: Context, flow: FlowConfig) {
        // The state is the provider, a colon and 16 random bytes in unpadded base64url, which is
        // 22 characters. It is both the key into pending and the check that a redirect came from a
        // flow started here.
        val state = "${flow.state}:${token(16)}"
        // 32 random bytes encode to a 43-character verifier, inside the 43 to 128 characters PKCE
        // allows.
        val verifier = token(32)
        // Registered before the browser opens so the redirect can find it. The map is shared with
        // handleRedirect, hence the lock. It lives only in memory, so a redirect arriving after a
        // process restart fails as not started here.
        synchronized(pending) { pending[state] = Pending(flow, verifier) }
        // The S256 challenge is the unpadded base64url SHA-256 of the verifier's bytes; the
        // verifier itself is sent only at the token exchange.
        val challenge = b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        val uri = Uri.parse(flow.authorizationUrl).buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", flow.clientId)
            .appendQueryParameter("redirect_uri", flow.redirectUri)
            .appendQueryParameter("scope", flow.scopes)
            .appendQueryParameter("state", state)
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .apply { flow.extraParams.forEach { (k, v) -> appendQueryParameter(k, v) } }
            .build()
        // NEW_TASK lets a context that is not an activity start the browser.
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Checks the state, trades the code for tokens and reads who signed in from the ID token. */
    fun handleRedirect(uri: Uri): Result {
        // An error parameter is checked before anything else, and in that case the pending entry
        // stays in place.
        uri.getQueryParameter("error")?.let { return Result.Failure("Sign-in was cancelled ($it).") }
        val state = uri.getQueryParameter("state") ?: return Result.Failure("Sign-in failed: no state came back.")
        // Removing the entry rather than reading it makes each state usable once, so a repeated
        // redirect fails; the entry is gone even if the code check below then fails.
        val flow = synchronized(pending) { pending.remove(state) }
            ?: return Result.Failure("Sign-in failed: this sign-in was not started here.")
        val code = uri.getQueryParameter("code") ?: return Result.Failure("Sign-in failed: no code came back.")
        // The form sends the verifier and no client secret, and the redirect URI must equal the
        // one sent in start.
        val json = postForm(
            flow.flow.tokenUrl,
            mapOf(
                "grant_type" to "authorization_code",
                "code" to code,
                "redirect_uri" to flow.flow.redirectUri,
                "client_id" to flow.flow.clientId,
                "code_verifier" to flow.verifier,
            ),
        ) ?: return Result.Failure("Sign-in failed: the provider refused the code.")
        // The ID token's payload is its second dot-separated part, decoded as unpadded base64url
        // JSON. With no ID token, optString gives an empty string, split yields a single empty
        // part, and getOrNull(1) is null, so name and email come back null. A payload that is not
        // JSON also ends as null.
        val claims = json.optString("id_token").split('.').getOrNull(1)?.let { part ->
            runCatching { JSONObject(String(Base64.decode(part, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))) }.getOrNull()
        }
        // Success does not need a refresh token; blank fields from the provider become null.
        return Result.Success(
            purpose = flow.flow.purpose,
            provider = flow.flow.state,
            name = claims?.optString("name")?.takeIf { it.isNotBlank() },
            email = claims?.optString("email")?.takeIf { it.isNotBlank() },
            refreshToken = json.optString("refresh_token").takeIf { it.isNotBlank() },
        )
    }

    /** A fresh access token, and the rotated refresh token when the provider sends one. */
    fun refreshAccessToken(tokenUrl: String, clientId: String, clientSecret: String?, refreshToken: String): Tokens? {
        val form = mutableMapOf("grant_type" to "refresh_token", "refresh_token" to refreshToken, "client_id" to clientId)
        // The client_secret field is sent only when a secret is passed in.
        clientSecret?.let { form["client_secret"] = it }
        val json = postForm(tokenUrl, form) ?: return null
        // A reply without an access token counts as a failure, the same as a network error.
        val access = json.optString("access_token").takeIf { it.isNotBlank() } ?: return null
        return Tokens(access, json.optString("refresh_token").takeIf { it.isNotBlank() })
    }

    /**
     * The Authorization pair is added last, so it replaces any Authorization key already in
     * headers.
     */
    fun getJSON(url: String, authHeader: String, headers: Map<String, String> = emptyMap()): JSONObject? =
        request(url, "GET", headers + ("Authorization" to authHeader), null)

    fun postJSON(url: String, token: String, body: String): JSONObject? =
        request(url, "POST", mapOf("Authorization" to "Bearer $token", "Content-Type" to "application/json"), body)

    /**
     * Each key and value is URL-encoded, so code 'a b&c' is sent as code=a+b%26c.
     */
    private fun postForm(url: String, form: Map<String, String>): JSONObject? =
        request(
            url, "POST", mapOf("Content-Type" to "application/x-www-form-urlencoded"),
            form.entries.joinToString("&") { (k, v) -> "${enc(k)}=${enc(v)}" },
        )

    /** The response as JSON, or null on a network error or a status outside 2xx. */
    private fun request(url: String, method: String, headers: Map<String, String>, body: String?): JSONObject? =
        runCatching {
            // Any exception in here is caught by runCatching and ends as null, whether it comes
            // from connecting, writing, reading or parsing a body that is not JSON.
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                // Both timeouts are 15 seconds, so a stalled provider ends in null rather than
                // hanging the caller.
                conn.connectTimeout = 15_000
                conn.readTimeout = 15_000
                conn.setRequestProperty("Accept", "application/json")
                headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
                if (body != null) {
                    conn.doOutput = true
                    conn.outputStream.use { it.write(body.toByteArray()) }
                }
                // The early return still runs the finally block, so the connection is closed on
                // every path.
                if (conn.responseCode !in 200..299) return@runCatching null
                // An empty 2xx body fails to parse and so also yields null.
                JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            } finally {
                conn.disconnect()
            }
        }.getOrNull()

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    private fun token(bytes: Int) = b64(ByteArray(bytes).also(random::nextBytes))
}
