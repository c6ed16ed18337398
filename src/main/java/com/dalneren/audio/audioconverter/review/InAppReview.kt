package com.dalneren.audio.audioconverter.review

import android.app.Activity
import android.content.Context
import com.google.android.play.core.review.ReviewManagerFactory

/**
 * Asks Play for the review prompt once a conversion has been counted.
 */
class InAppReview(private val activity: Activity) {

    private val preferences = activity.getSharedPreferences(REVIEW_PREFERENCES_KEY, Context.MODE_PRIVATE)

    fun setCountingReview(count: Int) {
        preferences.edit().putInt(COUNTING_REVIEW_KEY, count).apply()
    }

    /**
     * Starts the review flow when a conversion was counted before and says whether it did, so the
     * caller can leave out its interstitial.
     */
    fun isShowReviewFlow(): Boolean {
        if (preferences.getInt(COUNTING_REVIEW_KEY, 0) < 1) return false
        val manager = ReviewManagerFactory.create(activity)
        manager.requestReviewFlow().addOnCompleteListener { task ->
            if (task.isSuccessful) manager.launchReviewFlow(activity, task.result)
        }
        return true
    }

    companion object {
        private const val REVIEW_PREFERENCES_KEY = "REVIEW_PREFERENCES_KEY"
        private const val COUNTING_REVIEW_KEY = "COUNTING_REVIEW_KEY"
    }
}
