/*
 * Hosts a vertical pager of analysis pages and keeps it in step with one page controller shared by
 * every instance through a static field. onCreateView inflates the layout, binds the root and
 * pager, then registers the page-change listener. onStart calls the subclass's loadData each time
 * the fragment starts. setPage and the listener both write currentPage, so it holds the page last
 * requested or selected.
 */
package app.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.view.ViewPagerVertical;
import app.pager.PageController;

public abstract class BaseAnalysisFragment extends Fragment {
	protected LinearLayout      rootLayout	;			// linearLayout
	protected ViewPagerVertical viewPager;				// ViewPager
	protected int    			currentPage 		= 0;
	/**
	 * Static, so every subclass and instance shares one controller; it may be null, and each use
	 * checks for that.
	 */
	protected static PageController pageController         ;  // shared page controller
	
	private void bindViews(View v) {
		rootLayout = (LinearLayout) v.findViewById(R.id.ll_root);
		viewPager  = (ViewPagerVertical) v.findViewById(R.id.vp_analysis);
		
	}
	
	private void attachListeners() {
		viewPager.setOnPageChangeListener(pageChangeListener);
		
	}
	
	protected abstract void loadData();
	
	/**
	 * Calls before the pager is bound and negative pages are ignored, and a page equal to
	 * currentPage does nothing. For example, setPage(2) twice moves the pager once.
	 */
	public void setPage(int npageNumber) {
		if (viewPager == null) return;
		if (npageNumber < 0) return;
		if (currentPage != npageNumber)
		{
			Log.d("change page", ""+npageNumber);
			viewPager.setCurrentItem(npageNumber);
			currentPage = npageNumber;
		}
	}
	
	private ViewPagerVertical.PageChangeListener pageChangeListener = new ViewPagerVertical.PageChangeListener() {
		
		@Override
		public void onPageSelected(int selectedpage) {
			if (pageController != null && pageController.isShown()) {
				pageController.setCurrentPage(selectedpage);
				pageController.hide();
			}

			currentPage = selectedpage;

			// Selecting page 1 refreshes each trend child fragment whose view exists, and skips
			// children with no view yet.
			if (selectedpage == 1) {
				for (Fragment child : getChildFragmentManager().getFragments()) {
					if (child instanceof BgHba1cTrendFragment && child.getView() != null) {
						((BgHba1cTrendFragment) child).refresh();
					}
				}
			}
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			// State 1 toggles the controller between shown and hidden, state 2 only hides it if
			// shown, and other states do nothing.
			if (arg0 == 1) {
				if (pageController == null) return;
				if (!pageController.isShown()) {
					pageController.show();
				} else {
					pageController.hide();
				}
			} else if (arg0 == 2) {
				if (pageController == null) return;
				if (pageController.isShown()) {
					pageController.hide();
				}
			}
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();
		loadData();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.analysis_pager, container, false);
		bindViews(view);
		attachListeners();
		return view;
	}

}
