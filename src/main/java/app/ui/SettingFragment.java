/*
 * Main settings screen: a set of buttons that open dialogs or push sub-screens into the parent
 * container's fragment_stack. onCreateView binds the views and attaches one shared click listener.
 * It then shows or hides rows by preference and device country, may show the meter help once, and
 * reopens the bolus screen if a stored flag marks it unfinished. The clickable flag allows one
 * push per start: onStart sets it and a push clears it. helpState and helpDialog are static, so
 * showHelp can be called from the activity without an instance.
 */
package app.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import app.util.PreferencesUtils;
import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.view.BluetoothDeviceDialog;

public class SettingFragment extends Fragment {

    /**
     * Set to 1 to make the next onCreateView show help; onCreateView then moves it to 2, so the
     * help shows once for each time it is set to 1.
     */
    public static int helpState;
    private static DialogFragment helpDialog;
    private ImageButton importButton, uploadButton, exportButton,
            healthTargetButton, dailyRoutineButton, meterButton, aboutButton, displaySettingButton;
    private RelativeLayout displaySettingLayout;
    private RelativeLayout bolusSettingLayout;
    private RelativeLayout uploadServiceLayout;
    private ImageButton bolusSettingButton;


    /**
     * Blocks further taps from stacking more screens after one push. onStart sets it again when
     * this screen becomes visible.
     */
    private boolean clickable;
    BluetoothDeviceDialog   loadingDialog;
    public MeterSearchFragment meterDialog;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        public void onClick(View v) {
            if (!clickable) {
                return;
            }
            // Import and meter open dialogs and leave fragment null, so only screen-opening ids
            // reach the transaction.
            String tag = "";
            Fragment fragment = null;
             switch (v.getId()) {
                case R.id.iv_import:{
                    showImportDialog();
                    break;
                }
                case R.id.upload_service:
                    fragment = UploadFragment.newInstance();
                    tag = "UploadServiceFragment";
                    break;
                case R.id.health_target:
                    fragment = HealthTargetFragment.newInstance();
                    tag = "HealthTargetFragment";
                    break;
                case R.id.daily_routine:
                    fragment = DailyRoutineFragment.newInstance();
                    tag = DailyRoutineFragment.TAG;
                    break;
                case R.id.export_service:
                    fragment = ExportFragment.newInstance();
                    tag = "ExportServiceFragment";
                    break;
                case R.id.iv_meter:{
                    showMeterSetup("");
                    break;
                }
                case R.id.about: {
                    fragment = AboutFragment.newInstance();
                    tag = "AboutFragment";
                    break;
                }

                case R.id.display_setting: {
                    fragment = DisplaySettingFragment.newInstance();
                    tag = "GkiOptionFragment";
                    break;
                }

                case R.id.blous_setting: {
                    fragment = BolusSettingFragment.newInstance();
                     tag = "BolSettingFragment";

                     break;
                }
            }

            if (fragment != null && tag.length()>0) {
                // The transaction replaces this screen inside the parent's container and goes on
                // the back stack. A pop, as DisplaySettingFragment performs, brings this screen
                // back and runs onCreateView and onStart again.
                FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_stack, fragment, tag);
                ft.setTransition(4099);
                ft.addToBackStack(null);
                ft.commit();
                clickable = false;
            }

        }
    };



    private void showImportDialog(){
        loadingDialog = new BluetoothDeviceDialog(getActivity());
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.show();
    }
    private void bindViews(View v) {
        importButton = (ImageButton) v.findViewById(R.id.iv_import);
        uploadButton = (ImageButton) v.findViewById(R.id.upload_service);
        exportButton = (ImageButton) v.findViewById(R.id.export_service);
        healthTargetButton = (ImageButton) v.findViewById(R.id.health_target);
        dailyRoutineButton = (ImageButton) v.findViewById(R.id.daily_routine);
        meterButton = (ImageButton) v.findViewById(R.id.iv_meter);
        aboutButton = (ImageButton) v.findViewById(R.id.about);
        displaySettingButton = (ImageButton) v.findViewById(R.id.display_setting);
        displaySettingLayout = (RelativeLayout) v.findViewById(R.id.display_setting_layout);
        bolusSettingButton = (ImageButton) v.findViewById(R.id.blous_setting);
        bolusSettingLayout = (RelativeLayout)v.findViewById(R.id.bolus_setting_layout);
        uploadServiceLayout = (RelativeLayout)v.findViewById(R.id.upload_service_layout);

    }

    /**
     * Returns true when no meter is detected. With forForeView true nothing is checked and the
     * result is always true. Otherwise paired meters are counted first, and nearby meters only
     * when none are paired. Example: 0 paired and 2 nearby sets detected to true, so the result is
     * false.
     */
    public static boolean shouldShowHelp(MainActivity mainActivity, boolean forForeView) {
        boolean detected = false;
        if (!forForeView) {
            boolean paired = MeterSearchFragment.countPairedMeters(mainActivity) > 0;
            detected = paired;
            if (!paired) detected = MeterSearchFragment.countNearbyMeters() > 0;
        }

        boolean notDetected = detected == false;
        return notDetected;
    }

    public static SettingFragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        return fragment;
    }

    private void setClickListeners() {
        importButton.setOnClickListener(clickListener);
        uploadButton.setOnClickListener(clickListener);
        healthTargetButton.setOnClickListener(clickListener);
        dailyRoutineButton.setOnClickListener(clickListener);
        exportButton.setOnClickListener(clickListener);
        meterButton.setOnClickListener(clickListener);
        aboutButton.setOnClickListener(clickListener);
        displaySettingButton.setOnClickListener(clickListener);
        bolusSettingButton.setOnClickListener(clickListener);
    }

    public static void showHelp(MainActivity m, MeterSearchFragment meterDialog, boolean forForeView) {

        if (shouldShowHelp(m, forForeView)) {
            // Records that help was shown before any dialog opens.
            PreferencesUtils.savePreference(m, "HELP_DIALOG_CONFIRMED", true);
            MeterSearchFragment detector = meterDialog;
            // In the background case, a meter dialog passed in is dismissed and replaced by a new
            // search dialog on the activity's fragment manager. The foreground case keeps the
            // passed dialog, which may be null.
            if (!forForeView) {
                if (detector != null) detector.dismiss();
                detector = MeterSearchFragment.newInstance(false, "");
                detector.show(m.getSupportFragmentManager(), "FRAGMENT_SETTING_METER");
            }
            // A final copy for the anonymous listener; when help is dismissed, the listener asks
            // the detector to start searching if one exists.
            final MeterSearchFragment capturedDetector = detector;

            HelpDialogFragment meterHelpDialog = HelpDialogFragment.newInstance(new HelpDialogFragment.HelpDialogListener() {
                @Override public void onHelpDismissed() {
                    if (capturedDetector != null) {
                        capturedDetector.startSearchIfNeeded();
                    }
                }
            }, R.layout.help_meter);
            // Kept in a static field, so the latest help dialog stays referenced after this static
            // call returns.
            helpDialog = meterHelpDialog;
            meterHelpDialog.show(m.getSupportFragmentManager(), "FRAGMENT_HELP_DIALOG");
        }
    }

    public void resumeBolusCalibration() { // 自訂 public 方法
        Boolean isbolusCalNotFinish = (Boolean) PreferencesUtils.getPreference(getActivity(), "LASTED_CALBOLUS_SETTING_NOT_FINISH", false);
        // The flag is cleared before the click, so it is acted on at most once. performClick goes
        // through clickListener, which acts only while clickable is true.
        if (isbolusCalNotFinish) {
            Context c = getActivity();
            PreferencesUtils.savePreference(c, "LASTED_CALBOLUS_SETTING_NOT_FINISH", false);
            bolusSettingButton.performClick();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        clickable = true;
        // Without Bluetooth LE the meter button is disabled. onCreateView makes the same check.
        PackageManager packageManager = getActivity().getPackageManager();
        boolean bluetoothSupported = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if (!bluetoothSupported) {
            meterButton.setEnabled(false);
        }
    }

    public void showMeterSetup(String sensorCode) {
        // Only one meter dialog is kept. A previous one is dismissed before a new one is shown on
        // the child fragment manager under the same tag.
        if (meterDialog != null) meterDialog.dismiss();
        meterDialog = MeterSearchFragment.newInstance(true, sensorCode);
        meterDialog.show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    public void updateBolusVisibility(){
        String strCountry = getResources().getConfiguration().locale.getCountry();
        // The row is hidden by default. It is shown only when the stored flag, default true,
        // parses as true and the country is GB or IT. Example: a flag of true with country FR
        // stays hidden. toString and parseBoolean accept the flag stored either as a Boolean or as
        // a String.
        bolusSettingLayout.setVisibility(View.GONE);
        Object isExisted = PreferencesUtils.getPreference(this.getActivity(), "BOLUS_FUNCTION", true);
        Boolean shouldExisted = Boolean.parseBoolean(isExisted.toString());
        if(!shouldExisted){
            return;
        }
        switch (strCountry) {
            case "GB":
            case "IT": {
                bolusSettingLayout.setVisibility(View.VISIBLE);
                break;
            }
            default: {
                break;
            }

        }

    }

    public void updateGkiVisibility(){

        String strCountry = getResources().getConfiguration().locale.getCountry();
        // Shown only for CA or US. Any other country resets the stored option index to 0, so
        // DisplaySettingFragment starts on the first option.
        displaySettingLayout.setVisibility(View.GONE);
        switch (strCountry) {
            case "CA":
            case "US": {
                displaySettingLayout.setVisibility(View.VISIBLE);
                break;
            }
            default: {
                PreferencesUtils.savePreference(getActivity(), "GKI_OPTION_KETONE_INDEX", 0);
                break;
            }

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.setting, container, false);
        bindViews(view);
        setClickListeners();
        updateBolusVisibility();
        updateGkiVisibility();
        MainActivity mainActivity = (MainActivity) getActivity();
        if (SettingFragment.helpState == 1) {
            SettingFragment.helpState = 2;
            showHelp(mainActivity, meterDialog, false);
        }

        PackageManager packageManager = getActivity().getPackageManager();
        boolean bluetoothSupported = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if (!bluetoothSupported) {
            meterButton.setEnabled(false);
        }

        // Runs after bindViews, so bolusSettingButton is already bound when performClick is
        // called.
        resumeBolusCalibration();

        // get upload visibility status in prefs.


        Object isExisted = PreferencesUtils.getPreference(mainActivity, "UPLOAD_FUNCTION", true);
        // Like the bolus flag, this defaults to true. Any value whose text is not "true", ignoring
        // case, hides the upload row.
        Boolean shouldExisted = Boolean.parseBoolean(isExisted.toString());
        if(shouldExisted){
            uploadServiceLayout.setVisibility(View.VISIBLE);
        }else{
            uploadServiceLayout.setVisibility(View.GONE);
        }



       return view;
    }

    @Override
    public void onDestroyView()
    {
        // Dialogs are closed together with the view. The meter dialog is dismissed only while
        // MainActivity.appVisible is true, but its reference is dropped either way.
        if ((loadingDialog != null)) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (meterDialog != null) {
            if (MainActivity.appVisible) meterDialog.dismiss();
            meterDialog = null;
        }
        super.onDestroyView();
    }



}
