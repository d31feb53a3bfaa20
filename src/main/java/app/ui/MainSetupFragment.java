/*
 * Shows the no_data layout and uses each resume to drive startup steps in the host MainActivity.
 * These steps are the EULA prompt, a single location and storage permission check, and a one-time
 * redirect to the settings tab when no meters are known. Stopping the fragment dismisses the EULA
 * dialog.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;

public class MainSetupFragment extends Fragment {
    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.showEulaIfNeeded();
        // A permissionState of 0 means not yet checked. It becomes 1 when permissions are missing,
        // which triggers the request, and 2 when they are granted. Once it is nonzero this method
        // never checks again.
        if (mainActivity.permissionState == 0) {
            mainActivity.permissionState = !mainActivity.hasLocationAndStoragePermissions() ? 1 : 2;
            if (mainActivity.permissionState == 1) {
                mainActivity.requestLocationAndStoragePermissions();
            }
        }
        showMeterHelp(mainActivity);
    }

    // With no meters known yet, send the user to the settings tab once, after the EULA and the account prompt (startupDone)
    public static void showMeterHelp(MainActivity mainActivity) {
        // For example, with startupDone true, helpState 0, zero paired meters and zero nearby
        // meters, helpState becomes 1 and the tab switches. On the next resume helpState is 1, so
        // no redirect happens; helpState is static and shared with SettingFragment.
        if (mainActivity.startupDone && SettingFragment.helpState == 0 && MeterSearchFragment.countPairedMeters(mainActivity) == 0 && MeterSearchFragment.countNearbyMeters() == 0) {
            SettingFragment.helpState = 1;
            mainActivity.setCurrentTab("TAB_SETTING");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Pairs with showEulaIfNeeded in onResume, so the EULA dialog is removed whenever this
     * fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        ((MainActivity) getActivity()).dismissEulaDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.no_data, container, false);
        return view;
    }
}
