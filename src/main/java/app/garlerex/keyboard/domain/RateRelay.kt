package app.garlerex.keyboard.domain

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.google.android.play.core.ktx.launchReview
import com.google.android.play.core.ktx.requestReview
import com.google.android.play.core.review.ReviewManagerFactory
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Entry points for asking a Relay user for a Play Store rating.
 *
 * Google's Play In-App Review API is always tried first; the Play Store
 * listing is the fallback only if that flow can't be completed.
 */
object RateRelay {
    private const val TAG = "RateRelay"
    private const val PACKAGE_ID = "com.relaykeyboard.app"

    /**
     * Requests Google's in-app review UI the first time enough successful
     * uses have been recorded, and never again after that, no matter what
     * the user did with the prompt.
     */
    suspend fun maybeRequestReview(activity: Activity) {
        if (!RatePromptPrefs.shouldOffer(activity)) return
        // Marked before the request, so a failed, declined or cancelled review still counts as
        // offered and is never retried automatically.
        RatePromptPrefs.markOffered(activity)
        requestReview(activity)
    }

    /**
     * Explicit, user-initiated request - unlike [maybeRequestReview] this is
     * never suppressed: the user asked for it directly.
     */
    suspend fun requestReviewFromSettings(activity: Activity) {
        // Also stops any later automatic prompt from following this explicit one.
        RatePromptPrefs.markOffered(activity)
        requestReview(activity)
    }

    suspend fun requestReview(activity: Activity) {
        // The review flow is launched from the activity on the main thread. Using immediate avoids
        // a re-dispatch when the caller is already on main.
        withContext(Dispatchers.Main.immediate) {
            try {
                val manager = ReviewManagerFactory.create(activity)
                val reviewInfo = manager.requestReview()
                manager.launchReview(activity, reviewInfo)
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the coroutine actually cancels instead of being
                // treated as a failure that opens the store.
                throw cancelled
            } catch (e: Exception) {
                // In-app review could not be started; fall back to the store listing.
                Log.d(TAG, "In-app review unavailable, falling back to the store listing", e)
                // Any other failure, including in the request step, opens the listing instead.
                openPlayStoreListing(activity)
            }
        }
    }

    /** Opens the app's Play Store listing, preferring the Play Store app
     *  itself (`market://`) before any browser URL. */
    fun openPlayStoreListing(context: Context) {
        val marketIntent = storeIntent(context, "market://details?id=$PACKAGE_ID")
        try {
            context.startActivity(marketIntent)
        } catch (e: ActivityNotFoundException) {
            // Store app unavailable - fall back to an https link.
            context.startActivity(
                storeIntent(context, "https://play.google.com/store/apps/details?id=$PACKAGE_ID")
            )
        }
    }

    private fun storeIntent(context: Context, uri: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return intent
    }
}
