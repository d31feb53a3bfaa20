/*
 * Hosts the FAQ screens in a stack container. On first creation it adds the FAQ home fragment into
 * R.id.fragment_stack under a fixed tag with a fade transition, and onCreateView inflates that
 * container layout.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cyrobex.tdlink.hm.R;

public class FaqHostFragment extends Fragment {
    public static final String TAG = FaqHostFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the child manager restores its existing children, so adding the home
        // fragment again would stack a duplicate.
        if (savedInstanceState != null) return;
        FaqHomeFragment fragment = FaqHomeFragment.newInstance();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_stack, fragment, "FRAGMENT_FAQ_HOME");
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stack, container, false);
        return view;
    }
}
