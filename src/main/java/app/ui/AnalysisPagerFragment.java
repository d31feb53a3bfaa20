/*
 * An abstract fragment that inflates a vertical pager, tracks which page is selected, and drives a
 * controller shared by every instance from the pager's page and scroll events. onCreateView binds
 * the views and attaches the listener, and onStart asks the subclass to build its pages through
 * initPages. The static controller is only driven while it exists and is active. Starting a drag
 * activates an inactive controller. Page selection, and dragging or settling while the controller
 * is active, make it refresh. releaseController releases it and clears the field.
 */
package app.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.controller.DefaultPageController;

import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.view.ViewPagerVertical;

public abstract class AnalysisPagerFragment extends Fragment {

    public com.cyrobex.tdlink.hm.view.ViewPagerVertical pager;
    protected LinearLayout rootLayout;
    /**
     * Mirrors the pager's selected index, which both setCurrentPage and the page listener write,
     * so setCurrentPage can skip a move to the page already shown.
     */
    protected int currentPage = 0;

    /**
     * Shared by all instances; released through {@link #releaseController()}.
     */
    protected static DefaultPageController sharedController;

    /**
     * The field is nulled even when it was already null, so listener callbacks do nothing until a
     * controller is assigned again.
     */
    public static void releaseController() {

        if (null != sharedController) {
            sharedController.release();
        }

        sharedController = null;
    }

    private void bindViews(View rootView) {

        rootLayout = (LinearLayout) rootView.findViewById(R.id.ll_root);
        pager = (com.cyrobex.tdlink.hm.view.ViewPagerVertical) rootView.findViewById(R.id.vp_analysis);
    }

    private void attachPageListener() {
        pager.setOnPageChangeListener(pageListener);
    }

    /**
     * Ignored before onCreateView has bound the pager and for negative indices. Example: with
     * currentPage 2, setCurrentPage(2) returns early, while setCurrentPage(3) moves the pager and
     * records 3.
     */
    public void setCurrentPage(int index) {
        if (pager != null && index >= 0) {
            if (currentPage == index)
                return;
            Log.d("change page", "" + index);
            pager.setCurrentItem(index);
            currentPage = index;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, after onCreateView has bound the pager, so subclasses set up their
        // pages again each time the fragment restarts.
        initPages();
    }

    protected abstract void initPages();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.analysis_pager, container, false);
        bindViews(rootView);
        // Must follow bindViews, because the pager field is null until then.
        attachPageListener();

        return rootView;
    }


    private ViewPagerVertical.PageChangeListener pageListener = new ViewPagerVertical.PageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // let the shared controller follow the selected page
            if (null != sharedController && sharedController.isActive()) {
                // The controller gets the new position before refresh is called. With no
                // controller, or an inactive one, this step is skipped but currentPage is still
                // updated.
                sharedController.selectPage(position);
                sharedController.refresh();
            }

            currentPage = position;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {

            // 1: dragging, 2: settling
            if (1 == state) {
                if (null == sharedController) {
                    return;
                }

                // A drag that begins on an inactive controller only activates it and does not
                // refresh. A later drag or settle then refreshes it.
                if (!sharedController.isActive()) {
                    sharedController.activate();
                    return;
                }
            } else if (2 == state) {
                if (null == sharedController || !sharedController.isActive()) {
                    return;
                }
            } else {
                // Any other state, such as idle, leaves the controller untouched.
                return;
            }

            sharedController.refresh();

        }
    };

}
