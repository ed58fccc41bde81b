/*
 * Decides when to show the Play in-app review prompt, using the private "review" preferences file
 * as shared state. recordSaveCount counts saves and sets the show_review flag on the second one.
 * loadReviewInfo asks the review library for a ReviewInfo only while that flag is set.
 * requestReview launches the flow only once that asynchronous request has delivered a result, and
 * then clears the flag. The single static instance keeps the manager and ReviewInfo between these
 * calls, so the load callback must finish before requestReview can show anything.
 */
package com.prinetro.style_transfer.g;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;

public class ReviewManager {

    /**
     * Created eagerly; every caller shares this one instance and its fields.
     */
    private static ReviewManager instance = new ReviewManager();

    public static ReviewManager getInstance() {
        return instance;
    }

    /**
     * Assigned only inside the completion callback, so it stays null until the request succeeds.
     */
    private ReviewInfo reviewInfo;
    private com.google.android.play.core.review.ReviewManager manager;

    public boolean hasReviewInfo() {
        return reviewInfo != null;
    }

    /**
     * Clears earlier state first, so hasReviewInfo stays false unless the stored show_review flag
     * is set and the callback's task.isSuccessful() check passes.
     */
    public void loadReviewInfo(Context context) {
        reviewInfo = null;
        manager = null;
        boolean showReview =
                context.getSharedPreferences("review", Activity.MODE_PRIVATE).getBoolean("show_review", false);
        if (showReview) {
            manager = ReviewManagerFactory.create(context);
            manager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(Task<ReviewInfo> task) {
                    if (task.isSuccessful()) {
                        reviewInfo = task.getResult();
                    }
                }
            });
        }
    }

    public void requestReview(Activity activity) {
        if (manager != null && reviewInfo != null) {
            manager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {

                }
            });
        }
        // Cleared even when no flow was launched, so a missing ReviewInfo still uses up this
        // prompt.
        activity.getSharedPreferences("review", Activity.MODE_PRIVATE).edit().putBoolean("show_review", false).commit();
    }

    public void recordSaveCount(Context context) {
        int saveCount = context.getSharedPreferences("review", Activity.MODE_PRIVATE).getInt("save_count", 0);
        saveCount++;
        // This is an exact match, so only the second recorded save raises the flag. Later saves
        // carry the count past 2 without setting it again.
        if (saveCount == 2) {
            context.getSharedPreferences("review", Activity.MODE_PRIVATE).edit().putBoolean("show_review", true).commit();
        }
        context.getSharedPreferences("review", Activity.MODE_PRIVATE).edit().putInt("save_count", saveCount).commit();
    }
}
