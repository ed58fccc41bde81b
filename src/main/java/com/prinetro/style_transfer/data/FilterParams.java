/*
 * Holds one layout as a mutable object that is filled through its setters and read back through
 * its getters. The getters hand out the held RectF and Matrix objects themselves, so a caller that
 * wants to change one without touching this holder works on clone().
 */
package com.prinetro.style_transfer.data;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * How a styled photo is laid out in the preview: the photo's rect and the overlay's rect in
 * fractions of the frame, the overlay's asset path, and the photo's matrix inside its rect (null
 * for a plain center crop).
 */
public class FilterParams {
    private RectF tableRect;
    private RectF templateFrame;
    private String templateStyle;
    private Matrix matrix;

    public RectF getTableRect() {
        return tableRect;
    }

    public void setTableRect(RectF tableRect) {
        this.tableRect = tableRect;
    }

    public RectF getTemplateFrame() {
        return templateFrame;
    }

    public void setTemplateFrame(RectF templateFrame) {
        this.templateFrame = templateFrame;
    }

    public String getTemplateStyle() {
        return templateStyle;
    }

    public void setTemplateStyle(String templateStyle) {
        this.templateStyle = templateStyle;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    /**
     * The rects and the matrix are copied, so changing the clone's leaves this one as it is.
     */
    @Override
    public FilterParams clone() {
        // Builds a fresh instance instead of calling super.clone(), so the class needs no
        // Cloneable and null fields stay null.
        FilterParams params = new FilterParams();
        params.tableRect = tableRect != null ? new RectF(tableRect) : null;
        params.templateFrame = templateFrame != null ? new RectF(templateFrame) : null;
        // The asset path is shared; a String cannot change, so sharing it is enough.
        params.templateStyle = templateStyle;
        params.matrix = matrix != null ? new Matrix(matrix) : null;
        return params;
    }
}
