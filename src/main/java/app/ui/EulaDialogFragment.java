/*
 * Shows a licence agreement page in a dialog and reports acceptance through a listener.
 * onCreateView inflates the layout and wires the OK button and a dialog key handler. It then
 * builds a locale-based asset URL with an English fallback, keeps the one whose file exists and
 * loads it into a WebView. A static flag shared by all instances is set on dismiss and cleared by
 * show(), and while it is set onResume dismisses the dialog.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.cyrobex.tdlink.hm.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

public class EulaDialogFragment extends BaseFragment {

    /**
     * The fragment passes itself and the agree box's state, read at the click; from the OK handler
     * that state is always true.
     */
    public interface EulaListener {
        void onEulaAccepted(DialogFragment dialogFragment, boolean bothAccepted);
    }

    /**
     * Static, so it is shared by every instance; it is set when a dialog is dismissed and cleared
     * only when one is shown through show().
     */
    private static boolean dismissPending = false;

    private CheckBox agreeCheckBox;
    private Button okButton;
    private WebView eulaWebView;
    private String eulaUrl;
    /**
     * A plain field, not stored in arguments; onCreateView falls back to the host activity when it
     * is null.
     */
    private EulaListener listener;

    private void bindViews(View view) {
        agreeCheckBox = view.findViewById(R.id.cb_agree);
        okButton = view.findViewById(R.id.btn_ok);
        eulaWebView = view.findViewById(R.id.wv_eula);
    }

    // Uses the first URL if its asset file exists, otherwise the fallback URL
    private String pickEulaUrl(URL[] eulaUrls) {
        try {
            String eulaUrlString = eulaUrls[0].toString();
            String relPath = eulaUrlString.substring(eulaUrlString.indexOf("android_asset/") + 14);
            String eulaFileName = relPath.substring(relPath.lastIndexOf("/") + 1);
            // Drops the file name and its slash: 17 - 9 - 1 = 7 characters, leaving EULA/fr, the
            // asset folder that gets listed.
            String eulaPath = relPath.substring(0, relPath.length() - eulaFileName.length() - 1);
            String[] eulaPathList = getResources().getAssets().list(eulaPath);
            if (Arrays.asList(eulaPathList).contains(eulaFileName)) {
                return eulaUrlString;
            } else {
                return eulaUrls[1].toString();
            }
        } catch (Exception ex) {
            // Any exception, such as an I/O error while listing the assets, gives an empty string
            // instead of a URL.
            return "";
        }
    }

    /**
     * Non-Chinese locales reduce to the bare language, e.g. "fr". Chinese keeps the full locale
     * text minus a "_#Hant" or "_#Hans" script tag, so zh_TW_#Hant becomes "zh_TW". A null locale gives the US
     * language, "en".
     */
    private String languageCode(Locale locale) {
        String languageCode = Locale.US.getLanguage();
        if (locale != null) {
            if (locale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
                languageCode = locale.toString().replace("_#Hant", "").replace("_#Hans", "");
            } else {
                languageCode = locale.getLanguage();
            }
        }
        return languageCode;
    }

    public static EulaDialogFragment newInstance(EulaListener listener) {
        EulaDialogFragment fragment = new EulaDialogFragment();
        fragment.listener = listener;
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadEula() {
        // The settings are applied before loadUrl so they cover the first page load.
        eulaWebView.getSettings().setJavaScriptEnabled(true);
        eulaWebView.getSettings().setAllowFileAccess(true);
        eulaWebView.getSettings().setAllowContentAccess(true);

        eulaWebView.loadUrl(eulaUrl);
    }

    public static void setDismissPending(boolean dismissPending) {
        EulaDialogFragment.dismissPending = dismissPending;
    }

    private View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_ok) {
                // Taps are ignored while the box is unticked, and this handler never dismisses the
                // dialog itself.
                if (agreeCheckBox.isChecked()) {
                    listener.onEulaAccepted(EulaDialogFragment.this, agreeCheckBox.isChecked());
                }
            }
        }
    };

    private void setupListeners() {
        okButton.setOnClickListener(okClickListener);
        // Requires getDialog() to be non-null by the time onCreateView runs.
        final Dialog dialog = getDialog();
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back is consumed on both down and up, so it never closes this dialog; only
                    // the up event steps the WebView history back, once per press.
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }
                    if (eulaWebView.canGoBack()) {
                        eulaWebView.goBack();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A dismissal of any instance leaves the flag true, so a later resumed fragment closes its
        // own dialog unless show() has reset the flag first.
        if (dismissPending) {
            if (getDialog() != null) {
                getDialog().dismiss();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Cleared before super.show so the coming onResume does not dismiss the new dialog at
        // once.
        setDismissPending(false);
        super.show(manager, tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.eula_dialog, container, false);
        // Only fills a missing listener; one given to newInstance takes precedence over the
        // activity.
        if (listener == null && getActivity() instanceof EulaListener) {
            listener = (EulaListener) getActivity();
        }
        bindViews(rootView);
        setupListeners();

        // For a fr_FR configuration, languageCode gives fr, and the page tried first is
        // EULA/fr/eula.html.
        Locale locale = getResources().getConfiguration().locale;
        String code = languageCode(locale);

        try {
            URL urlL = new URL(String.format("file:///android_asset/EULA/%1$s/eula.html", code));
            // languageCode(Locale.ENGLISH) yields en, so the fallback is EULA/en/eula.html.
            URL defaultUrlL = new URL(String.format("file:///android_asset/EULA/%1$s/eula.html", languageCode(Locale.ENGLISH)));
            eulaUrl = pickEulaUrl(new URL[]{urlL, defaultUrlL});
            loadEula();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stays true until the next show() call on any instance.
        setDismissPending(true);
    }

}
