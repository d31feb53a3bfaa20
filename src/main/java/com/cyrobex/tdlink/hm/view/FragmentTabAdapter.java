package com.cyrobex.tdlink.hm.view;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Pager adapter that shows each page as a fragment. Fragments are looked up
 * by tag and re-attached, and are detached when their page is destroyed.
 */
public abstract class FragmentTabAdapter extends PageWidthPagerAdapter {
    private final FragmentManager fragmentManager;
    private FragmentTransaction currentTransaction = null;
    private Fragment currentFragment = null;

    /**
     * @param fm the fragment manager used to add and detach the page fragments.
     */
    public FragmentTabAdapter(FragmentManager fm) {
        this.fragmentManager = fm;
    }

    /**
     * Creates a new Fragment to be displayed at a given position.
     *
     * @param position the Fragment slot in the ViewPager.
     * @return the Fragment.
     */
    abstract public Fragment createFragment(int position);

    /**
     * Returns the identifier for the fragment at the given position.
     * This identifier is used to build the tag of the Fragment.
     *
     * <p>This method returns the position as default implementation.</p>
     *
     * @param position the Fragment slot in the ViewPager.
     * @return the unique identifier.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds the fragment tag from the pager's view id and the item id.
     */
    private static String makeTag(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (currentTransaction == null)
            currentTransaction = fragmentManager.beginTransaction();

        Fragment fragment = (Fragment) object;
        currentTransaction.detach(fragment);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (currentTransaction != null) {
            currentTransaction.commitAllowingStateLoss();
            currentTransaction = null;
            fragmentManager.beginTransaction();
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }

        final long itemId = getItemId(position);

        // Do we already have this fragment?
        String name = makeTag(container.getId(), itemId);
        Fragment fragment = fragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            currentTransaction.attach(fragment);
        } else {
            fragment = createFragment(position);
            currentTransaction.add(container.getId(), fragment,
                    makeTag(container.getId(), itemId));
        }

        if (fragment != currentFragment) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }

        return fragment;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != currentFragment) {
            if (currentFragment != null) {
                currentFragment.setMenuVisibility(false);
                currentFragment.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentFragment = fragment;
        }
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }
}
