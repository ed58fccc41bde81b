package com.prinetro.style_transfer.g;

import android.app.Activity;
import android.content.Context;

import c.b.b.c.a.c.b_2;
import c.b.b.c.a.c.c_2;
import c.b.b.c.a.e.e_2;

/**
 * Keeps the review state for the whole process; a single shared instance is created when the class
 * loads.
 */
public class ReviewManager {

    private static ReviewManager instance = new ReviewManager();

    public static ReviewManager getInstance() {
        return instance;
    }

    private c.b.b.c.a.c.a_2 reviewInfo;
    private b_2 manager;

    public boolean hasReviewInfo() {
        return reviewInfo != null;
    }

    /**
     * Clears earlier state first, so hasReviewInfo stays false unless the stored show_review flag
     * is set and the callback's task.d() check passes.
     */
    public void loadReviewInfo(Context context) {
        reviewInfo = null;
        manager = null;
        boolean showReview =
                context.getSharedPreferences("review", Activity.MODE_PRIVATE).getBoolean("show_review", false);
        if (showReview) {
            manager = c_2.a(context);
            manager.a().a(new c.b.b.c.a.e.a_2<c.b.b.c.a.c.a_2>() {
                @Override
                public void a(e_2<c.b.b.c.a.c.a_2> task) {
                    if (task.d()) {
                        reviewInfo = task.b();
                    }
                }
            });
        }
    }

    public void requestReview(Activity activity) {
        if (manager != null && reviewInfo != null) {
            manager.a(activity, reviewInfo).a(new c.b.b.c.a.e.a_2<Void>() {
                @Override
                public void a(e_2<Void> task) {

                }
            });
        }
        // Cleared even when nothing was requested, so later loads skip setup; recordSaveCount only
        // sets the flag again on exactly the second save.
        activity.getSharedPreferences("review", Activity.MODE_PRIVATE).edit().putBoolean("show_review", false).commit();
    }

    public void recordSaveCount(Context context) {
        int saveCount = context.getSharedPreferences("review", Activity.MODE_PRIVATE).getInt("save_count", 0);
        saveCount++;
        // Only the exact count 2 raises the flag, so it is raised once; later saves keep counting
        // without raising it.
        if (saveCount == 2) {
            context.getSharedPreferences("review", Activity.MODE_PRIVATE).edit().putBoolean("show_review", true).commit();
        }
        context.getSharedPreferences("review", Activity.MODE_PRIVATE).edit().putInt("save_count", saveCount).commit();
    }
}
