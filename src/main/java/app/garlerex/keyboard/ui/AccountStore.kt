package app.garlerex.keyboard.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Konto-Auswahl nach dem ersten Start. Haelt Plan, Name und E-Mail lokal und
 * meldet eine Anmeldung mit E-Mail an den Server. Eine noch nicht gemeldete
 * Anmeldung und ein noch nicht gemeldeter Konto-Loeschwunsch werden vorgemerkt
 * und bei einem spaeteren Versuch nachgeholt.
 */
object AccountStore {

    private const val PREFS = "relay_account"
    private const val KEY_CHOSEN = "chosen"
    private const val KEY_NAME = "name"
    private const val KEY_EMAIL = "email"
    private const val KEY_PROVIDER = "provider"
    private const val KEY_TIPS_OFFERS = "tipsOffers"

    private const val TAG = "AccountStore"

    /** Account-Endpoint fuer Anmeldung (POST) und Loeschung (DELETE). */
    private const val ACCOUNT_URL = "https://account-service.example/api/account"

    /** Server-Loeschwunsch, der noch nicht erfolgreich gemeldet wurde. */
    private const val KEY_PENDING_DELETE = "pendingServerDelete"

    /** Ausstehende Anmeldung, die noch nicht erfolgreich gemeldet wurde. */
    private const val KEY_PENDING = "pending_capture"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * True after save or skip, even without an email; isSignedIn checks the email instead.
     */
    fun hasChosen(context: Context): Boolean =
        prefs(context).getBoolean(KEY_CHOSEN, false)

    /** Angemeldet = eine nicht leere E-Mail-Adresse liegt vor. */
    fun isSignedIn(context: Context): Boolean = !email(context).isNullOrBlank()

    fun name(context: Context): String? = prefs(context).getString(KEY_NAME, null)
    fun email(context: Context): String? = prefs(context).getString(KEY_EMAIL, null)
    fun provider(context: Context): String? = prefs(context).getString(KEY_PROVIDER, null)

    /** Moechte der Nutzer Tipps und Angebote bekommen? */
    fun tipsOffers(context: Context): Boolean =
        prefs(context).getBoolean(KEY_TIPS_OFFERS, false)

    /**
     * Merkt das Tipps-Opt-in und meldet es, wenn bereits ein Konto besteht, mit
     * den gespeicherten Kontodaten erneut an den Server.
     */
    fun setTipsOffers(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_TIPS_OFFERS, value).apply()
        if (isSignedIn(context)) {
            // Falls back to "email" when no provider was saved; this call queues and sends the
            // whole sign-up again.
            val provider = provider(context) ?: "email"
            save(context, provider, name(context), email(context), tipsOffers = value)
        }
    }

    /**
     * Speichert die Auswahl sowie Name und E-Mail, sofern angegeben. Mit E-Mail
     * wird die Anmeldung vorgemerkt und im Hintergrund an den Server gesendet;
     * bei Fehlschlag bleibt sie vorgemerkt fuer einen erneuten Versuch.
     */
    fun save(
        context: Context,
        provider: String,
        name: String?,
        email: String?,
        tipsOffers: Boolean = tipsOffers(context),
    ) {
        prefs(context).edit().apply {
            putBoolean(KEY_CHOSEN, true)
            putString(KEY_PROVIDER, provider)
            putBoolean(KEY_TIPS_OFFERS, tipsOffers)
            // Blank name or email leave the stored values untouched; save never clears them, only
            // signOut does.
            if (!name.isNullOrBlank()) putString(KEY_NAME, name)
            if (!email.isNullOrBlank()) putString(KEY_EMAIL, email)
        }.apply()

        // Without an email nothing is queued or sent; a missing name goes out as an empty string.
        if (!email.isNullOrBlank()) {
            val body = JSONObject()
                .put("provider", provider)
                .put("name", name ?: "")
                .put("email", email)
                .put("platform", "android")
                .put("tipsOffers", tipsOffers)
            // vormerken, bis der Versand gelang (Offline-Cache); danach loeschen
            prefs(context).edit().putString(KEY_PENDING, body.toString()).apply()
            // The pending entry is written before sending, so a failed request or a killed process
            // leaves it for retryPendingIfAny.
            postInBackground(context, body)
        }
    }

    /** Einstieg nur als "App" ohne Konto. */
    fun skip(context: Context) {
        prefs(context).edit().putBoolean(KEY_CHOSEN, true).apply()
    }

    /** Entfernt Name und E-Mail lokal. */
    fun signOut(context: Context) {
        // Leaves provider and the tips opt-in in place, so hasChosen stays true.
        prefs(context).edit().remove(KEY_NAME).remove(KEY_EMAIL).apply()
    }

    /** Ausstehende Anmeldung als JSON, sonst null. */
    fun pendingCapture(context: Context): String? = prefs(context).getString(KEY_PENDING, null)

    fun clearPendingCapture(context: Context) {
        prefs(context).edit().remove(KEY_PENDING).apply()
    }

    /** E-Mail eines ausstehenden Server-Loeschwunschs, sonst null. */
    fun pendingDelete(context: Context): String? = prefs(context).getString(KEY_PENDING_DELETE, null)

    fun clearPendingDelete(context: Context) {
        prefs(context).edit().remove(KEY_PENDING_DELETE).apply()
    }

    /** Holt nach, was bisher nicht beim Server ankam. */
    fun retryPendingIfAny(context: Context) {
        // An entry that no longer parses as JSON is not sent and stays stored.
        pendingCapture(context)?.let { raw ->
            runCatching { JSONObject(raw) }.getOrNull()?.let { postInBackground(context, it) }
        }
        pendingDelete(context)?.let { raw -> deleteInBackground(context, raw) }
    }

    private fun postInBackground(context: Context, body: JSONObject) {
        Thread {
            val sent = runCatching {
                val conn = (URL(ACCOUNT_URL).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    // Each attempt may wait up to 15 s to connect and another 15 s for the
                    // response.
                    connectTimeout = 15_000
                    readTimeout = 15_000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
                try {
                    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                    conn.responseCode in 200..299
                } finally {
                    conn.disconnect()
                }
            }.onFailure { Log.w(TAG, "account POST failed: ${it.message}") }
                .getOrDefault(false)
            // Cleared only after a 2xx answer, and only while the queued entry is still the one
            // sent; timeouts, exceptions and other status codes keep it queued.
            if (sent && pendingCapture(context) == body.toString()) clearPendingCapture(context)
        }.start()
    }

    /**
     * Merkt den Loeschwunsch vor, sendet ihn im Hintergrund an den Server und
     * loest die lokale Kopplung. Ruft [onDone] auf dem Main-Thread mit `true`
     * auf, wenn der Server die Loeschung bestaetigt hat.
     */
    fun deleteAccount(context: Context, email: String, onDone: (Boolean) -> Unit) {
        // Written before the thread starts, so the request is remembered even if the process dies
        // before it is sent. A sign-up still queued is dropped, so no retry re-creates the account.
        prefs(context).edit().putString(KEY_PENDING_DELETE, email).remove(KEY_PENDING).apply()
        Thread {
            val sent = deleteRequest(email)
            if (sent) clearPendingDelete(context)
            // Lokale Daten auch bei Fehlschlag leeren; der Loeschwunsch bleibt
            // dann vorgemerkt, bis er beim Server angekommen ist.
            signOut(context)
            // onDone runs on the main thread, after signOut has already cleared the local name and
            // email.
            Handler(Looper.getMainLooper()).post { onDone(sent) }
        }.start()
    }

    private fun deleteInBackground(context: Context, email: String) {
        Thread {
            if (deleteRequest(email)) clearPendingDelete(context)
        }.start()
    }

    /** DELETE …/account mit der bekannten E-Mail. true bei 2xx. */
    private fun deleteRequest(email: String): Boolean =
        runCatching {
            val conn = (URL(ACCOUNT_URL).openConnection() as HttpURLConnection).apply {
                requestMethod = "DELETE"
                connectTimeout = 15_000
                readTimeout = 15_000
                // HttpURLConnection only hands out an output stream with doOutput set, which this
                // DELETE body needs too.
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            val body = JSONObject().put("email", email).put("platform", "android")
            try {
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                conn.responseCode in 200..299
            } finally {
                conn.disconnect()
            }
        }.onFailure { Log.w(TAG, "account DELETE failed: ${it.message}") }
            .getOrDefault(false)
}
