/*
 * Full-screen dialog that shows a determinate progress bar with an optional message. newInstance
 * stores the message and title both in fields and in the arguments bundle. onCreate refills any
 * field that is still null from that bundle, so the values survive the fragment being recreated
 * from its arguments. onCreateView inflates the layout, binds the two views and applies the
 * message and progress styling.
 */
package app.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrobex.tdlink.hm.R;

public class DataProcessingFragment extends FullScreenDialogFragment {
    public static final String TAG = DataProcessingFragment.class.getSimpleName();

    private TextView descText;
    private ProgressBar progressBar;

    public String title;
    private String message;

    private void bindViews(View view) {
        progressBar = (ProgressBar)view.findViewById(R.id.pb);
        descText = (TextView)view.findViewById(R.id.tv_desc);
    }

    /**
     * An empty or null message keeps whatever text the layout already provides.
     */
    private void applyProgressStyle() {
        if( !TextUtils.isEmpty(message)) {
            descText.setText(message);
        }

        progressBar.setIndeterminate(false);
        // The same drawable serves both the determinate and the indeterminate modes, and the
        // minimum height of 20 is in pixels.
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress));
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
        progressBar.setMinimumHeight(20);
        progressBar.setVisibility(View.VISIBLE);
    }

    public static DataProcessingFragment newInstance(String message, String title) {
        DataProcessingFragment fragment = new DataProcessingFragment();
        fragment.message = message;
        fragment.title = title;
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle args = getArguments();
        if (args != null) {
            // Fields set by newInstance take priority, and bundle values are used only when a
            // field is null, as after the system recreates the fragment through its empty
            // constructor.
            if (message == null) message = args.getString("message");
            if (title == null) title = args.getString("title");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View contentView = inflater.inflate(R.layout.data_processing, container, false);
        bindViews(contentView);
        applyProgressStyle();

        return contentView;
    }
}
