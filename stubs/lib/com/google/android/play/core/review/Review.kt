// Stand-in for Play in-app review: there is no Play Store here. The review request completes with
// a ReviewInfo, and launching the review flow completes.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context

import com.google.android.play.core.tasks.Task

/**
 * Both review tasks come back already complete and successful, with no dialog shown.
 */
class ReviewInfo internal constructor()

interface ReviewManager {
    fun requestReviewFlow(): Task<ReviewInfo>

    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void?>
}

object ReviewManagerFactory {
    fun create(context: Context): ReviewManager = object : ReviewManager {
        override fun requestReviewFlow(): Task<ReviewInfo> = Task(ReviewInfo())

        override fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void?> = Task(null)
    }
}
