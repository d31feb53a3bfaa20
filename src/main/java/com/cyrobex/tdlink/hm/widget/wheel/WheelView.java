/*
 * A wheel picker drawn from a wheel adapter: the current item sits in the middle row and the
 * neighbours above and below it. Drags and flings scroll it through WheelScroller and end with the
 * nearest item centred; a tap on an item scrolls to it, telling the scrolling listeners as a drag
 * does, and then tells the clicking listeners.
 */
package com.cyrobex.tdlink.hm.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import adapter.ArrayWheelAdapter;
import listener.OnWheelChangedListener2;
import listener.OnWheelItemClickListener;

public class WheelView extends View {
    /** Offsets smaller than this are not worth a justify scroll. */
    private static final int MIN_DELTA_FOR_SCROLLING = 1;
    /**
     * Pixels kept on each side of the label text.
     */
    private static final int LABEL_MARGIN = 8;

    private ArrayWheelAdapter viewAdapter;
    /**
     * Index shown in the middle row; setCurrentItem and doScroll keep it within 0 to count - 1.
     */
    private int currentItem = 0;
    private int visibleItems = 5;
    /**
     * Cached height of one item, taken from item 0; 0 means measure again on next use.
     */
    private int itemHeight = 0;
    /**
     * Pixels the rows are moved from their rest place, positive meaning down; doScroll keeps it
     * under one item height except past the first or last item.
     */
    private int scrollingOffset;
    /**
     * True from onScrollStarted to onScrollStopped; a release counts as a tap only while it is
     * false.
     */
    private boolean isScrollingPerformed;
    private WheelScroller scroller;

    // qualified: inside a View the simple name is View's own TextAlignment annotation
    private app.medical.TextAlignment textAlign;
    private String label;
    private Paint labelPaint;
    private Paint linePaint;

    /**
     * Item views by index, offered back to the adapter for reuse; cleared when the adapter,
     * alignment or label changes.
     */
    private SparseArray<View> itemViews = new SparseArray<View>();
    // the parent the item layouts are inflated for, so they keep their layout params
    private LinearLayout itemsLayout;
    private List<OnWheelItemClickListener> clickingListeners = new ArrayList<OnWheelItemClickListener>();
    private List<OnWheelChangedListener2> scrollingListeners = new ArrayList<OnWheelChangedListener2>();

    private WheelScroller.ScrollListener scrollListener = new WheelScroller.ScrollListener() {
        @Override
        public void onScrollStarted() {
            isScrollingPerformed = true;
            for (OnWheelChangedListener2 listener : scrollingListeners) {
                listener.onScrollingStarted(WheelView.this);
            }
        }

        @Override
        public void onScrollStopped() {
            // The guard keeps onScrollingFinished from firing for a stop with no start before it.
            if (isScrollingPerformed) {
                isScrollingPerformed = false;
                // With the offset back at 0 the current item rests exactly in the middle row.
                scrollingOffset = 0;
                invalidate();
                for (OnWheelChangedListener2 listener : scrollingListeners) {
                    listener.onScrollingFinished(WheelView.this);
                }
            }
        }

        @Override
        public void onScrollBy(int distance) {
            doScroll(distance);
        }

        @Override
        public void onFlingFinished() {
            // centre the nearest item
            int offset = scrollingOffset;
            int height = getItemHeight();
            // A neighbour exists on the side the rows moved towards; e.g. item height 40, offset
            // 25 and an item above: 25 > 20, so the justify distance becomes 25 - 40 = -15 and the
            // scroll settles on that neighbour rather than back on the current item.
            boolean hasNext = viewAdapter != null && (offset > 0 ? currentItem > 0 : currentItem < viewAdapter.getItemCount() - 1);
            if (hasNext && Math.abs(offset) > height / 2) {
                offset += offset < 0 ? height : -height;
            }
            // Offsets of 0 or 1 pixel start no scroll.
            if (Math.abs(offset) > MIN_DELTA_FOR_SCROLLING) {
                scroller.smoothScroll(offset, 0);
            }
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The scroller reports movement back through scrollListener, so doScroll and the scrolling
        // listeners run from its callbacks.
        scroller = new WheelScroller(context, scrollListener);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(Color.BLACK);
        linePaint = new Paint();
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(2);
    }

    public ArrayWheelAdapter getViewAdapter() {
        return viewAdapter;
    }

    public void setViewAdapter(ArrayWheelAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        // Views from the old adapter and the height measured from them no longer apply, so both
        // are dropped; currentItem is left as it is.
        itemViews.clear();
        itemHeight = 0;
        scrollingOffset = 0;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        if (viewAdapter == null || viewAdapter.getItemCount() == 0) {
            return;
        }
        // Out-of-range indexes are clamped; e.g. with 10 items, 12 becomes 9 and -3 becomes 0.
        index = Math.max(0, Math.min(index, viewAdapter.getItemCount() - 1));
        // A leftover scroll offset is cleared even when the index is unchanged; no listener is
        // told of the change.
        if (index != currentItem || scrollingOffset != 0) {
            scrollingOffset = 0;
            currentItem = index;
            invalidate();
        }
    }

    /**
     * Sets how many rows onMeasure asks room for and, through visibleItems / 2 + 1, how many
     * neighbours onDraw draws on each side; getItemHeight divides by it, so it must not be 0.
     */
    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    public void setTextAlign(app.medical.TextAlignment textAlign) {
        this.textAlign = textAlign;
        // Cached views were aligned under the old setting, so they are fetched again and
        // realigned.
        itemViews.clear();
        invalidate();
    }

    /**
     * Shows a label (a unit) beside the middle row.
     */
    public void setLabel(String label, int textSize) {
        this.label = label;
        labelPaint.setTextSize(textSize);
        itemViews.clear();
        invalidate();
    }

    public void addClickingListener(OnWheelItemClickListener listener) {
        clickingListeners.add(listener);
    }

    /**
     * Returns the live list, so changes made through it decide who is told of clicks.
     */
    public List<OnWheelItemClickListener> getClickingListeners() {
        return clickingListeners;
    }

    public void addScrollingListener(OnWheelChangedListener2 listener) {
        scrollingListeners.add(listener);
    }

    private int getLabelWidth() {
        if (label == null || label.length() == 0) {
            return 0;
        }
        // The label takes its text width plus a margin on each side; e.g. 30px of text takes 46px
        // to the right of the items.
        return (int) labelPaint.measureText(label) + LABEL_MARGIN * 2;
    }

    private int getItemsWidth() {
        // Width left for items after padding and label, never negative.
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight() - getLabelWidth());
    }

    private View getItemView(int index) {
        // The cached view for this index, or null, is offered to the adapter for reuse, and
        // whatever it returns replaces the cache entry.
        View view = viewAdapter.getItemView(index, itemViews.get(index), itemsLayout);
        if (view == null) {
            return null;
        }
        // Views without layout params get match-parent width and wrap-content height, which
        // measureItemView then reads.
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        itemViews.put(index, view);
        applyTextAlign(view);
        return view;
    }

    /**
     * Walks the view tree and sets gravity on every TextView: Right and Left map to those
     * gravities, any other value centres horizontally, and all are centred vertically; a null
     * alignment changes nothing.
     */
    private void applyTextAlign(View view) {
        if (textAlign == null) {
            return;
        }
        if (view instanceof TextView) {
            int gravity = textAlign == app.medical.TextAlignment.Right ? Gravity.RIGHT
                    : textAlign == app.medical.TextAlignment.Left ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL;
            ((TextView) view).setGravity(gravity | Gravity.CENTER_VERTICAL);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTextAlign(group.getChildAt(i));
            }
        }
    }

    private void measureItemView(View view, int width) {
        // Only a positive layout height is used as an exact height; WRAP_CONTENT and MATCH_PARENT
        // are negative constants and, like a width of 0, are measured unconstrained.
        int height = view.getLayoutParams() != null ? view.getLayoutParams().height : 0;
        view.measure(width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                height > 0 ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    private int getItemHeight() {
        // Item 0 is measured once and its height is used for every row; if nothing can be
        // measured, the view height is split evenly, e.g. 250px over 5 rows gives 50, never less
        // than 1.
        if (itemHeight > 0) {
            return itemHeight;
        }
        if (viewAdapter != null && viewAdapter.getItemCount() > 0) {
            View view = getItemView(0);
            if (view != null) {
                measureItemView(view, getItemsWidth());
                itemHeight = view.getMeasuredHeight();
            }
        }
        if (itemHeight <= 0) {
            return Math.max(1, getHeight() / visibleItems);
        }
        return itemHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Only when the height is not fixed: the cached height is dropped and the wanted height is
        // rows times item height plus padding, capped by an AT_MOST limit; e.g. 5 rows of 40px
        // with 10px padding on each side asks for 220.
        if (heightMode != MeasureSpec.EXACTLY) {
            itemHeight = 0;
            int wanted = getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
            height = heightMode == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size can change the item width and so the item height, so it is measured again on
        // next use.
        itemHeight = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getItemHeight();
        // Top of the middle row, centred in the view; e.g. height 220 with 40px items gives 90.
        int centerTop = (getHeight() - height) / 2;
        if (viewAdapter != null && viewAdapter.getItemCount() > 0) {
            int width = getItemsWidth();
            // One more row on each side than half the visible count, so a row sliding in during a
            // scroll is already drawn; e.g. 5 visible items draw i from -3 to 3.
            int half = visibleItems / 2 + 1;
            for (int i = -half; i <= half; i++) {
                int index = currentItem + i;
                if (index < 0 || index >= viewAdapter.getItemCount()) {
                    continue;
                }
                View view = getItemView(index);
                if (view == null) {
                    continue;
                }
                measureItemView(view, width);
                // Each item is laid out at the origin and put in place by the canvas translation,
                // not by its own position.
                view.layout(0, 0, width, height);
                canvas.save();
                // Row i sits i item heights from the middle row, moved by the scroll offset.
                canvas.translate(getPaddingLeft(), centerTop + i * height + scrollingOffset);
                view.draw(canvas);
                canvas.restore();
            }
        }
        // Two lines mark the top and bottom of the middle row across the full width.
        canvas.drawLine(0, centerTop, getWidth(), centerTop, linePaint);
        canvas.drawLine(0, centerTop + height, getWidth(), centerTop + height, linePaint);
        if (getLabelWidth() > 0) {
            Paint.FontMetrics fm = labelPaint.getFontMetrics();
            // Ascent is negative, so half of height - ascent - descent puts the middle of the
            // label text at the middle of the row.
            float baseline = centerTop + (height - fm.ascent - fm.descent) / 2;
            canvas.drawText(label, getWidth() - getPaddingRight() - getLabelWidth() + LABEL_MARGIN, baseline, labelPaint);
        }
    }

    /**
     * Moves the items by distance pixels (positive: down) and keeps the item nearest the
     * middle row as the current item.
     */
    private void doScroll(int distance) {
        if (viewAdapter == null || viewAdapter.getItemCount() == 0) {
            return;
        }
        int height = getItemHeight();
        scrollingOffset += distance;
        // Integer division drops partial items; e.g. height 40, current 5, offset 10, distance 75:
        // offset 85, count 2, pos 3, and the offset left is 85 - 80 = 5. At the top, current 1
        // with offset 85 gives pos -1, clamped to 0 with count 1, leaving an offset of 45.
        int count = scrollingOffset / height;
        int pos = currentItem - count;
        int itemCount = viewAdapter.getItemCount();
        if (pos < 0) {
            count = currentItem;
            pos = 0;
        } else if (pos >= itemCount) {
            count = currentItem - itemCount + 1;
            pos = itemCount - 1;
        }
        int offset = scrollingOffset;
        if (pos != currentItem) {
            currentItem = pos;
        }
        // beyond the first or last item the offset stays until the justify scroll takes it back
        scrollingOffset = offset - count * height;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an adapter or when disabled, touches are consumed but ignored.
        if (!isEnabled() || viewAdapter == null) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (getParent() != null) {
                    // Once the finger moves, parents may no longer take the gesture from the
                    // wheel.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!isScrollingPerformed) {
                    int height = getItemHeight();
                    // Distance from the centre is rounded to whole items; e.g. height 40, a tap
                    // 50px below the centre gives (50 + 20) / 40 = 1, the next item, and one 15px
                    // above gives (-15 - 20) / 40 = 0, the current item.
                    int distance = (int) event.getY() - getHeight() / 2;
                    distance += distance > 0 ? height / 2 : -height / 2;
                    int index = currentItem + distance / height;
                    if (index >= 0 && index < viewAdapter.getItemCount()) {
                        // The pick is reported as a start and stop pair, so scrolling listeners
                        // see it as they see a finished drag; setCurrentItem between them jumps
                        // with no animation.
                        scrollListener.onScrollStarted();
                        setCurrentItem(index);
                        scrollListener.onScrollStopped();
                        // A copy is walked, so a listener may add or remove click listeners while
                        // it is being told.
                        for (OnWheelItemClickListener listener : new ArrayList<OnWheelItemClickListener>(clickingListeners)) {
                            listener.onItemClicked(this, index);
                        }
                    }
                }
                break;
        }
        // Every event, a tap included, still goes to the scroller, whose result is returned.
        return scroller.onTouchEvent(event);
    }
}
