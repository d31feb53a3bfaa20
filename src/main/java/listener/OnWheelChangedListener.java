package listener;

import com.cyrobex.tdlink.hm.widget.wheel.WheelView;

/**
 * Told which item of a wheel view has been picked by a tap.
 */
public interface OnWheelChangedListener extends OnWheelItemClickListener {
    void onChanged(WheelView wheel, int newValue);

    @Override
    default void onItemClicked(WheelView wheel, int itemIndex) {
        onChanged(wheel, itemIndex);
    }
}
