/*
 * A RecyclerView that animates an item to its horizontal center with its own Scroller, plus an
 * adapter base class that tracks one selected item. The centering methods start the Scroller and
 * invalidate. computeScroll then passes each frame's change in the Scroller's absolute x to
 * scrollBy, so lastScrollX must be set to the start value before each animation.
 * SelectableAdapter's shared click listener updates the selection state and calls scrollToCenter
 * on the attached list. selectDefaultItem waits for the next layout pass, then clicks or centers
 * the first item the adapter reports as selectable.
 */
package com.prinetro.style_transfer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Scroller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.recyclerview.widget.RecyclerView;

import photo.edit.style.transfer.R;

/**
 * 支持滚动到中心，选中中心item
 */
public class AutoScrollRecyclerView extends RecyclerView {
    /**
     * Created once with a fast-out-slow-in curve. It only computes positions; computeScroll
     * advances it and applies them.
     */
    private final Scroller scroller;
    /**
     * The absolute scroller x already applied through scrollBy; the next frame scrolls by the
     * difference from this value.
     */
    private int lastScrollX;
    /**
     * Stays 0 in practice, because every startScroll here starts at y 0 with dy 0.
     */
    private int lastScrollY;
    private int lastExpandPosition = -1;

    public AutoScrollRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public AutoScrollRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoScrollRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(getContext(), new FastOutSlowInInterpolator());
    }

    /**
     * Needs a non-null adapter. With 0 items, no position passes.
     */
    private boolean isValidPosition(int position) {
        return position >= 0 && position <= getAdapter().getItemCount() - 1;
    }

    /**
     * Example: a child at left 300 with width 100 has its center at 350. In a 600-wide list the
     * offset is -(300 - 350) = 50, so the content scrolls 50 px over 325 ms.
     */
    private void scrollViewToCenter(View view) {
        int scrollX = view.getLeft() + view.getWidth() / 2;
        int offset = -(getWidth() / 2 - scrollX);
        // Recorded before startScroll so that the first computeScroll delta is measured from the
        // same starting x.
        lastScrollX = getScrollX();
        scroller.startScroll(getScrollX(), 0, offset, 0, 325);
        invalidate();
    }

    /**
     * When the item is laid out, its real bounds are used. Otherwise the target is estimated by
     * assuming every item is width pixels wide; itemNum, when not -1, gives the number of items
     * already scrolled past.
     */
    public void scrollToCenterWithOffset(int position, int width, int itemNum) {
        if (!isValidPosition(position)) return;
        View view = getLayoutManager().findViewByPosition(position);
        if (view != null) {
            scrollViewToCenter(view);
        } else {
            int layoutWidth = getWidth();
            // Example: itemNum 2 and width 100 give currentX 200, and position 10 gives targetX
            // 1000. In a 600-wide list distanceX is 1000 - 250 = 750, so offsetX is 550.
            int currentX = itemNum > -1 ? itemNum * width : getScrollX();
            int targetX = position * width;
            int distanceX = targetX - (layoutWidth - width) / 2;
            int offsetX = distanceX - currentX;
            lastScrollX = currentX;
            scroller.startScroll(currentX, 0, offsetX, 0, 325);
            invalidate();
        }
    }

    /**
     * Runs on each redraw after invalidate. While the Scroller is still moving, it applies the x
     * and y deltas since the last frame and invalidates again, so the animation continues until
     * computeScrollOffset returns false.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller.computeScrollOffset()) {
            int x = scroller.getCurrX();
            scrollBy(x - lastScrollX, 0);
            lastScrollX = x;
            int y = scroller.getCurrY();
            scrollBy(0, y - lastScrollY);
            lastScrollY = y;
            invalidate();
        }
    }

    /**
     * Selection bookkeeping for adapters. Bind getItemClickListener to the item views and call
     * attach before any click, since attach alone creates the selected array, sized to the item
     * count at that moment.
     */
    public abstract static class SelectableAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
        private int selectedPosition = -1;
        //是否先回调点击事件
        protected boolean callListenerFirst;
        private boolean[] selected;
        private View selectedView;
        private View.OnClickListener clickListener;
        private AutoScrollRecyclerView recyclerView;
        /**
         * One listener shared by all items. It reads the adapter position from the view's
         * R.id.position tag, which must hold an Integer. The two branches differ only in whether
         * the external listener runs before or after the selection change and centering.
         */
        private final View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callListenerFirst) {
                    if (clickListener != null) {
                        clickListener.onClick(view);
                    }
                    int position = (int) view.getTag(R.id.position);
                    if (selectedView != null) {
                        selectedView.setSelected(false);
                    }
                    // selectedPosition is -1 until the first click, so an old flag is cleared only
                    // once something has been chosen.
                    if (selectedPosition >= 0) {
                        selected[selectedPosition] = false;
                    }
                    view.setSelected(true);
                    selected[position] = true;
                    selectedView = view;
                    selectedPosition = position;
                    if (recyclerView != null) {
                        recyclerView.scrollToCenter(position, view.getWidth());
                    }
                } else {
                    int position = (int) view.getTag(R.id.position);
                    if (selectedView != null) {
                        selectedView.setSelected(false);
                    }
                    if (selectedPosition >= 0) {
                        selected[selectedPosition] = false;
                    }
                    view.setSelected(true);
                    selected[position] = true;
                    selectedView = view;
                    selectedPosition = position;
                    if (recyclerView != null) {
                        recyclerView.scrollToCenter(position, view.getWidth());
                    }
                    if (clickListener != null) {
                        clickListener.onClick(view);
                    }
                }
            }
        };

        /**
         * Used by selectDefaultItem to pick the first item that may start out selected.
         */
        public abstract boolean isItemSelectable(int pos);

        public View.OnClickListener getItemClickListener() {
            return itemClickListener;
        }

        protected boolean isSelected(int position) {
            return selected[position];
        }

        protected void attach(AutoScrollRecyclerView recyclerView, View.OnClickListener clickListener) {
            selected = new boolean[getItemCount()];
            this.recyclerView = recyclerView;
            this.clickListener = clickListener;
        }
    }

    /**
     * 将第{@code position}个条目滚动到中心
     */
    public void scrollToCenter(int position, int width) {
        // Passing -1 as itemNum makes the fallback estimate start from getScrollX().
        scrollToCenterWithOffset(position, width, -1);
    }

    /**
     * 将第{@code position}个条目滚动到中心
     */
    public void centerItem(int position) {
        if (!isValidPosition(position)) return;
        View view = getLayoutManager().findViewByPosition(position);
        if (view != null) {
            scrollViewToCenter(view);
        } else {
            // The view is not laid out yet, so this falls back to the platform smooth scroll,
            // which brings the item on screen without centering it.
            smoothScrollToPosition(position);
        }
    }

    /**
     * 选中第一个满足条件的item
     * 如果view已经正常显示，那么直接将view滚动到中心
     * 如果view没有显示，那么先放到屏幕内，在滚动到中心
     *
     * @param performClick {@code true} 如果是选中状态则performClick，否则直接滚动到中心
     */
    public void selectDefaultItem(boolean performClick) {
        // The adapter must be a SelectableAdapter, otherwise this cast throws.
        SelectableAdapter adapter = (SelectableAdapter) getAdapter();
        if (adapter == null) return;
        int position = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.isItemSelectable(i)) {
                position = i;
                break;
            }
        }
        if (position >= 0) {
            // Jumps without animation so that the item's view exists after the next layout pass.
            scrollToPosition(position);
        }
        int defaultPosition = position;
        // The listener is added even when no item is selectable; in that case it removes itself
        // and does nothing.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getViewTreeObserver() != null) {
                    // Removed on the first callback so the default selection runs once, not on
                    // every later layout.
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                if (defaultPosition >= 0) {
                    if (performClick) {
                        View target = getLayoutManager().findViewByPosition(defaultPosition);
                        if (target != null) {
                            // The click goes through whatever listener the item view has, such as
                            // the adapter's shared item listener, so selection and centering
                            // follow from it.
                            target.performClick();
                        }
                    } else {
                        centerItem(defaultPosition);
                    }
                }
            }
        });
    }

    public void setLastExpandPosition(int lastExpandPosition) {
        this.lastExpandPosition = lastExpandPosition;
    }

    public int getLastExpandPosition() {
        // Until a position is set, half the current width stands in for it; before layout that
        // is 0.
        if (lastExpandPosition < 0) {
            return getWidth() / 2;
        }
        return lastExpandPosition;
    }
}
