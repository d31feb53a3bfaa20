/*
 * Builds a five-page analysis pager with a result summary, statistics and a trend chart, followed
 * by ketone statistics and a ketone trend. It plugs into AnalysisPagerFragment through the
 * initPages hook, which installs the adapter and starts on page 0. onCreateView also creates an
 * AnalysisController over rootLayout and stores it in sharedController.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyrobex.tdlink.hm.view.FragmentTabAdapter;

import app.analysis.AnalysisController;

public class BgAnalysisPagerFragment extends AnalysisPagerFragment {
    /**
     * The host fragment adds this pager under this tag and finds it again by the same tag after
     * recreation, so changing it breaks that restore.
     */
    public static String pagerTag = "BGAnalysisPager";
    private PagerFragmentAdapter pagerAdapter;
    /**
     * Page instances are cached in these fields, so each position is backed by one fragment reused
     * for the life of this pager.
     */
    private ResultSummaryFragment firstPage;
    private StatisticsFragment secondPage;
    private TrendChartFragment thirdPage;
    private KetoneStatisticsFragment fourthPage;
    private KetoneTrendFragment fifthPage;

    private class PagerFragmentAdapter extends FragmentTabAdapter {
        /**
         * Must equal the number of handled positions in createFragment; with a larger count, the
         * extra positions would get null from the default branch.
         */
        private int pageCount = 5;

        public PagerFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return this.pageCount;
        }

        // Pages are created lazily and reused afterwards
        @Override
        public Fragment createFragment(int position) {
            // Positions 0 to 4 map to the summary, statistics, trend, ketone statistics and ketone
            // trend pages; any other position yields null.
            switch (position) {
                case 0:
                    if (firstPage == null) {
                        firstPage = ResultSummaryFragment.newInstance();
                    }
                    return firstPage;
                case 1:
                    if (secondPage == null) {
                        secondPage = StatisticsFragment.newInstance();
                    }
                    return secondPage;
                case 2:
                    if (thirdPage == null) {
                        thirdPage = TrendChartFragment.newInstance();
                    }
                    return thirdPage;
                case 3:
                    if (fourthPage == null) {
                        fourthPage = KetoneStatisticsFragment.newInstance();
                    }
                    return fourthPage;
                case 4:
                    if (fifthPage == null) {
                        fifthPage = KetoneTrendFragment.newInstance();
                    }
                    return fifthPage;
                default:
                    return null;
            }
        }
    }

    public static BgAnalysisPagerFragment newInstance() {
        return new BgAnalysisPagerFragment();
    }

    @Override
    protected void initPages() {
        // The adapter is given the child fragment manager, so the pages are nested under and owned
        // by this fragment.
        this.pagerAdapter = new PagerFragmentAdapter(getChildFragmentManager());
        this.pager.setAdapter(this.pagerAdapter);
        // Always starts on page 0 here; the host's onResume then moves the pager to the saved
        // index.
        this.pager.setCurrentItem(0);
        this.currentPage = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Runs after super.onCreateView returns, so the controller receives rootLayout as it
        // stands once the base view has been built.
        sharedController = new AnalysisController(this.rootLayout, getActivity());
        return view;
    }
}
