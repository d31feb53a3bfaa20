/*
 * Hosts a two-page pager for the HbA1C screens, with the table page first and the trend page
 * second. loadData builds a new adapter, attaches it to the inherited viewPager, and resets both
 * the shown page and currentPage to 0.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cyrobex.tdlink.hm.view.FragmentTabAdapter;

import app.pager.PageController;

import java.util.ArrayList;
import java.util.List;

public class Hba1cPagerFragment extends BaseAnalysisFragment {
	public static String TAG = "HBA1CPager";
	
	private Hba1cPagerAdapter pagerAdapter;
	
	public static Hba1cPagerFragment newInstance() {
		return new Hba1cPagerFragment();
	}
	
	@Override
	protected void loadData() {
		pagerAdapter = new Hba1cPagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		currentPage = 0;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Needs the rootLayout that the superclass onCreateView has just set up.
		pageController = new PageController(rootLayout, getActivity());
		
		return view;
	}
	
	/**
	 * Pager adapter for HbA1C screen.
	 */
	class Hba1cPagerAdapter extends FragmentTabAdapter {
        /**
         * Both pages are created once, in the constructor, and createFragment hands back the same
         * instances each time.
         */
        private List<Fragment> fragments = new ArrayList<Fragment>();
    	
        public Hba1cPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
            fragments.add(BgHba1cFragment.newInstance());
            fragments.add(BgHba1cTrendFragment.newInstance());
        }

        @Override
        public int getCount() {
        	return fragments.size();
        }

        @Override
		public Fragment createFragment(int position) {
        	// Positions outside 0 to 1 return null rather than throwing.
        	return (position < 0 || position > 1) ? null : fragments.get(position);
		}
    } // end of Hba1cPagerAdapter
} // end of Hba1cPagerFragment
