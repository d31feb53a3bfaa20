/*
 * Help menu screen whose rows open help content in one of three ways: getting started and diabetes
 * 101 replace the parent fragment's fragment_stack with a child fragment on the back stack, the
 * online and manual rows launch browser or PDF viewer intents, and the links row opens a country
 * site or, for US, an in-app link page. The click listener checks the network first; offline, only
 * the two in-app pages can open, and only once ContentUpdater reports their content ready. In
 * onCreateView, row visibility follows the device locale: the online row shows only for US and CA,
 * and TW also hides the getting-started and app manual rows.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.content.update.ContentUpdater;
import app.util.NetworkUtils;

import com.cyrobex.tdlink.hm.R;

import java.util.Locale;

public class FaqHomeFragment extends BaseFragment2 {
    private LinearLayout getStartLayout;
    private LinearLayout diabetes101Layout;
    private LinearLayout userManualLayout;
    private LinearLayout appManualLayout;
    private LinearLayout onlineLayout;
    private LinearLayout linksLayout;

    private void bindViews(View root) {
        getStartLayout = (LinearLayout)root.findViewById(R.id.ll_get_start);
        diabetes101Layout = (LinearLayout)root.findViewById(R.id.ll_dia101);
        onlineLayout = (LinearLayout)root.findViewById(R.id.ll_online);
        userManualLayout = (LinearLayout)root.findViewById(R.id.ll_user_manual);
        appManualLayout = (LinearLayout)root.findViewById(R.id.ll_app_manual);
        linksLayout = (LinearLayout)root.findViewById(R.id.ll_links);
    }

    private void refreshState() {
    }

    private void hideForTaiwan() {
        String countryCode = getResources().getConfiguration().locale.getCountry().toUpperCase();
        if (countryCode.equals("TW")) {
            onlineLayout.setVisibility(View.GONE);
            getStartLayout.setVisibility(View.GONE);
            appManualLayout.setVisibility(View.GONE);
        }
    }

    public FaqHomeFragment() {


    }

    public static FaqHomeFragment newInstance() {
        FaqHomeFragment fragment = new FaqHomeFragment();
        return fragment;
    }

    private void setListeners() {
        getStartLayout.setOnClickListener(itemClickListener);
        diabetes101Layout.setOnClickListener(itemClickListener);
        onlineLayout.setOnClickListener(itemClickListener);
        userManualLayout.setOnClickListener(itemClickListener);
        appManualLayout.setOnClickListener(itemClickListener);
        linksLayout.setOnClickListener(itemClickListener);
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Offline, only the getting-started and diabetes 101 pages can open, and only when their content is ready
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                // Getting started needs ContentUpdater's knowledge content and diabetes 101 its
                // animation content; every other row shows the alert offline and returns.
                if (v.getId() == R.id.ll_get_start) {
                    if (!ContentUpdater.isKnowledgeReady())
                    {
                        showAlertDialog();
                        return;
                    }
                }
                else
                {
                    if (v.getId() == R.id.ll_dia101) {
                        if (!ContentUpdater.isAnimationReady()) {
                            showAlertDialog();
                            return;
                        }
                    }
                    else
                    {
                        showAlertDialog();
                        return;
                    }
                }
            }
            Locale currentLocale = getResources().getConfiguration().locale;
            Fragment fragment = null;
            String tag = "";

            // Lowercased with Locale.US so the comparisons below don't follow the device's own
            // case rules; lang is matched against zh_tw, cs, it and nl to pick a manual.
            String lang = languageCode(currentLocale).toLowerCase(Locale.US);


            // Only the two fragment cases break out to the transaction at the end; each intent or
            // link case returns early.
            switch (v.getId()) {
                case R.id.ll_get_start:
                    String iso639 = locale.getLanguage();
                    fragment = GettingStartedFragment.newInstance();
                    tag = "FRAGMENT_FAQ_GET_START";

                    break;
                case R.id.ll_dia101:
                    fragment = FaqFragment.newInstance();
                    tag = "FRAGMENT_FAQ_DIABETES_101";

                    break;
                case R.id.ll_online:
                {
                    Intent gopage = new Intent(Intent.ACTION_VIEW);
                    gopage.setData(Uri.parse("https://www.shop.example/"));
                    startActivity(gopage);
                }
                return;
                case R.id.ll_user_manual:
                {
                    try {
                        Intent pdf = new Intent(Intent.ACTION_VIEW);
                        String url;
                        // zh_tw gets its own manual address, cs uses the cz folder, and every
                        // other language falls back to en.
                        if (lang.equals("zh_tw"))
                        {
                            url = "https://tw.vendor.example/wp-content/uploads/2023/11/meter-manual_311-4172200-001-1.pdf";
                        }
                        else if (lang.equals("cs"))
                        {
                            url = String.format("http://www.vendor.example/app/content/manual_hm/%s/MeterManual.pdf", "cz");
                        }
                        else
                        {
                            url = String.format("http://www.vendor.example/app/content/manual_hm/%s/MeterManual.pdf", "en");
                        }
                        pdf.setDataAndType(Uri.parse(url), "application/pdf");
                        // NO_HISTORY keeps the viewer activity out of the history stack once the
                        // user leaves it.
                        pdf.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(pdf);
                    } catch (Exception ex) {
                        // Any failure to start the viewer, such as no app handling PDF, ends in
                        // this toast instead of a crash.
                        ex.printStackTrace();
                        Toast.makeText(getActivity(), "No app found to open PDF files", Toast.LENGTH_LONG).show();
                    }
                }
                return;
                case R.id.ll_app_manual:

                    try {
                        Intent pdf = new Intent(Intent.ACTION_VIEW);
                        String url;
                        // it and nl put the language itself in the folder, cs maps to the cz
                        // folder, and every other language gets the en guide.
                        if (lang.equals("it"))
                        {
                            url = String.format("http://www.vendor.example/app/content/manual_hm/%s/App Guide 20200217 IT Final v2.pdf", lang);
                        }
                        else if (lang.equals("nl"))
                        {
                            url = String.format("http://www.vendor.example/app/content/manual_hm/%s/App Guide 20200218 v1.3_NL.pdf", lang);
                        }
                        else if (lang.equals("cs"))
                        {
                            url = String.format("http://www.vendor.example/app/content/manual_hm/%s/App Guide 20200218 v1.3_CZ.pdf", "cz");
                        }
                        else
                        {
                            url = String.format("http://www.vendor.example/app/content/manual_hm/%s/App Guide 20200218 v1.3.pdf", "en");
                        }
                        pdf.setDataAndType(Uri.parse(url), "application/pdf");
                        pdf.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(pdf);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(getActivity(), "No app found to open PDF files", Toast.LENGTH_LONG).show();
                    }


                return;
                case R.id.ll_links:
                    openCountrySite();
                    return;
                default:
                    break;
            }

            if (fragment != null) {
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                // Replaces whatever the parent's fragment_stack holds, with a fade; addToBackStack
                // lets back return to this menu.
                transaction.replace(R.id.fragment_stack, fragment, tag);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
    };

    /**
     * The country code is compared uppercased: US opens the in-app link page, CA and TW/HK each
     * get their own site, and any other country gets the default site.
     */
    private void openCountrySite() {
        String countryCode = locale.getCountry();
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        String uri = "";
        if (countryCode.toUpperCase(Locale.US).equals("US")) {
            openUsLinkPage();
            return;
        }
        if (countryCode.toUpperCase(Locale.US).equals("CA")) {
            uri = "http://ca.vendor.example/";
        }
        else if (countryCode.toUpperCase(Locale.US).equals("TW") || countryCode.toUpperCase(Locale.US).equals("HK")) {
            uri = "https://tw.vendor.example/md6b/";
        } else {
            uri = "http://ch.vendor.example";
        }
        webIntent.setData(Uri.parse(uri));
        startActivity(webIntent);
    }

    private void openUsLinkPage() {
        Fragment fragment = FaqUsLinkFragment.newInstance();
        if (fragment != null) {
            FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_stack, fragment, "FRAGMENT_FAQ_US_LINKPAGE");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Exact match on the locale's country; any other country, including none, hides the online
     * row.
     */
    private void updateOnlineVisibility() {
        String countryCode = getResources().getConfiguration().locale.getCountry();
        if (countryCode.equals("US") || countryCode.equals("CA")) {
            onlineLayout.setVisibility(View.VISIBLE);
        } else {
            onlineLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes any alert the offline check opened, so it does not stay up after stop.
        dismissAlertDialog();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.faq_home, container, false);
        bindViews(root);
        setListeners();
        updateOnlineVisibility();
        // Must follow updateOnlineVisibility so its GONE settings for TW are the ones that stand.
        hideForTaiwan();
        return root;
    }
}
