/*
 * Draws progress as a thick dark line that traces the canvas outline clockwise from the top-left
 * corner: the top edge, the right edge, the bottom edge right to left, then the left edge upward.
 * Each quarter of the 0–100 range fills one side. startAnimation drives progress from 0 to 99 over
 * ten seconds and pushes each value to setProgress and the listener; cancelling jumps straight to
 * 99. setProgress only stores the value, so the listener or the owning view has to trigger the
 * redraw.
 */
package com.prinetro.style_transfer.moudle.b;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.prinetro.style_transfer.h.ScreenUtils;

public class ProgressDrawable extends Drawable {
    private Paint paint;
    private int progress;
    private ValueAnimator animator;

    public ProgressDrawable() {
        paint = new Paint();
        paint.setColor(Color.parseColor("#2f2f2f"));
        paint.setStrokeWidth(ScreenUtils.dipToPx(20));
    }

    /**
     * Only the animator from the most recent startAnimation is held, so only that one is stopped.
     */
    public void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
        }
    }

    public void startAnimation() {
        // With a single value the animator runs from 0 up to 99.
        animator = ValueAnimator.ofInt(99);
        animator.setDuration(10000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value arrives boxed as an Integer.
                int progress = (int) animation.getAnimatedValue();
                setProgress(progress);
                if (listener != null) {
                    listener.update(progress);
                }
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            // Cancelling reports 99 so the bar looks nearly full. A natural end has already
            // reached 99 through the updates.
            @Override
            public void onAnimationCancel(Animator animation) {
                setProgress(99);
                if (listener != null) {
                    listener.update(99);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        // Example: at progress 40 the top edge is full and the right edge is drawn down (40-25)/25
        // = 0.6 of the height.
        if (progress <= 25) {
            canvas.drawLine(0, 0, Math.round(progress / 25f *
                    canvas.getWidth()), 0, paint);
        } else if (progress <= 50) {
            canvas.drawLine(0, 0, canvas.getWidth(), 0, paint);
            int h = Math.round((progress - 25) / 25f * canvas.getHeight());
            canvas.drawLine(canvas.getWidth(), 0, canvas.getWidth(), h, paint);
        } else if (progress <= 75) {
            canvas.drawLine(0, 0, canvas.getWidth(), 0, paint);
            canvas.drawLine(canvas.getWidth(), 0, canvas.getWidth(),
                    canvas.getHeight(), paint);
            // The bottom edge grows leftward from the bottom-right corner.
            int w = Math.round((progress - 50) / 25f * canvas.getWidth());
            canvas.drawLine(canvas.getWidth() - w, canvas.getHeight(),
                    canvas.getWidth(), canvas.getHeight(), paint);
        } else {
            canvas.drawLine(0, 0, canvas.getWidth(), 0, paint);
            canvas.drawLine(canvas.getWidth(), 0, canvas.getWidth(),
                    canvas.getHeight(), paint);
            canvas.drawLine(0, canvas.getHeight(), canvas.getWidth(),
                    canvas.getHeight(), paint);
            int h = Math.round((progress - 75) / 25f * canvas.getHeight());
            // The left edge grows upward from the bottom-left corner, so it closes the outline
            // only at 100.
            canvas.drawLine(0, canvas.getHeight() - h, 0, canvas.getHeight(), paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    /**
     * Only records the value; it does not redraw.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Read at callback time, so it may be set before or after startAnimation. It is called on
     * every frame and on cancel.
     */
    private ProgressListener listener;

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public interface ProgressListener {
        void update(int progress);
    }
}
