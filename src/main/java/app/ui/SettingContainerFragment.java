package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.o_2;

import com.cyrobex.tdlink.hm.R;

public class SettingContainerFragment extends Fragment {

	public static final String TAG = SettingContainerFragment.class.getSimpleName();
	
	@Override
	public void i0(Bundle savedInstanceState) {
		super.i0(savedInstanceState);
		SettingFragment settingFragment = SettingFragment.newInstance();
		o_2 ft = r().a();
		ft.d(R.id.fragment_stack, settingFragment, "SettingFragment");
		ft.r(4099);
		ft.i();
	}

	@Override
	public View m0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_stack, container, false);
	}


}
