/*
 * Turns a browser redirect URI into a completed sign-in. OAuthSignIn parses the URI on the IO
 * dispatcher. A successful result is routed by its purpose string to one of three account
 * finishConnect calls; any other purpose is saved as the app account and MainActivity is opened.
 * The activity finishes itself in every branch.
 */
package app.garlerex.keyboard.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import app.garlerex.keyboard.data.calendar.BookingsAccount
import app.garlerex.keyboard.data.calendar.CalendarAccounts
import app.garlerex.keyboard.data.calendar.ZohoAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Receives the OAuth redirect opened by a browser after the provider consent
 * screen, completes the sign-in off the main thread, then routes back into the app.
 */
class OAuthRedirectActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent?.data
        // A launch with no data URI has nothing to complete, so the activity closes at once.
        if (uri == null) { finish(); return }
        // Because lifecycleScope is tied to this activity, the coroutine is cancelled if the
        // activity is destroyed before handling ends.
        lifecycleScope.launch {
            when (val res = withContext(Dispatchers.IO) { OAuthSignIn.handleRedirect(uri) }) {
                is OAuthSignIn.Result.Success -> {
                    when (res.purpose) {
                        "calendar" ->
                            withContext(Dispatchers.IO) { CalendarAccounts.finishConnect(this@OAuthRedirectActivity, res) }
                        "bookings" ->
                            withContext(Dispatchers.IO) { BookingsAccount.finishConnect(this@OAuthRedirectActivity, res) }
                        "zoho-bookings" ->
                            withContext(Dispatchers.IO) { ZohoAccount.finishConnect(this@OAuthRedirectActivity, res) }
                        else -> {
                            // The account is saved and onboarding is marked started before
                            // MainActivity is launched.
                            AccountStore.save(this@OAuthRedirectActivity, res.provider, res.name, res.email)
                            OnboardingPrefs.setStarted(this@OAuthRedirectActivity)
                            // CLEAR_TOP removes activities above an existing MainActivity instead
                            // of stacking another one, and NEW_TASK allows starting it from this
                            // redirect entry point.
                            startActivity(
                                Intent(this@OAuthRedirectActivity, MainActivity::class.java)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        }
                    }
                    finish()
                }
                is OAuthSignIn.Result.Failure -> {
                    // The failure message from OAuthSignIn is shown as given, then the activity
                    // closes.
                    Toast.makeText(this@OAuthRedirectActivity, res.message, Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
    }
}
