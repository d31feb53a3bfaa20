package listener;

import com.cyrobex.tdlink.hm.widget.wheel.WheelView;

/**
 * Told when a wheel view starts and stops scrolling.
 */
public interface OnWheelChangedListener2 {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
