/*
 * Hosts the analysis pager as a child fragment inside a single stack container, and keeps the
 * pager's selected page across pauses in a stored preference. onCreate either reuses the pager
 * that the child fragment manager restored under its tag or adds a new one. onPause writes the
 * pager's current index, and onResume reads it back, defaulting to 0, and reapplies it. Both of
 * those methods cast pagerFragment and reach into its pager field, so they depend on onCreate
 * having set it and on the pager view existing by then.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyrobex.tdlink.hm.R;

import app.util.PreferencesUtils;

public class BgAnalysisHostFragment extends Fragment {
    public static final String TAG = BgAnalysisHostFragment.class.getSimpleName();
    private FragmentManager fragmentManager;
    public Fragment pagerFragment;

    @Override
    public void onResume() {
        super.onResume();
        // Restore the page that was shown when the fragment was last paused
        int currentItem = (Integer) PreferencesUtils.getPreference(getActivity(), "BGAnalysisPagerChildCurrrentItem", 0);
        ((BgAnalysisPagerFragment) pagerFragment).pager.setCurrentItem(currentItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the child manager has already restored the pager, so it is looked up by
        // tag rather than added a second time.
        if (savedInstanceState != null) {
            pagerFragment = getChildFragmentManager().findFragmentByTag(BgAnalysisPagerFragment.pagerTag);
        }
        // Covers both a first creation and a restore where the tag lookup found nothing; the pager
        // goes into R.id.fragment_stack, the container inflated in onCreateView.
        if (pagerFragment == null) {
            pagerFragment = BgAnalysisPagerFragment.newInstance();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_stack, pagerFragment, BgAnalysisPagerFragment.pagerTag);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.commit();
        }
        fragmentManager = getFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stack, container, false);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Uses the same key that onResume reads, which casts the stored value back to Integer, so
        // the saved value must stay an int.
        PreferencesUtils.savePreference(getActivity(), "BGAnalysisPagerChildCurrrentItem", ((BgAnalysisPagerFragment) pagerFragment).pager.getCurrentItem());
    }
}
