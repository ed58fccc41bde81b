/*
 * A frame holding one full-size ImageView whose picture can be panned, pinch-scaled and snapped
 * back to cover the frame. The gesture calls change a single Matrix in place and push it to the
 * ImageView. They do nothing until a matrix is set, and resetImage switches back to center-crop by
 * dropping it. fillImage compares the image bounds, mapped through the matrix, with the view size.
 * It then applies the correcting scale and shift at once, or hands them to a Runnable that steps
 * the same matrix on each animation frame.
 */
package com.prinetro.style_transfer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

/**
 * 图片桌子
 */
public class TableImageView extends FrameLayout {
    private ImageView imageView;
    /**
     * Null means matrix gestures are off. Once set, later calls modify this same object rather
     * than replacing it.
     */
    private Matrix imageMatrix;
    /**
     * The bitmap bounds in its own pixels, with origin 0,0; the matrix maps them to view
     * coordinates.
     */
    private RectF imageRect;
    private MatrixAnimator animator;

    public TableImageView(@NonNull Context context) {
        super(context);
        initView();
    }

    private void initView() {
        imageView = new ImageView(getContext());
        addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * The image matrix only takes effect while the scale type is MATRIX, so call this first.
     */
    public void useMatrixScale() {
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
    }

    public Matrix getImageMatrix() {
        return imageMatrix;
    }

    public RectF getImageRectF() {
        return imageRect;
    }

    /**
     * A null bitmap keeps the previous bounds.
     */
    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        if (bitmap != null) {
            imageRect = new RectF();
            imageRect.right = bitmap.getWidth();
            imageRect.bottom = bitmap.getHeight();
        }
    }

    public void setImageMatrix(Matrix matrix) {
        imageMatrix = matrix;
        imageView.setImageMatrix(matrix);
    }

    public void resetImage() {
        imageMatrix = null;
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Scroll distances are the previous position minus the current one, so they are negated to
     * move the image with the finger.
     */
    public void translateImage(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (imageMatrix != null) {
            imageMatrix.postTranslate(-distanceX, -distanceY);
            imageView.setImageMatrix(imageMatrix);
        }
    }

    public void scaleImage(ScaleGestureDetector detector) {
        if (imageMatrix != null) {
            // The focus is in the parent's coordinates. Subtracting this view's left and top gives
            // the pivot in its own space.
            imageMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX() - getLeft(), detector.getFocusY() - getTop());
            imageView.setImageMatrix(imageMatrix);
        }
    }

    /**
     * Cancels any running animation first. Example: a 1000 by 800 view showing an image mapped to
     * 500 by 500 gets extraScale max(2, 1.6) = 2, so the image becomes 1000 by 1000 and covers
     * both sides.
     */
    public void fillImage(boolean animation) {
        if (animator != null) {
            animator.cancel();
        }
        if (imageMatrix == null || imageRect == null) return;
        RectF rect = new RectF();
        getImageMatrix().mapRect(rect, imageRect);
        float extraScale = 0, extraX = 0, extraY = 0;
        if (rect.width() < getWidth()) {
            extraScale = Math.max(extraScale, getWidth() / rect.width());
        }
        if (rect.height() < getHeight()) {
            extraScale = Math.max(extraScale, getHeight() / rect.height());
        }
        Matrix fillMatrix = new Matrix();
        fillMatrix.set(getImageMatrix());
        if (extraScale != 0) {
            // With no pivot, the scale is about the origin, which also moves the image. The bounds
            // are therefore mapped again before the shift is computed.
            fillMatrix.postScale(extraScale, extraScale);
        }
        RectF fillRectF = new RectF();
        fillMatrix.mapRect(fillRectF, imageRect);
        // If the right edge falls short of the view's right side, shift right until it meets it.
        // Otherwise, if the left edge is inside, shift left to 0; for example, left 50 gives
        // extraX -50.
        if (fillRectF.left < getWidth() - fillRectF.width()) {
            extraX = getWidth() - fillRectF.width() - fillRectF.left;
        } else if (fillRectF.left > 0) {
            extraX = -fillRectF.left;
        }
        if (fillRectF.top < getHeight() - fillRectF.height()) {
            extraY = getHeight() - fillRectF.height() - fillRectF.top;
        } else if (fillRectF.top > 0) {
            extraY = -fillRectF.top;
        }
        if (animation) {
            float currentScale = getMatrixScale(getImageMatrix());
            // An extraScale of 0 gives an endScale of 0, which the animator treats as no scale
            // change. The targets are absolute left and top positions in view coordinates.
            animator = new MatrixAnimator(currentScale, extraScale * currentScale, fillRectF.left + extraX, fillRectF.top + extraY);
            post(animator);
        } else {
            if (extraScale != 0) {
                getImageMatrix().postScale(extraScale, extraScale);
            }
            if (extraX != 0 || extraY != 0) {
                getImageMatrix().postTranslate(extraX, extraY);
            }
            setImageMatrix(getImageMatrix());
        }
    }

    /**
     * A uniform scale factor that stays correct under rotation. Example: scale 2 rotated 90
     * degrees has MSCALE_X 0 and MSKEW_Y 2, which gives 2.
     */
    public static float getMatrixScale(Matrix matrix) {
        return (float) Math.sqrt(
                (float) Math.pow(getMatrixValue(matrix, Matrix.MSCALE_X), 2) +
                        (float) Math.pow(getMatrixValue(matrix, Matrix.MSKEW_Y), 2));
    }

    public static float getMatrixValue(Matrix matrix, int valueIndex) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[valueIndex];
    }

    /**
     * Re-posted each frame until 300 ms have passed. It works on the live matrix, and a cancelled
     * animator stops at its next run.
     */
    private class MatrixAnimator implements Runnable {
        private Interpolator interpolator = new DecelerateInterpolator();
        private final float startScale;
        private final float endScale;
        private final long startTime;
        private float targetX;
        private float targetY;
        private boolean cancelled;

        public MatrixAnimator(float startScale, float endScale, float targetX, float targetY) {
            this.startScale = startScale;
            this.endScale = endScale;
            this.targetX = targetX;
            this.targetY = targetY;
            startTime = System.currentTimeMillis();
        }

        private float computeProgress() {
            float progress = Math.min(1, (System.currentTimeMillis() - startTime) * 1f / 300);
            return interpolator.getInterpolation(progress);
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            if (cancelled) return;
            if (getImageMatrix() == null || imageRect == null) {
                return;
            }
            float progress = computeProgress();
            if (endScale != 0) {
                // Divides the desired absolute scale by the current one, so the matrix reaches
                // exactly the interpolated scale whatever earlier frames applied. Example: going
                // from 1 to 2, at progress 0.5 with a current scale of 1.2 the factor is 1.5 / 1.2
                // = 1.25.
                float currentScaleFactor = (startScale + (endScale - startScale) * progress) / getMatrixScale(getImageMatrix());
                getImageMatrix().postScale(currentScaleFactor, currentScaleFactor);
            }
            RectF fillRectF = new RectF();
            getImageMatrix().mapRect(fillRectF, imageRect);
            // Moves by a progress fraction of the remaining gap. At progress 1 the image lands
            // exactly on the target.
            float extraX = (targetX - fillRectF.left) * progress;
            float extraY = (targetY - fillRectF.top) * progress;
            getImageMatrix().postTranslate(extraX, extraY);
            setImageMatrix(getImageMatrix());
            // Stops rescheduling once progress reaches 1. postOnAnimation waits for the next
            // frame; older platforms use a 16 ms delay instead.
            if (progress < 1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    postOnAnimation(this);
                } else {
                    postDelayed(this, 16);
                }
            }
        }
    }
}
