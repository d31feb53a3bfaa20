/*
 * Turns touch drags, flings and programmatic scrolls on a wheel picker into pixel distances
 * delivered through ScrollListener. Drags report the finger's movement directly from onTouchEvent.
 * Flings and smoothScroll run a Scroller whose position is sampled by repeated Handler messages,
 * each reporting the change since the previous sample. Message 0 marks the fling or smooth-scroll
 * phase; when it ends finishFling is called and message 1 starts a second phase, whose end calls
 * stopScrolling. The scrolling flag keeps onScrollStarted and onScrollStopped paired.
 */
package com.cyrobex.tdlink.hm.widget.wheel;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.ref.WeakReference;

/**
 * 齿轮选择器，滚动控制
 */
public class WheelScroller {

    /**
     * Scrolling listener interface
     */
    public interface ScrollListener {
        /**
         * Scrolling callback invoked when scrolling will be started
         */
        void onScrollStarted();

        /**
         * Scrolling callback invoked when scrolling will be stopped
         */
        void onScrollStopped();

        /**
         * Receives a distance in pixels; positive when the finger moves down.
         */
        void onScrollBy(int distance);

        /**
         * Called when a drag ends without a fling, or when a message-0 run ends.
         */
        void onFlingFinished();
    }

    private GestureDetector gestureDetector;

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            // The fling starts from 0 with the velocity negated; the handler's
            // previous-minus-current delta flips the sign back to match finger direction.
            currentY = 0;
            scroller.fling(0, currentY, 0, (int) -velocityY, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
            sendScrollMessage(0);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            return true;
        }
    };

    private Scroller scroller;
    private int currentY;
    private ScrollListener listener;
    private Context context;
    /**
     * Messages hold only a weak reference to this object, so a queued message does not keep it
     * alive and is ignored once it is collected.
     */
    private ScrollHandler handler = new ScrollHandler(this);
    private float lastTouchY;
    private boolean scrolling;

    /**
     * Constructor
     *
     * @param context a context
     */
    public WheelScroller(Context context, ScrollListener listener) {
        gestureDetector = new GestureDetector(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(false);

        scroller = new Scroller(context);

        this.listener = listener;
        this.context = context;
    }

    /**
     * Scrolling handler
     */
    private static class ScrollHandler extends Handler {
        private final WeakReference<WheelScroller> owner;

        public ScrollHandler(WheelScroller owner) {
            this.owner = new WeakReference<WheelScroller>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            WheelScroller scroller = owner.get();
            if (scroller == null) {
                return;
            }
            scroller.scroller.computeScrollOffset();
            int currY = scroller.scroller.getCurrY();
            // For example, currentY 0 and currY -30 give delta 30, reported through onScrollBy.
            int delta = scroller.currentY - currY;

            scroller.currentY = currY;

            if (delta != 0) {
                scroller.listener.onScrollBy(delta);
            }

            // scrolling is not finished when it comes to final Y
            // so, finish it manually
            if (Math.abs(currY - scroller.scroller.getFinalY()) < 2) {
                currY = scroller.scroller.getFinalY();
                scroller.scroller.forceFinished(true);
            }

            // While the Scroller runs, the same message is posted again, so the loop continues on
            // the handler's thread until the animation ends.
            if (!scroller.scroller.isFinished()) {
                scroller.handler.sendEmptyMessage(msg.what);
            } else if (msg.what == 0) {
                scroller.finishFling();
            } else {
                scroller.stopScrolling();
            }
        }
    }

    /**
     * Set interpolator to scroller
     *
     * @param interpolator the interpolator
     */
    public void setInterpolator(Interpolator interpolator) {
        scroller.forceFinished(true);
        // A new Scroller replaces the old one, so a running animation is dropped rather than
        // carried over.
        scroller = new Scroller(context, interpolator);
    }

    /**
     * 取消今手势滑动
     */
    public void stop() {
        // Pending messages still arrive; the next one finds the Scroller finished and ends the
        // current phase.
        scroller.forceFinished(true);
    }

    /**
     * 开始滚动
     */
    private void startScrolling() {
        if (!scrolling) {
            scrolling = true;
            listener.onScrollStarted();
        }
    }

    void stopScrolling() {
        if (scrolling) {
            listener.onScrollStopped();
            scrolling = false;
        }
    }

    /**
     * 触摸事件
     *
     * @param event event
     * @return handled or not
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                scroller.forceFinished(true);
                removeScrollMessages();
                break;

            case MotionEvent.ACTION_MOVE:
                // perform scrolling
                int distance = (int) (event.getY() - lastTouchY);
                if (distance != 0) {
                    startScrolling();
                    listener.onScrollBy(distance);
                    lastTouchY = event.getY();
                }
                break;
        }

        // onFling returns true, so an ACTION_UP that ends a fling skips this; any other release
        // goes straight to finishFling.
        if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
            finishFling();
        }

        return true;
    }

    private void removeScrollMessages() {
        handler.removeMessages(0);
        handler.removeMessages(1);
    }

    private void finishFling() {
        listener.onFlingFinished();
        sendScrollMessage(1);
    }

    private void sendScrollMessage(int what) {
        removeScrollMessages();
        handler.sendEmptyMessage(what);
    }

    /**
     * 缓慢滑动
     *
     * @param distance distance
     * @param time     time
     */
    public void smoothScroll(int distance, int time) {
        scroller.forceFinished(true);

        currentY = 0;
        // A time of 0 means the 400 ms default. startScroll runs from 0 to distance, so the
        // reported deltas add up to the negative of distance.
        time = time == 0 ? 400 : time;
        scroller.startScroll(0, 0, 0, distance, time);

        sendScrollMessage(0);

        startScrolling();
    }
}
