/*
 * Shows a help overlay whose whole layout comes from a resource id given at creation, and closes
 * it on a tap. newInstance stores the id in the arguments, and onCreateView inflates it and
 * attaches the dismiss handler. When the view is destroyed, onDestroyView tells the listener.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import com.cyrobex.tdlink.hm.R;

public class HelpDialogFragment extends DialogFragment {

    public interface HelpDialogListener {
        void onHelpDismissed();
    }

    private RelativeLayout helpRoot;
    /**
     * The layout must contain a view with id help_root, because setupListeners attaches the click
     * handler to it.
     */
    private int helpDrawableId;
    /**
     * A plain field outside the arguments; it may be null, which onDestroyView allows for.
     */
    private HelpDialogListener listener;

    private void bindViews(View view) {
        helpRoot = view.findViewById(R.id.help_root);
    }

    public static HelpDialogFragment newInstance(HelpDialogListener listener, int helpDrawableId) {
        HelpDialogFragment fragment = new HelpDialogFragment();
        Bundle args = new Bundle();
        args.putInt("HELP_DRAWABLE_ID", helpDrawableId);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    private void setupListeners() {
        helpRoot.setOnClickListener(dismissClickListener);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the no-title style and theme are in place before the dialog is built.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_HelpDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle args = getArguments();
        helpDrawableId = args.getInt("HELP_DRAWABLE_ID");

        // The passed id is inflated as the dialog's layout
        View rootView = inflater.inflate(helpDrawableId, container, false);
        bindViews(rootView);
        setupListeners();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Runs whenever the view is destroyed, a tap-dismiss included, so the callback is tied to
        // view teardown rather than to the click.
        if (listener != null) {
            listener.onHelpDismissed();
        }
        super.onDestroyView();
    }

    private View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

}
