/*
 * Lets the user pick one of two display options, stored as index 0 or 1 under one preference key,
 * and asks before leaving with an unsaved choice. On view creation the stored index is read into
 * both selectedIndex and savedIndex and the matching radio button is checked. After that, checking
 * a button only updates selectedIndex. A navigation request compares the two indexes: if they are
 * equal it leaves at once, and if they differ it opens a save-and-leave dialog whose buttons save,
 * roll back or stay.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;

import app.medical.NavTarget;
import app.util.UiUtils;
import app.util.PreferencesUtils;
import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;

public class DisplaySettingFragment extends Fragment {

    private RelativeLayout titleLayout;
    private RadioGroup optionGroup;
    public boolean navigating;
    private Dialog confirmDialog;
    private int selectedIndex;
    private int savedIndex;

    /**
     * Back pops the parent's child back stack. Tab with the cancel text id returns to the settings
     * tab. Tab with any other id pops this screen and switches to the tab tagged with userData's
     * string, so userData must be non-null there. A null tab host skips the Tab case.
     */
    private void navigate(NavTarget action, int buttonTextId, Object userData) {
        switch (action) {
            case Back:
                getParentFragment().getChildFragmentManager().popBackStack();
                break;

            case Tab:
                MainActivity activity = (MainActivity) getActivity();
                TabHost ft = activity.getTabHost();
                if (ft != null) {
                    if (buttonTextId == R.string.cancel) {
                        ft.setCurrentTabByTag("TAB_SETTING");
                    } else {
                        // navigating is true only across the pop and the tab switch, so code run
                        // during them can tell the screen is being left.
                        navigating = true;
                        getParentFragment().getChildFragmentManager().popBackStack();
                        ft.setCurrentTabByTag(userData.toString());
                        navigating = false;
                    }
                }
                break;
        }
    }

    /**
     * Only selectedIndex is overwritten; savedIndex keeps its value.
     */
    private void loadKetoneIndex() {
        selectedIndex = (int) PreferencesUtils.getPreference(getContext(), "GKI_OPTION_KETONE_INDEX", 0);
    }

    private void bindViews(View v) {
        titleLayout = (RelativeLayout) v.findViewById(R.id.rl_top_title);
        optionGroup = (RadioGroup) v.findViewById(R.id.rg_gki_option);
    }

    public static DisplaySettingFragment newInstance() {
        DisplaySettingFragment fragment = new DisplaySettingFragment();
        return fragment;
    }

    private void saveKetoneIndex() {
        PreferencesUtils.savePreference(getActivity(), "GKI_OPTION_KETONE_INDEX", selectedIndex);
        // savedIndex is read back after the write, so it matches what the store returns and
        // hasChanges becomes false.
        savedIndex = (int)PreferencesUtils.getPreference(getContext(), "GKI_OPTION_KETONE_INDEX", 0);
    }

    private void restoreSelection() {
        savedIndex = selectedIndex = (int)PreferencesUtils.getPreference(getContext(), "GKI_OPTION_KETONE_INDEX", 0);

        // The listener is already attached, so clearCheck reports -1, which it ignores, and check
        // sets selectedIndex to the value just read. A stored value other than 0 or 1 leaves no
        // button checked.
        optionGroup.clearCheck();

        switch (selectedIndex) {
            case 0:
                optionGroup.check(R.id.gki_option_gki);
                break;

            case 1:
                optionGroup.check(R.id.gki_option_ratio);
                break;
        }
    }

    private void setListeners() {
        titleLayout.setOnClickListener(backClickListener);
        optionGroup.setOnCheckedChangeListener(checkedChangeListener);
    }

    private void showSaveConfirm(final NavTarget action, String desc, final Object userData) {
        confirmDialog = UiUtils.showSaveAndLeaveDialog(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed first. No and yes then navigate, and cancel stays on
                // this screen. These three clear navigating, while any other id returns early and
                // leaves it set.
                confirmDialog.dismiss();

                switch (view.getId()) {
                    case R.id.btn_no:
                        loadKetoneIndex(); // 回滚
                        navigate(action, R.string.no, userData);
                        break;

                    case R.id.btn_yes:
                        saveKetoneIndex(); // 保存
                        loadKetoneIndex(); // 重新同步
                        navigate(action, R.string.yes, userData);
                        break;

                    case R.id.btn_cancel:
                        break;

                    default:
                        return;
                }

                navigating = false;
            }
        });

        // This is set after the dialog is requested, so navigating reads true while the dialog is
        // open.
        navigating = true;
    }

    public boolean hasChanges() {
        // Example: the stored value is 0 and the user checks the ratio button. selectedIndex 1
        // against savedIndex 0 gives true, so leaving asks for confirmation.
        return selectedIndex != savedIndex;
    }

    public void requestNavigate(NavTarget action, Object userData) {
        if (hasChanges()) {
            showSaveConfirm(action, getString(R.string.saveandleave), userData);
        } else {
            navigate(action, R.string.no, userData);
        }
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            requestNavigate(NavTarget.Back, null);
        }
    };

    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup v, int checkedId) {
            // Ids other than the two options, such as the -1 sent by clearCheck, leave
            // selectedIndex unchanged.
            switch (checkedId) {
                case R.id.gki_option_gki:
                    selectedIndex = 0;
                    break;

                case R.id.gki_option_ratio:
                    selectedIndex = 1;
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.display_setting, container, false);
        bindViews(view);
        // Listeners are attached before restoreSelection, so its clearCheck and check calls pass
        // through checkedChangeListener.
        setListeners();
        restoreSelection();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
