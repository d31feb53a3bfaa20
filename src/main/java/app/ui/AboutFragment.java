package app.ui;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import app.bluetooth.DeviceIdStore;
import app.content.update.DemoManager;
import app.demo.DemoDataManager;
import app.medical.NavTarget;
import app.util.DbHelper;
import app.util.UiUtils;
import app.util.PreferencesUtils;

import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AboutFragment extends Fragment {
    private ImageButton backButton;
    private TextView titleText;
    private TextView uuidText;
    private ToggleButton demoSwitch;
    private ToggleButton tgSwitch;
    private ToggleButton uploadSwitch;
    private ToggleButton bolusSwitch;
    private ToggleButton hba1cSwitch;
    private TextView aboutText;
    private TextView serialNoText;
    private Button resetButton;
    private Button demoButton;
    private LinearLayout buttonLayout;
    private LinearLayout supportLayout;
    private LinearLayout uploadLayout;
    private LinearLayout bolusLayout;
    private TextView privacyPolicyText;
    /**
     * The four saved* flags hold the preference values as last loaded or saved; hasUnsavedChanges
     * compares the toggles with them and the dialog's No button restores the toggles from them.
     */
    private boolean savedDemoMode;
    private boolean savedTgMode;
    private boolean savedUploadFunction;
    private boolean savedBolusFunction;
    private Dialog dialog;
    /**
     * Public flag, true from showing the save dialog until one of its buttons clears it, and also
     * briefly during a tab switch in performAction; dismissDialog acts only while it is true.
     */
    public boolean dialogShowing;
    /**
     * Counts taps on the about text while the option rows are hidden; set back to 0 both on reveal
     * and on hide.
     */
    private int tapCount = 0;

    /**
     * Carries out a navigation once unsaved changes are settled: Back pops the parent fragment's
     * child back stack, and Tab pops it too and then selects the tab tagged arg.toString(), so arg
     * must be non-null for Tab. The R.string.cancel button value instead returns to the
     * TAB_SETTING tab. Tab does nothing when the activity has no TabHost.
     */
    private void performAction(NavTarget nav, int dialogButton, Object arg) {
        switch (nav) {
            case Back:
                getParentFragment().getChildFragmentManager().popBackStack();
                break;
            case Tab:
                MainActivity mainActivity = (MainActivity) getActivity();
                TabHost tabHost = mainActivity.getTabHost();
                if (tabHost != null) {
                    if (dialogButton == R.string.cancel) {
                        tabHost.setCurrentTabByTag("TAB_SETTING");
                    } else {
                        dialogShowing = true;

                        getParentFragment().getChildFragmentManager().popBackStack();

                        tabHost.setCurrentTabByTag(arg.toString());

                        dialogShowing = false;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The back button and the title both route here; going through handleNavigation lets a changed
     * toggle raise the save dialog before leaving.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            handleNavigation(NavTarget.Back, null);
        }
    };

    /**
     * Clears the signed-in account and meter registration: blanks the stored ids, credentials and
     * registration keys, empties the INIT_* values both in preferences and in the demo data
     * manager, resets the tab pages, forgets paired meters, and only then asks the activity to
     * recheck login.
     */
    private View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PreferencesUtils.savePreference(getActivity(), "USERID", "");
            PreferencesUtils.savePreference(getActivity(), "USERNAME", "");
            PreferencesUtils.savePreference(getActivity(), "PASSWORD", "");
            PreferencesUtils.savePreference(getActivity(), "EMAIL", "");
            PreferencesUtils.savePreference(getActivity(), "METER", "");
            PreferencesUtils.savePreference(getActivity(), "LOGIN_CONFIRMED", true);
            PreferencesUtils.savePreference(getActivity(), "REGISTER_EXTENSION", "");
            // This later write overrides the true written above, so LOGIN_CONFIRMED ends false.
            PreferencesUtils.savePreference(getActivity(), "LOGIN_CONFIRMED", false);
            PreferencesUtils.savePreference(getActivity(), "TEMP_METER", "");
            PreferencesUtils.savePreference(getActivity(), "TEMP_REGISTER_EXTENSION", "");
            PreferencesUtils.savePreference(getActivity(), "SERIAL_NO", "");
            PreferencesUtils.savePreference(getActivity(), "PROJ_CODE", "");
            DbHelper dbh = DbHelper.getInstance(getActivity());
            // DEMO_MODE goes through toString before parsing, so a stored Boolean or the text
            // "true" both read as on; the data manager is obtained for that mode.
            boolean demoMode = Boolean.valueOf(PreferencesUtils.getPreference(getActivity(), "DEMO_MODE", false).toString());
            DemoDataManager ddm = DemoDataManager.getInstance(dbh.getDatabase(), demoMode);
            PreferencesUtils.savePreference(getActivity(), "INIT_EMAIL", "");
            PreferencesUtils.savePreference(getActivity(), "INIT_PHONE", "");
            PreferencesUtils.savePreference(getActivity(), "INIT_FIRSTNAME", "");
            PreferencesUtils.savePreference(getActivity(), "INIT_LASTNAME", "");
            Map<String, String> settings = new HashMap<>();
            settings.put("INIT_EMAIL", "");
            settings.put("INIT_PHONE", "");
            settings.put("INIT_FIRSTNAME", "");
            settings.put("INIT_LASTNAME", "");
            // The same four INIT_* keys just blanked in preferences are blanked in the data
            // manager's settings too.
            ddm.saveSettings(settings);
            serialNoText.setText("");

            ((MainActivity)getActivity()).getTabPagerState().setUp(getActivity(), true);

            // -1 as a long, the same value the save dialog writes when demo mode is switched off.
            PreferencesUtils.savePreference(getActivity(),"DEMO_UPDATED_DATE", -1l);

            clearPairedMeters();

            // Either way settingsPending is false afterwards.
            if (LoginFragment.settingsPending) {
                LoginFragment.settingsPending = false;
            }
            ((MainActivity) getActivity()).checkLoginStatus();
        }
    };

    /**
     * Walks pairing slots 0 to 9 under the BLE_PAIRED_METER_NAME_n and BLE_PAIRED_METER_ADDR_n
     * keys and blanks both keys of each slot whose address exists and is non-empty; keys are
     * written as empty strings, not removed. Example: slot 2 with an address set gets both keys
     * set to "", while slot 5 with no address key is skipped. The activity's monitorService is
     * then asked to reload paired meters.
     */
    private void clearPairedMeters() {
        for (int i=0; i<10; i++) {
            String meterNameKey = "BLE_PAIRED_METER_NAME_" + String.valueOf(i);
            String meterAddrKey = "BLE_PAIRED_METER_ADDR_" + String.valueOf(i);
            if (PreferencesUtils.hasPreference(getActivity(), meterAddrKey)) {
                String pairedAddr = PreferencesUtils.getPreference(getActivity(), meterAddrKey, "").toString();
                if (!TextUtils.isEmpty(pairedAddr)) {
                    PreferencesUtils.savePreference(getActivity(), meterNameKey, "");
                    PreferencesUtils.savePreference(getActivity(), meterAddrKey, "");
                }
            }
        }
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.monitorService.loadPairedMeters();
    }

    /**
     * Refreshes the tab pages, then resets DEMO_UPDATED_DATE to -1 as reset and demo-off also do.
     */
    private View.OnClickListener demoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((MainActivity)getActivity()).getTabPagerState().refresh(getActivity());
            PreferencesUtils.savePreference(getActivity(),"DEMO_UPDATED_DATE", -1l);
        }
    };

    // Tapping the about text three times reveals the hidden option rows; one more tap hides them
    private View.OnClickListener aboutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps count only while buttonLayout is INVISIBLE; any other visibility, such as GONE,
            // ignores the tap. Example: taps one and two only raise tapCount, and tap three shows
            // the rows and zeroes it.
            if (buttonLayout.getVisibility() == View.INVISIBLE) {
                tapCount = tapCount + 1;
                if (tapCount == 3) {
                    tapCount = 0;
                    buttonLayout.setVisibility(View.VISIBLE);
                    supportLayout.setVisibility(View.VISIBLE);
                    bolusLayout.setVisibility(View.VISIBLE);
                    uploadLayout.setVisibility(View.VISIBLE);
                }
            } else if (buttonLayout.getVisibility() == View.VISIBLE) {
                tapCount = 0;
                buttonLayout.setVisibility(View.INVISIBLE);
                supportLayout.setVisibility(View.INVISIBLE);
                bolusLayout.setVisibility(View.INVISIBLE);
                uploadLayout.setVisibility(View.INVISIBLE);
            }
        }
    };

    private View.OnClickListener uploadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) { }
    };

    private View.OnClickListener bolusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) { }
    };

    /**
     * bolusSwitch and hba1cSwitch are looked up by the same id, so both fields refer to one
     * toggle.
     */
    private void bindViews(View root) {
        backButton = (ImageButton) root.findViewById(R.id.btn_back);
        titleText = (TextView) root.findViewById(R.id.tv_title);
        uuidText = (TextView) root.findViewById(R.id.tv_uuid);
        demoSwitch = (ToggleButton) root.findViewById(R.id.sw_demo);
        aboutText = (TextView) root.findViewById(R.id.about);
        serialNoText = (TextView) root.findViewById(R.id.tv_serial_no);
        resetButton = (Button) root.findViewById(R.id.reset);
        demoButton = (Button) root.findViewById(R.id.demo);
        buttonLayout = (LinearLayout) root.findViewById(R.id.button_layout);
        supportLayout = (LinearLayout) root.findViewById(R.id.ll_support_tg);
        tgSwitch = (ToggleButton) root.findViewById(R.id.sw_tg);
        bolusLayout = (LinearLayout) root.findViewById(R.id.ll_bolus_hba1c_function);
        hba1cSwitch = (ToggleButton) root.findViewById(R.id.sw_bolus_hba1c_function);
        privacyPolicyText = (TextView) root.findViewById(R.id.tv_privacy_policy);
        uploadLayout = (LinearLayout) root.findViewById(R.id.ll_upload_function);
        uploadSwitch = (ToggleButton) root.findViewById(R.id.sw_upload_function);
        bolusSwitch = (ToggleButton) root.findViewById(R.id.sw_bolus_hba1c_function);
    }

    /**
     * Needs bindViews first, since each call dereferences a bound field; LinkMovementMethod makes
     * links inside the privacy policy text respond to taps.
     */
    private void setListeners() {
        backButton.setOnClickListener(backClickListener);
        titleText.setOnClickListener(backClickListener);
        resetButton.setOnClickListener(resetClickListener);
        demoButton.setOnClickListener(demoClickListener);
        aboutText.setOnClickListener(aboutClickListener);
        privacyPolicyText.setMovementMethod(LinkMovementMethod.getInstance());
        uploadSwitch.setOnClickListener(uploadClickListener);
        bolusSwitch.setOnClickListener(bolusClickListener);
    }

    /**
     * Hides the three option rows (buttonLayout keeps the layout's own visibility) and loads each
     * toggle from preferences, storing the same value in its saved* flag as the baseline for
     * hasUnsavedChanges. Demo and TG default to false when unset, upload and bolus to true.
     */
    private void populateViews() {
        supportLayout.setVisibility(View.INVISIBLE);
        uploadLayout.setVisibility(View.INVISIBLE);
        bolusLayout.setVisibility(View.INVISIBLE);
        savedDemoMode = Boolean.valueOf(PreferencesUtils.getPreference(getActivity(), "DEMO_MODE", false).toString());
        demoSwitch.setChecked(savedDemoMode);
        savedTgMode = Boolean.valueOf(PreferencesUtils.getPreference(getActivity(), "TG_MODE", false).toString());
        tgSwitch.setChecked(savedTgMode);
        aboutText.setText(buildCopyrightText());
        uuidText.setText(String.format("UUID : %s", DeviceIdStore.getDeviceId(getActivity(), "iFORA_HM_UUID")));
        String serialNo = PreferencesUtils.getPreference(getActivity(), "SERIAL_NO", "").toString();
        // With no stored serial, the text view keeps whatever text the layout gives it.
        if (!TextUtils.isEmpty(serialNo)) {
            serialNoText.setText(serialNo);
        }
        savedUploadFunction = Boolean.parseBoolean(PreferencesUtils.getPreference(requireContext(), "UPLOAD_FUNCTION", true).toString());
        uploadSwitch.setChecked(savedUploadFunction);
        savedBolusFunction = Boolean.parseBoolean(PreferencesUtils.getPreference(requireContext(), "BOLUS_FUNCTION", true).toString());;
        bolusSwitch.setChecked(savedBolusFunction);
    }

    private String buildCopyrightText() {
        Resources resources = getActivity().getResources();
        Locale locale = resources.getConfiguration().locale;
        Calendar cal = Calendar.getInstance();
        String year = String.valueOf(cal.get(Calendar.YEAR));
        String copyrightYear = getActivity().getString(R.string.copyright);
        String copyrightYearVersion = String.format(copyrightYear, year, getVersionName(), getVersionCode());
        return Html.fromHtml(copyrightYearVersion).toString();
    }

    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the save dialog when the fragment stops, so it does not stay up past the visible
        // screen.
        dismissDialog();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.about, container, false);
        // Order matters: setListeners and populateViews both read the fields that bindViews sets.
        bindViews(root);
        setListeners();
        populateViews();
        return root;
    }

    /**
     * True when any of the four toggles differs from its saved* flag. Example: DEMO_MODE saved
     * false with the demo toggle switched on gives true even when the other three match.
     */
    public boolean hasUnsavedChanges() {
        return savedDemoMode != demoSwitch.isChecked() ||
                savedTgMode != tgSwitch.isChecked() ||
                savedUploadFunction != uploadSwitch.isChecked() ||
                savedBolusFunction != bolusSwitch.isChecked();
    }

    /**
     * With no change it goes straight to performAction with R.string.no, which for Tab switches to
     * the tab named by arg.
     */
    public void handleNavigation(NavTarget nav, Object arg) {
        if (hasUnsavedChanges()) {
            String message = getString(R.string.saveandleave);
            showSaveDialog(nav, message, arg);
        } else {
            performAction(nav, R.string.no, arg);
        }
    }

    /**
     * Keeps the dialog from UiUtils in the field so the listener and dismissDialog can close it.
     * Cancel leaves the screen as it is; No restores the toggles from the saved flags and then
     * navigates; Yes writes all four preferences, updating each saved flag so hasUnsavedChanges
     * turns false, and then navigates. dialogShowing is cleared after any of these three buttons.
     */
    private void showSaveDialog(final NavTarget nav, String message, Object arg) {
        dialog = UiUtils.showSaveAndLeaveDialog(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                switch (view.getId()) {
                    case R.id.btn_cancel:
                        break;
                    case R.id.btn_no:
                        demoSwitch.setChecked(savedDemoMode);
                        tgSwitch.setChecked(savedTgMode);
                        uploadSwitch.setChecked(savedUploadFunction);
                        bolusSwitch.setChecked(savedBolusFunction);
                        performAction(nav, R.string.no, arg);
                        break;
                    case R.id.btn_yes:
                        PreferencesUtils.savePreference(getActivity(), "DEMO_MODE", demoSwitch.isChecked());
                        savedDemoMode = demoSwitch.isChecked();
                        // demo on shows the demo records at once; off removes them, to be made anew next time
                        if (savedDemoMode) {
                            new DemoManager(getActivity()).startUpdate();
                        } else {
                            ((MainActivity) getActivity()).getTabPagerState().setUp(getActivity(), true);
                            PreferencesUtils.savePreference(getActivity(), "DEMO_UPDATED_DATE", -1l);
                        }
                        PreferencesUtils.savePreference(getActivity(), "TG_MODE", tgSwitch.isChecked());
                        savedTgMode = tgSwitch.isChecked();
                        PreferencesUtils.savePreference(getActivity(), "UPLOAD_FUNCTION", uploadSwitch.isChecked());
                        savedUploadFunction = uploadSwitch.isChecked();
                        PreferencesUtils.savePreference(getActivity(), "BOLUS_FUNCTION", bolusSwitch.isChecked());
                        savedBolusFunction = bolusSwitch.isChecked();
                        performAction(nav, R.string.yes, arg);
                        break;
                    default:
                        return;
                }
                dialogShowing = false;
            }
        });
        // Raised once the dialog is created; the button listener lowers it again.
        dialogShowing = true;
    }

    /**
     * Does nothing unless a dialog exists and is flagged as showing, so repeated calls, or a call
     * before any dialog, have no effect.
     */
    public void dismissDialog() {
        if (dialog != null && dialogShowing) {
            dialog.dismiss();
            dialogShowing = false;
        }
    }


    /**
     * Reads the versionCode of the app's own package; -1 if the package manager cannot find it.
     */
    public int getVersionCode() {
        PackageManager manager = getActivity().getPackageManager();
        String packageName = getActivity().getPackageName();
        try {
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * Same lookup for versionName; an empty string when the package is not found.
     */
    public String getVersionName() {
        PackageManager manager = getActivity().getPackageManager();
        String packageName = getActivity().getPackageName();
        try {
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
