/*
 * Full-screen web page for a help topic: newInstance stores the page address under the "URL"
 * argument, onCreateView binds the views and back handlers, and onViewCreated loads that address
 * into a WebView with JavaScript, file and content access turned on. The page can close the screen
 * by calling js("finish") on the object registered as android, and the back button and title close
 * it through dismiss().
 */
package app.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyrobex.tdlink.hm.R;

public class WebFaqFragment extends BaseFragment {
    private ImageButton btnBack;
    private TextView tvTitle;
    private WebView wvFaqContent;
    public WebFaqFragment() {
    }

    private void bindViews(View root) {
        btnBack = (ImageButton) root.findViewById(R.id.btn_back);
        tvTitle = (TextView) root.findViewById(R.id.tv_title);
        wvFaqContent = (WebView) root.findViewById(R.id.wv_faq_content);
    }

    /**
     * The only way to supply the address; setupWebView reads it from the arguments, so a fragment
     * built with the plain constructor has none.
     */
    public static WebFaqFragment newInstance(String str) {
        Bundle args = new Bundle();
        args.putString("URL", str);
        WebFaqFragment fragment = new WebFaqFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void setupWebView() {
        String file = getArguments().getString("URL");
        wvFaqContent.getSettings().setJavaScriptEnabled(true);
        wvFaqContent.getSettings().setAllowFileAccess(true);
        wvFaqContent.getSettings().setAllowContentAccess(true);
        wvFaqContent.loadUrl(file);
        // Lets the page call js("finish") to close this screen
        wvFaqContent.addJavascriptInterface(this, "android");
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goBack();
        }
    };
    private void setListeners() {
        btnBack.setOnClickListener(backClickListener);
        tvTitle.setOnClickListener(backClickListener);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // Runs after onCreateView, so wvFaqContent is already bound.
        setupWebView();
    }

    @JavascriptInterface
    public void js(String str) {
        // Any string other than "finish" is ignored.
        if (str.equals("finish")) {
            finishPage();
        }
    }

    private void goBack() {
        dismiss();
    }

    private void finishPage() {
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.faq_get_start_anim, container, false);
        bindViews(root);
        setListeners();
        return root;
    }
}
