// Stand-in for play's review-ktx, which the registry does not serve: the two suspend extensions
// that domain/RateRelay calls, handing on to the served Java API (com.google.android.play:review).
package com.google.android.play.core.ktx

import android.app.Activity
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** The review flow's ticket, or the failure Play reported. */
suspend fun ReviewManager.requestReview(): ReviewInfo = suspendCancellableCoroutine { cont ->
    requestReviewFlow().addOnCompleteListener { task ->
        if (task.isSuccessful) cont.resume(task.result)
        else cont.resumeWithException(task.exception ?: IllegalStateException("review request failed"))
    }
}

/** Shows the in-app review; Play never tells whether the user rated, only that the flow ended. */
suspend fun ReviewManager.launchReview(activity: Activity, reviewInfo: ReviewInfo) {
    suspendCancellableCoroutine { cont -> launchReviewFlow(activity, reviewInfo).addOnCompleteListener { cont.resume(Unit) } }
}
