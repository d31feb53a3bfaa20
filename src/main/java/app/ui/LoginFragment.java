package app.ui;

import androidx.fragment.app.Fragment;

/**
 * The telehealth login screen. Only its flag is used so far: settingsPending is true while settings
 * from a login still wait to be applied; meter monitoring holds off meanwhile, and a reset clears it.
 */
public class LoginFragment extends Fragment {
    public static boolean settingsPending;
}
