/*
 * Shows a screen of outside links, where tapping a row opens its web address through a view intent
 * and tapping the top image pops the screen off the back stack. Connectivity is checked twice:
 * once when the view is created and again on each link tap, and in either case an offline result
 * shows an alert whose confirm button closes the screen. onCreateView finds the views and binds
 * the listeners, and onViewCreated runs the connectivity check and sets the locale field.
 */
package app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.cyrobex.tdlink.hm.R;

import java.util.Locale;

import app.ui.BaseFragment2.AlertDialogFragment;
import app.util.NetworkUtils;

public class FaqUsLinkFragment extends Fragment {
    private String language;
    private Locale locale;
    private boolean needsDialog;
    private LinearLayout websiteLayout;
    private LinearLayout youtubeLayout;
    private LinearLayout facebookLayout;
    private LinearLayout twitterLayout;
    private LinearLayout linkedinLayout;
    private LinearLayout onlineLayout;
    private ImageView topImage;
    /**
     * The top image acts as a back control by popping the parent manager's back stack.
     */
    private View.OnClickListener topClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FaqUsLinkFragment.this.closeFragment();
        }
    };
    /**
     * One listener serves all six link rows and picks the address by the clicked view's id.
     */
    private View.OnClickListener linkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The offline check comes first, so no intent is sent without a connection and the
            // alert is shown instead.
            if (FaqUsLinkFragment.this.isOffline()) {
                FaqUsLinkFragment.this.showAlertDialog();
                return;
            }
            String urlStr = "";
            switch (v.getId()) {
                case R.id.ll_fora_website:
                    urlStr = "http://www.health-company.example/";
                    break;
                case R.id.ll_fora_youtube:
                    urlStr = "https://www.youtube.com/user/examplehealth";
                    break;
                case R.id.ll_fora_facebook:
                    urlStr = "https://www.facebook.com/examplehealth";
                    break;
                case R.id.ll_fora_twitter:
                    urlStr = "https://twitter.com/ExampleHealth";
                    break;
                case R.id.ll_fora_linkedin:
                    urlStr = "https://www.linkedin.com/company/example-health-inc";
                    break;
                case R.id.ll_online:
                    urlStr = "https://www.health-shop.example/";
                    break;
                // An unrecognised id leaves the method without starting any activity.
                default:
                    return;
            }
            // The action string is Intent.ACTION_VIEW, and with an http or https URI the system
            // picks an app able to display the page, such as a browser.
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(urlStr));
            FaqUsLinkFragment.this.startActivity(intent);
        }
    };

    private void setDefaultLocale() {
        try {
            // Overwrites the locale read from the configuration in onViewCreated with Locale.US.
            this.locale = Locale.US;
        } catch (Exception e) {
        }
    }

    /**
     * Each id must exist in faq_us_link, because bindClickListeners dereferences every field set
     * here and so must run after this method.
     */
    private void findViews(View rootView) {
        this.topImage = (ImageView) rootView.findViewById(R.id.imageViewTop);
        this.websiteLayout = (LinearLayout) rootView.findViewById(R.id.ll_fora_website);
        this.youtubeLayout = (LinearLayout) rootView.findViewById(R.id.ll_fora_youtube);
        this.facebookLayout = (LinearLayout) rootView.findViewById(R.id.ll_fora_facebook);
        this.twitterLayout = (LinearLayout) rootView.findViewById(R.id.ll_fora_twitter);
        this.linkedinLayout = (LinearLayout) rootView.findViewById(R.id.ll_fora_linkedin);
        this.onlineLayout = (LinearLayout) rootView.findViewById(R.id.ll_online);
    }

    private boolean isOffline() {
        return !NetworkUtils.isOnline(getActivity());
    }

    public static FaqUsLinkFragment newInstance() {
        return new FaqUsLinkFragment();
    }

    private void bindClickListeners() {
        this.topImage.setOnClickListener(this.topClickListener);
        this.websiteLayout.setOnClickListener(this.linkClickListener);
        this.youtubeLayout.setOnClickListener(this.linkClickListener);
        this.facebookLayout.setOnClickListener(this.linkClickListener);
        this.twitterLayout.setOnClickListener(this.linkClickListener);
        this.linkedinLayout.setOnClickListener(this.linkClickListener);
        this.onlineLayout.setOnClickListener(this.linkClickListener);
    }

    private void showAlertDialog() {
        // Confirming the alert pops this screen, so a user who is offline is returned to the
        // previous screen.
        AlertDialogFragment alert = AlertDialogFragment.newInstance();
        alert.setOnConfirmListener(new AlertDialogFragment.OnConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                FaqUsLinkFragment.this.closeFragment();
            }
        });
        // The dialog is shown on the manager that holds this fragment, under a fixed tag.
        alert.show(getFragmentManager(), "FRAGMENT_ALERT_DIALOG");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The locale starts as the configured one and is replaced by Locale.US only when online,
        // because setDefaultLocale runs only in the else branch; language is always "en".
        this.locale = getResources().getConfiguration().locale;
        this.language = Locale.US.getLanguage();
        // The assignment inside the condition both stores the offline result in needsDialog and
        // branches on it.
        if (this.needsDialog = isOffline()) {
            showAlertDialog();
        } else {
            setDefaultLocale();
        }
    }

    public void closeFragment() {
        // Removes the top entry of the parent fragment manager's back stack, which returns to the
        // screen beneath it.
        getParentFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated without being attached; container is passed only to supply layout
        // parameters.
        View view = inflater.inflate(R.layout.faq_us_link, container, false);
        findViews(view);
        bindClickListeners();
        return view;
    }
}
