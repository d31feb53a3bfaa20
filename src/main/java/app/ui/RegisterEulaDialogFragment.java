/*
 * Shows the licence page in a dialog for registration, where every action just closes it.
 * onCreateView binds the views and attaches handlers. It then chooses a locale-based asset URL
 * with an English fallback and loads it into a WebView. OK, the back image button and the welcome
 * title each dismiss the dialog. Back walks the WebView history before dismissing, and Menu
 * dismisses at once.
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
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyrobex.tdlink.hm.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

public class RegisterEulaDialogFragment extends BaseFragment {

    public interface RegisterEulaListener {
    }

    private CheckBox agreeCheckBox;
    private Button okButton;
    private WebView eulaWebView;
    private ImageButton backButton;
    private TextView welcomeTitle;
    private String eulaUrl;
    private RegisterEulaListener listener;

    private void bindViews(View view) {
        agreeCheckBox = (CheckBox) view.findViewById(R.id.cb_agree);
        okButton = (Button) view.findViewById(R.id.btn_ok);
        eulaWebView = (WebView) view.findViewById(R.id.wv_eula);
        backButton = (ImageButton) view.findViewById(R.id.btn_back);
        welcomeTitle = (TextView) view.findViewById(R.id.title_welcome);
    }

    // Uses the first URL if its asset file exists, otherwise the fallback URL
    private String pickEulaUrl(URL[] eulaUrls) {
        try {
            String eulaUrlString = eulaUrls[0].toString();
            String relPath = eulaUrlString.substring(eulaUrlString.indexOf("android_asset/") + 14);
            String eulaFileName = relPath.substring(relPath.lastIndexOf("/") + 1);
            String eulaPath = relPath.substring(0, relPath.length() - eulaFileName.length() - 1);
            String[] eulaPathList = getResources().getAssets().list(eulaPath);
            if (Arrays.asList(eulaPathList).contains(eulaFileName)) {
                return eulaUrlString;
            } else {
                return eulaUrls[1].toString();
            }
        } catch (Exception ex) {
            // Any exception, such as an I/O error while listing the assets, gives an empty URL
            // string.
            return "";
        }
    }

    private String resolveLocale(Locale locale) {
        // Any locale with country TW maps to Locale.TAIWAN's text, zh_TW, whatever its language;
        // other locales, zh_CN included, reduce to the bare language such as zh, and null gives
        // en.
        String languageCode = Locale.US.getLanguage();
        if (locale != null) {
            if (locale.getCountry().equals(Locale.TAIWAN.getCountry())) {
                languageCode = Locale.TAIWAN.toString();
            } else {
                languageCode = locale.getLanguage();
            }
        }
        return languageCode;
    }

    public static RegisterEulaDialogFragment newInstance(RegisterEulaListener listener) {
        RegisterEulaDialogFragment fragment = new RegisterEulaDialogFragment();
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

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // All three views share this handler, and none of them records any acceptance before
            // closing.
            if (id == R.id.btn_back || id == R.id.btn_ok || id == R.id.title_welcome) {
                dismiss();
            }
        }
    };

    private void setupListeners() {
        okButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        welcomeTitle.setOnClickListener(clickListener);
        // Requires getDialog() to be non-null when onCreateView runs.
        final Dialog dialog = getDialog();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Down events are consumed and ignored, so each press acts once, on release.
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }
                    if (eulaWebView.canGoBack()) {
                        eulaWebView.goBack();
                    } else {
                        // Back closes the dialog only when the WebView has no page to go back to;
                        // Menu below closes it without checking history.
                        dismiss();
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                    dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout must hold every id that bindViews looks up, because setupListeners uses each
        // view without null checks.
        View rootView = inflater.inflate(R.layout.eula_dialog_register, container, false);
        bindViews(rootView);
        setupListeners();

        Locale locale = getResources().getConfiguration().locale;
        String languageCode = resolveLocale(locale);

        try {
            URL urlL = new URL(String.format("file:///android_asset/EULA/%1$s/eula.html", languageCode));
            // resolveLocale(Locale.ENGLISH) yields en, so the fallback is EULA/en/eula.html.
            URL defaultUrlL = new URL(String.format("file:///android_asset/EULA/%1$s/eula.html", resolveLocale(Locale.ENGLISH)));
            eulaUrl = pickEulaUrl(new URL[]{urlL, defaultUrlL});
            loadEula();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return rootView;
    }

}
