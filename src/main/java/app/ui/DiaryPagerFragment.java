/*
 * Shows the diary as a ViewPager with one DiaryFragment per day, from a start date up to today,
 * plus an empty PlaceholderFragment at each end. refreshPages loads the entries, gets the first
 * day from getStartDate (cached in baseDate), sizes the adapter and selects a page. Swiping onto
 * the first placeholder moves baseDate 30 days earlier and rebuilds; swiping onto the last one
 * snaps back. The share, help and add buttons forward to the DiaryFragment at the current
 * position. onStart compares the saved SYSTEM_END_TIME with today and rebuilds when the day has
 * changed.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.listener.DiaryHost;
import app.medical.NavTarget;
import app.medical.ShareData;
import app.model.DiaryEntry;
import app.util.DateUtils;
import app.util.PreferencesUtils;

import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.view.DiaryYAxisView;
import com.cyrobex.tdlink.hm.view.TrendChartView2;
import com.cyrobex.tdlink.hm.widget.actionsheet.ShareButton2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DiaryPagerFragment extends BaseFragment {
    // Binding views
    public TextView unitView;
    private ViewPager viewPager;
    private ShareButton2 shareButton;
    private ImageButton backButton;
    private TextView titleView;
    private ImageButton addButton;
    private ImageButton helpButton;
    private RelativeLayout mainLayout;
    public DiaryYAxisView yAxisView;
    private DiaryPagerAdapter pagerAdapter;
    /**
     * Entries from the last refreshPages; getStartDate treats the last element as the oldest.
     */
    private List<DiaryEntry> records;
    /**
     * Start day of the first real page; null makes the next getStartDate derive it again from
     * records.
     */
    private Calendar baseDate;
    /**
     * Every DiaryFragment the adapter created, looked up by dayPosition so getItem reuses an
     * instance; created in onCreateView only when null, so it outlives the view.
     */
    private List<DiaryFragment> pages;
    private DiaryHost host;
    // Suppress back navigation in Tab switch changing
    public boolean suppressNavigation;
    /**
     * FragmentStatePagerAdapter.instantiateItem returns the fragment it already holds for that
     * position, so the event reaches the visible page rather than a new one.
     */
    private ShareButton2.ShareResultListener shareListener = new ShareButton2.ShareResultListener() {
        @Override
        public void onResult(ShareButton2 shareButton, ShareData shareData) {
            int position = viewPager.getCurrentItem();
            DiaryFragment page = (DiaryFragment) pagerAdapter.instantiateItem(viewPager, position);
            page.shareListener.onResult(shareButton, shareData);
        }
    };
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            navigate(NavTarget.Back, null);
        }
    };
    private View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = viewPager.getCurrentItem();
            DiaryFragment page = (DiaryFragment) pagerAdapter.instantiateItem(viewPager, position);
            page.helpListener.onClick(view);
        }
    };
    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = viewPager.getCurrentItem();
            DiaryFragment page = (DiaryFragment) pagerAdapter.instantiateItem(viewPager, position);
            page.newPlanListener.onClick(view);
        }
    };
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int position) {
            // More than 2 pages means at least one real day page sits between the two
            // placeholders.
            int maxIndex2 = viewPager.getAdapter().getCount();
            if (maxIndex2 > 2) {
                if (position == 0) { // Oldest 30 days
                    // getStartDate returns a fresh Calendar, so stepping it back a day does not
                    // touch baseDate; date is the day just before the old first page.
                    Calendar date = getStartDate();
                    date.add(Calendar.DATE, -1);
                    // After the 30-day shift the pager grows and refreshPages(date) selects the
                    // day before the old first page, which now lies inside the range.
                    baseDate.add(Calendar.DATE, -30);
                    refreshPages(date);
                } else if (position == maxIndex2 - 1) {
                    // The last position is a placeholder, so it is never left showing; the pager
                    // returns to the newest real page.
                    viewPager.setCurrentItem(position - 1);
                } else {
                    if (viewPager.getChildCount() > 0) {
                        // Only the pages other than the selected one are reset: their chart line
                        // is made Visible, the touch position is set to (0, 0, -1, -1), then the
                        // line goes back to Normal.
                        for (int index = 0; index < viewPager.getChildCount(); index++) {
                            if (index != position) {
                                TrendChartView2 chartView = (TrendChartView2) viewPager.getChildAt(index).findViewById(R.id.chart_view);
                                chartView.setViewLineState(TrendChartView2.ViewLineState.Visible);
                                chartView.setTouchPosition(0, 0, -1, -1);
                                chartView.setViewLineState(TrendChartView2.ViewLineState.Normal);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    public static DiaryPagerFragment newInstance() {
        return new DiaryPagerFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with a descriptive ClassCastException when the activity is not a
            // DiaryHost.
            host = (DiaryHost) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + DiaryHost.class.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vG, Bundle savedInstanceState) {
        super.onCreateView(inflater,vG,savedInstanceState);
        View root = inflater.inflate(R.layout.diary_pager, vG, false);
        bindViews(root);
        viewPager.setAdapter(pagerAdapter); // back from another tab: the new pager shows the pages kept
        setListeners();
        refreshPages(null);
        // Stores when the view was built; onStart compares its day with today.
        PreferencesUtils.savePreference(getActivity(), "SYSTEM_END_TIME", Calendar.getInstance().getTimeInMillis());
        if (pages == null) pages = new ArrayList<DiaryFragment>(); // kept with the pager adapter
        return root;
    }

    private void bindViews(View v) {
        viewPager = (ViewPager) v.findViewById(R.id.diary_pager);
        unitView = (TextView) v.findViewById(R.id.tv_record_unit);
        shareButton = (ShareButton2) v.findViewById(R.id.btn_share);
        backButton = (ImageButton) v.findViewById(R.id.btn_back);
        titleView = (TextView) v.findViewById(R.id.tv_title);
        addButton = (ImageButton) v.findViewById(R.id.btn_add);
        helpButton = (ImageButton) v.findViewById(R.id.btn_help);
        yAxisView = (DiaryYAxisView) v.findViewById(R.id.trend_chart_y_axix_view);
        mainLayout = (RelativeLayout) v.findViewById(R.id.view_diary_main);
    }

    private void setListeners() {
        viewPager.setOnPageChangeListener(pageChangeListener);
        shareButton.setOnResultListener(shareListener);
        backButton.setOnClickListener(backListener);
        titleView.setOnClickListener(backListener);
        addButton.setOnClickListener(addClickListener);
        helpButton.setOnClickListener(helpClickListener);
        mainLayout.setOnClickListener(emptyClickListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs only after a first refreshPages has set baseDate.
        if (baseDate != null && PreferencesUtils.hasPreference(getActivity(), "SYSTEM_END_TIME")) {
            Object timeObj = PreferencesUtils.getPreference(getActivity(), "SYSTEM_END_TIME", 0L);
            long timeVal = Long.valueOf(timeObj.toString());
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(timeVal);
            Calendar current = today();
            // Reset start date and it's position
            if (!DateUtils.startOfDayMillis(current.getTime()).equals(DateUtils.startOfDayMillis(date.getTime()))) {
                // Dropping both baseDate and the adapter makes getStartDate recompute from records
                // and refreshPages build a fresh adapter that ends at the new today.
                baseDate = null;
                pagerAdapter = null;
                refreshPages(null);
                PreferencesUtils.savePreference(getActivity(), "SYSTEM_END_TIME", current.getTimeInMillis());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes any open share dialog so it does not outlive the visible fragment.
        shareButton.dismissDialog();
    }

    public Calendar today() {
        return Calendar.getInstance();
    }

    public int getPageCount() {
        // Excludes the two placeholder pages.
        return pagerAdapter.getCount() - 2;
    }

    /**
     * Sizes the adapter the same way refreshPages does, but loads no entries and selects no page;
     * it only returns the target position.
     */
    public int ensurePages(Calendar todayVal) {
        Calendar startDateTime = getStartDate();
        long dayInterval = DateUtils.daysBetweenInclusive(startDateTime.getTime(), today().getTime());
        int pageCount = ((int) dayInterval) + 2;
        if (pagerAdapter == null ||
                (pagerAdapter != null && pagerAdapter.getCount() < pageCount)) {
            pagerAdapter = new DiaryPagerAdapter(getChildFragmentManager(), pageCount);
            viewPager.setAdapter(pagerAdapter);
        }
        int targetPos = pagerAdapter.getCount() - 2;
        if (todayVal != null) {
            Calendar startDate = getStartDate();
            // Both dates are cut to midnight before daysBetween, so the hour of day cannot change
            // the day count. todayVal is changed in place.
            startDate.set(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DATE), 0, 0, 0);
            todayVal.set(todayVal.get(Calendar.YEAR), todayVal.get(Calendar.MONTH), todayVal.get(Calendar.DATE), 0, 0, 0);
            startDate.set(Calendar.MILLISECOND, 0);
            todayVal.set(Calendar.MILLISECOND, 0);
            long diff = DateUtils.daysBetween(startDate.getTime(), todayVal.getTime());
            targetPos = (int) diff;
        }
        return targetPos;
    }

    /**
     * Default start is 32 days ago. The oldest record replaces it only if it is at least 30 days
     * earlier still: a record 70 days old gives about 38 days and wins, while one 40 days old
     * gives about 8 and the default stays. The result is cached in baseDate.
     */
    public Calendar getStartDate() {
        // Default start: 32 days before now
        Calendar pastStartDate = Calendar.getInstance();
        pastStartDate.add(Calendar.DATE, -32);

        Calendar startDate = Calendar.getInstance();
        if (baseDate == null) {
            if (records.size() > 0) {
                DiaryEntry firstEntry = records.get(records.size() - 1);
                startDate.setTimeInMillis(firstEntry.getTimestamp());
                long diff = DateUtils.daysBetweenInclusive(startDate.getTime(), pastStartDate.getTime());
                // Keep the default start unless the oldest record is at least 30 days earlier
                if (diff < 30) {
                    startDate.setTimeInMillis(pastStartDate.getTimeInMillis());
                }
            } else {
                startDate.setTimeInMillis(pastStartDate.getTimeInMillis());
            }
            baseDate = Calendar.getInstance();
            baseDate.setTime(startDate.getTime());
        } else {
            // Every call returns a new Calendar copied from baseDate, so callers may change it
            // freely.
            startDate.setTime(baseDate.getTime());
        }
        return startDate;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void navigate(NavTarget action, Object object) {
        // R.string.no never equals R.string.cancel, so a Tab action from here always takes the
        // pop-and-switch path.
        handleAction(action, R.string.no, object);
    }

    private void handleAction(NavTarget action, int options, Object object) {
        switch (action) {
            case Back:
                getFragmentManager().popBackStack();
                break;
            case Tab:
                TabHost tabHost = ((MainActivity) getActivity()).getTabHost();
                if (tabHost != null) {
                    // R.string.cancel switches to the settings tab without popping the back stack.
                    if (options == R.string.cancel) {
                        tabHost.setCurrentTabByTag("TAB_SETTING");
                    } else {
                        // suppressNavigation is true only while the back stack is popped and the
                        // tab tag, taken from object.toString(), is applied.
                        suppressNavigation = true;
                        getFragmentManager().popBackStack();
                        tabHost.setCurrentTabByTag(object.toString());
                        suppressNavigation = false;
                    }
                }
                break;
        }
    }

    /**
     * Returns false for null or for a date more than one day past today; otherwise it selects the
     * day and returns true.
     */
    public boolean selectDate(Calendar jumpDate) {
        if (jumpDate != null) {
            Calendar todayCal = today();
            long jumpDiff = DateUtils.daysBetweenInclusive(todayCal.getTime(), jumpDate.getTime());
            if (((int) jumpDiff) > 1) {
                return false;
            } else {
                // Reset start date of baseDate
                Calendar diaryStartDate = getStartDate();
                long daysDiff = DateUtils.daysBetweenInclusive(diaryStartDate.getTime(), jumpDate.getTime());
                // A date at or before the current start moves baseDate to 30 days before it, so
                // the date lands inside the rebuilt range.
                if (((int) daysDiff) < 1) {
                    baseDate = Calendar.getInstance();
                    baseDate.setTime(jumpDate.getTime());
                    baseDate.add(Calendar.DATE, -30);
                }
                refreshPages(jumpDate);
            }
            return true;
        }
        return false;
    }

    /**
     * Linear search by dayPosition; -1 when no page for that position exists yet.
     */
    private int indexOfPage(int position) {
        int index = -1;
        for (int n = 0; n < pages.size(); n++) {
            DiaryFragment fragment = pages.get(n);
            if (fragment.dayPosition == position) {
                index = n;
                break;
            }
        }
        return index;
    }

    public void refreshPages(Calendar todayVal) {
        // Loading data
        Object demoModeObj = PreferencesUtils.getPreference(getActivity(), "DEMO_MODE", false);
        boolean demoMode = Boolean.valueOf(demoModeObj.toString());
        records = dataStore.getEntriesInRange(demoMode, null, today().getTime());
        // Create data
        Calendar startDateTime = getStartDate();
        long dayInterval = DateUtils.daysBetweenInclusive(startDateTime.getTime(), today().getTime());
        // Example: an inclusive count of 33 days gives 35 pages, with positions 0 and 34 as
        // placeholders and 1 to 33 as days.
        int pageCount = ((int) dayInterval) + 2;
        // The adapter is only replaced when missing or too small, so the page count never shrinks
        // here.
        if (pagerAdapter == null ||
                (pagerAdapter != null && pagerAdapter.getCount() < pageCount)) {
            pagerAdapter = new DiaryPagerAdapter(getChildFragmentManager(), pageCount);
            viewPager.setAdapter(pagerAdapter);
        }
        // count - 2 is the last real page, i.e. today; with 35 pages that is position 33.
        int targetPos = pagerAdapter.getCount() - 2;
        if (todayVal != null) {
            // With a given day, its position is the inclusive day count from the start day.
            long diff = DateUtils.daysBetweenInclusive(getStartDate().getTime(), todayVal.getTime());
            targetPos = (int) diff;
        }
        viewPager.setCurrentItem(targetPos);
    }

    /**
     * Holds a fixed page count; a larger range needs a new adapter.
     */
    private class DiaryPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        private int pageCount;

        public DiaryPagerAdapter(FragmentManager fm, int pageCount) {
            super(fm);
            this.pageCount = pageCount;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frag;
            if (position == getCount() - 1 || position == 0) {
                // First and last pages are empty placeholders
                frag = PlaceholderFragment.newInstance();
            } else {
                // Real pages come from the pages cache when present; new ones are added to it so
                // later getItem calls for the same position reuse them.
                int i = indexOfPage(position);
                if (i == -1) {
                    frag = DiaryFragment.newInstance(position, DiaryPagerFragment.this);
                    pages.add((DiaryFragment) frag);
                } else {
                    frag = pages.get(i);
                }
            }
            return frag;
        }
    }

    /**
     * Giving mainLayout a click listener keeps taps on its blank area from passing through to
     * views beneath.
     */
    private View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //intend to prevent from clicking in the blank area,nothing to do here
        }
    };
}
