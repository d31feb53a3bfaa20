/*
 * Empty fragment with no view, used by the diary pager for its end pages.
 */
package app.ui;

import androidx.fragment.app.Fragment;

public class PlaceholderFragment extends Fragment {
    public static PlaceholderFragment newInstance(){
       return new PlaceholderFragment();
    }
}
