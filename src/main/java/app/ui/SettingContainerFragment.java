/*
 * Supplies the fragment_stack container that settings screens are stacked in, and adds the main
 * settings screen to it as a child.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cyrobex.tdlink.hm.R;

public class SettingContainerFragment extends Fragment {

	public static final String TAG = SettingContainerFragment.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With saved state present the child fragment manager restores its existing child, so the
		// add is skipped and no second copy appears.
		if (savedInstanceState != null) return;
		SettingFragment settingFragment = SettingFragment.newInstance();
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.add(R.id.fragment_stack, settingFragment, "SettingFragment");
		ft.setTransition(4099);
		ft.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_stack, container, false);
	}


}
