package listener;

import com.cyrobex.tdlink.hm.widget.wheel.WheelView;

/**
 * Told when an item of a wheel view is tapped.
 */
public interface OnWheelItemClickListener {
    void onItemClicked(WheelView wheel, int itemIndex);
}
