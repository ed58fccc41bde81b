/*
 * Lays out a bitmap and an optional asset overlay inside a cell whose size is set by setSize,
 * placing each one by a fractional rectangle from FilterParams. showTable rebuilds all children on
 * each call. Touches go to a GestureDetector for panning and a ScaleGestureDetector for pinching,
 * and both forward to the current TableImageView. Every final finger lift asks the image to refill
 * its frame with an animation.
 */
package com.prinetro.style_transfer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prinetro.style_transfer.data.FilterParams;

import java.io.IOException;
import java.io.InputStream;

/**
 * 显示图片和前景图片的容器View，支持拖动和缩放图片，由{@link FilterParams}保存相关参数。
 */
public class TableView extends FrameLayout {
    private TableImageView tableImageView;
    private ImageView overlayView;
    /**
     * The cell size in pixels. setSize must be called before showTable, because the fractional
     * rectangles are multiplied by it.
     */
    private int cellWidth;
    private int cellHeight;
    private FilterParams tableData;
    private boolean gesturesDisabled;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    public TableView(@NonNull Context context) {
        this(context, false);
    }

    /**
     * The flag is assigned before initGestures runs, so a disabled view never creates the
     * detectors. The other constructors leave it false.
     */
    public TableView(@NonNull Context context, boolean gesturesDisabled) {
        super(context);
        this.gesturesDisabled = gesturesDisabled;
        initGestures();
    }

    public TableView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initGestures();
    }

    public TableView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initGestures();
    }

    public TableView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initGestures();
    }

    protected void initGestures() {
        if (gesturesDisabled) {
            return;
        }
        gestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        // The null check covers touches that arrive before the first showTable.
                        if (tableImageView != null) {
                            tableImageView.translateImage(e1, e2, distanceX, distanceY);
                        }
                        return super.onScroll(e1, e2, distanceX, distanceY);
                    }
                });
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (tableImageView != null) {
                    tableImageView.scaleImage(detector);
                }
                // Returning true marks each step as consumed, so the next getScaleFactor is
                // relative to this event rather than to the gesture start.
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Returning true lets the scale gesture start; false would make the detector
                // ignore it.
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Checked before the detectors and regardless of gesturesDisabled, so the image snaps back
        // on every lift of the last finger. A second finger lifting sends ACTION_POINTER_UP, which
        // does not trigger it.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            if (tableImageView != null) {
                tableImageView.fillImage(true);
            }
        }
        if (!gesturesDisabled) {
            gestureDetector.onTouchEvent(event);
            scaleDetector.onTouchEvent(event);
        }
        // Always consuming the event keeps the later move and up events coming to this view.
        return true;
    }

    public void setSize(int width, int height) {
        cellWidth = width;
        cellHeight = height;
    }

    public int[] getSize() {
        return new int[]{cellWidth, cellHeight};
    }

    public FilterParams getTableImageData() {
        return tableData;
    }

    public void showTable(Bitmap bitmap,
                          FilterParams tableData,
                          boolean showBgTransition) {
        // Each call discards the earlier image, tint and overlay views.
        removeAllViews();
        this.tableData = tableData;
        tableImageView = new TableImageView(getContext());
        // With a stored matrix, the image uses matrix scaling, and the returned Matrix object is
        // kept and changed by gestures. Without one, the image is center-cropped and gestures do
        // nothing.
        if (tableData.getMatrix() != null) {
            tableImageView.useMatrixScale();
            tableImageView.setImageMatrix(tableData.getMatrix());
        } else {
            tableImageView.resetImage();
        }
        LayoutParams tableLayoutParams = createLayoutParams(tableData.getTableRect(), cellWidth, cellHeight);
        addView(tableImageView, tableLayoutParams);
        tableImageView.setImageBitmap(bitmap);
        if (tableData.getMatrix() != null && showBgTransition) {
            // Added after the image so it draws above it. It exists only when a matrix is present
            // and a transition is requested, and fades to transparent after 200 ms over 600 ms.
            View bgView = new View(getContext());
            bgView.setBackgroundColor(Color.parseColor("#99e07284"));
            addView(bgView, tableLayoutParams);
            bgView.animate().alpha(0).setStartDelay(200).setDuration(600).start();
        }
        if (tableData.getTemplateFrame() != null) {
            // The overlay is added last, so it draws above the image and the tint.
            overlayView = new ImageView(getContext());
            LayoutParams frontLayoutParams = createLayoutParams(tableData.getTemplateFrame(), cellWidth, cellHeight);
            addView(overlayView, frontLayoutParams);
            // If the asset read fails, loadAssetBitmap returns null and the overlay stays empty.
            Bitmap overlayBitmap = loadAssetBitmap(getContext(), tableData.getTemplateStyle());
            overlayView.setImageBitmap(overlayBitmap);
            overlayView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    /**
     * Fractions are multiplied by the cell size and rounded. For example, left 0.1 and right 0.6
     * in a 1000-wide cell give 100 and 600, a width of 500 px.
     */
    private Rect computeRect(RectF rect, int width, int height) {
        Rect result = new Rect();
        result.left = Math.round(rect.left * width);
        result.top = Math.round(rect.top * height);
        result.right = Math.round(rect.right * width);
        result.bottom = Math.round(rect.bottom * height);
        return result;
    }

    private LayoutParams createLayoutParams(RectF fractionRect, int width, int height) {
        Rect rect = computeRect(fractionRect, width, height);
        LayoutParams layoutParams = new LayoutParams(rect.width(), rect.height());
        layoutParams.setMarginStart(rect.left);
        layoutParams.topMargin = rect.top;
        return layoutParams;
    }

    /**
     * Returns null when the asset cannot be opened or decoded. The stream is closed whenever it
     * was opened.
     */
    private Bitmap loadAssetBitmap(Context context, String assetPath) {
        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            inputStream = context.getAssets().open(assetPath);
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
}
