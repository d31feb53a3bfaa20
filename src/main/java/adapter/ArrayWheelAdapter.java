package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Adapter of a wheel view: inflates the item layout and shows the item's text
 * (and, where an image view id is set, the item's image) in it.
 * <p>
 * The wheel widgets name the same hooks in two ways. A subclass overrides one
 * of getItemCount/getItemsCount (each falls back on the other), may override
 * getItemView or getItem, and one of getItemImageResId/getItemResource.
 */
public abstract class ArrayWheelAdapter {
    protected Context context;
    protected LayoutInflater inflater;
    private int itemResourceId;
    private int itemTextResourceId;
    private int itemImageResourceId;

    /**
     * @param itemResource     the item layout
     * @param itemTextResource the id of the item's TextView (0: the layout itself is the TextView)
     */
    public ArrayWheelAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    public void setTextViewId(int textViewId) {
        setItemTextResource(textViewId);
    }

    public void setImageViewId(int imageViewId) {
        this.itemImageResourceId = imageViewId;
    }

    public int getItemCount() {
        return getItemsCount();
    }

    public int getItemsCount() {
        return getItemCount();
    }

    public View getItemView(int index, View convertView, ViewGroup parent) {
        return getItem(index, convertView, parent);
    }

    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemCount()) {
            return null;
        }
        View view = convertView != null ? convertView : inflater.inflate(itemResourceId, parent, false);
        TextView textView = itemTextResourceId == 0 && view instanceof TextView
                ? (TextView) view : (TextView) view.findViewById(itemTextResourceId);
        if (textView != null) {
            int textResId = getTextResourceId(index);
            if (textResId != 0) {
                textView.setText(textResId);
            } else {
                textView.setText(getItemText(index));
            }
        }
        if (itemImageResourceId != 0) {
            ImageView imageView = (ImageView) view.findViewById(itemImageResourceId);
            if (imageView != null) {
                int imageResId = getItemImageResId(index);
                if (imageResId != 0) {
                    imageView.setImageResource(imageResId);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
        }
        return view;
    }

    /**
     * The text shown for the item.
     */
    protected abstract CharSequence getItemText(int index);

    /**
     * A string resource shown for the item instead of getItemText, 0 for none.
     */
    protected int getTextResourceId(int index) {
        return 0;
    }

    /**
     * The image shown for the item, 0 for none.
     */
    protected int getItemImageResId(int index) {
        return getItemResource(index);
    }

    protected int getItemResource(int index) {
        return 0;
    }
}
