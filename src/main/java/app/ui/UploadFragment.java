/*
 * Shows the upload settings screen: the telehealth site picker, the time of the last upload, and a
 * button that opens UploadActivity. onCreateView inflates the layout and passes the site picker to
 * bindSiteButton, which fills it from preferences and attaches three listeners that keep working
 * after the method returns. The first listener handles a pick from the list, the second saves
 * typed text, and the third ends typing. Each site choice goes into preferences through saveSite.
 * onResume rereads LAST_UPLOAD_TIME every time the screen comes back to the front.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.demo.DemoDataManager;
import app.listener.ExtendedTextWatcher;
import app.record.GatewayEntry;
import app.util.DateUtils;
import app.util.DbHelper;
import app.util.PreferencesUtils;

import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.UploadActivity;
import com.cyrobex.tdlink.hm.widget.actionsheet.TeleHealthWheelButton;
import com.cyrobex.tdlink.hm.widget.edittext.AEditText;

import java.util.Date;
import java.util.Locale;

/**
 * Settings → upload: the telehealth site that records go to, the time of the last upload, and the
 * action that starts an upload (UploadActivity).
 */
public class UploadFragment extends Fragment {

	private TeleHealthWheelButton siteButton;
	private TextView lastUploadText;
	private Button uploadButton;

	private View.OnClickListener uploadClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(getActivity(), UploadActivity.class));
		}
	};

	public static UploadFragment newInstance() {
		return new UploadFragment();
	}

	/**
	 * Shows the chosen site on the button and saves a new choice: a listed site gives its address
	 * from the site table, "other" lets the user type the address.
	 */
	static void bindSiteButton(final TeleHealthWheelButton button) {
		final Context context = button.getContext();
		// The TEMP_ name is read first, so a choice that saveSite has stored shows here at once.
		// If it is empty, the button falls back to TELEHEALTH_SITE_NAME, and if both are empty the
		// button stays blank.
		String siteName = PreferencesUtils.getPreference(context, "TEMP_TELEHEALTH_SITE_NAME", "").toString();
		if (siteName.length() == 0) {
			siteName = PreferencesUtils.getPreference(context, "TELEHEALTH_SITE_NAME", "").toString();
		}
		button.setText(siteName);
		button.setValue(siteName);

		button.setOnResultListener(new TeleHealthWheelButton.TeleHealthResultListener() {
			@Override
			public void onOpen(TeleHealthWheelButton b) {
			}

			@Override
			public void onResult(TeleHealthWheelButton b, String value) {
				// the list was closed without a choice
				if (b == null) {
					return;
				}
				// The preference is read back through toString, so Boolean.valueOf gives true only
				// for the text "true", ignoring case.
				boolean demo = Boolean.valueOf(PreferencesUtils.getPreference(context, "DEMO_MODE", false).toString());
				DemoDataManager dataManager = DemoDataManager.getInstance(DbHelper.getInstance(context).getDatabase(), demo);
				// Names are matched exactly, and the first entry with an equal name supplies the
				// address. A value that no entry matches falls through to the "other" branch.
				for (GatewayEntry entry : dataManager.getHospitals(context)) {
					if (entry.getName().equals(value)) {
						b.setText(value);
						b.setValue(value);
						saveSite(context, value, entry.getUrl());
						return;
					}
				}
				// "other": the address is typed into the button
				b.setText("");
				// Making the button focusable is what lets afterTextChanged below save the text
				// the user types.
				b.setFocusable(true);
				b.setFocusableInTouchMode(true);
				b.requestFocus();
			}
		});

		button.setTextWatcherExtendedListener(new ExtendedTextWatcher() {
			@Override
			public void beforeTextChanged(View v, CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(View v, CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(View v, Editable s) {
				// Text is saved only while the button is focusable: the "other" choice turns focus
				// on and the IME back key turns it off.
				if (button.isFocusable()) {
					// Every change saves the trimmed text as both the site name and its address.
					String url = s.toString().trim();
					button.setValue(url);
					saveSite(context, url, url);
				}
			}
		});

		// leaving the typed address: a tap opens the list again
		button.setOnEditTextImeBackListener(new AEditText.ImeBackListener() {
			@Override
			public void onImeBack(AEditText editText, String text) {
				editText.clearFocus();
				editText.setFocusable(false);
				editText.setFocusableInTouchMode(false);
			}
		});
	}

	/**
	 * Writes the name and address to the TEMP_ keys and the address to TELEHEALTH_URL as well.
	 * TELEHEALTH_SITE_NAME is left unchanged.
	 */
	private static void saveSite(Context context, String name, String url) {
		PreferencesUtils.savePreference(context, "TEMP_TELEHEALTH_SITE_NAME", name);
		PreferencesUtils.savePreference(context, "TEMP_TELEHEALTH_URL", url);
		PreferencesUtils.savePreference(context, "TELEHEALTH_URL", url);
	}

	private void showLastUploadTime() {
		// The stored value is epoch milliseconds and must be a Long for this cast to work. The
		// default 0 (no upload yet) shows an empty text.
		long time = (Long) PreferencesUtils.getPreference(getActivity(), "LAST_UPLOAD_TIME", 0L);
		lastUploadText.setText(time > 0
				? DateUtils.formatDateWithTime(getActivity(), Locale.getDefault(), new Date(time), true) : "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.upload_setting, container, false);
		siteButton = (TeleHealthWheelButton) rootView.findViewById(R.id.tw_site);
		lastUploadText = (TextView) rootView.findViewById(R.id.tv_last_upload_time);
		uploadButton = (Button) rootView.findViewById(R.id.btn_upload);

		bindSiteButton(siteButton);
		uploadButton.setOnClickListener(uploadClickListener);
		rootView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back pops the child back stack of the parent fragment that holds this screen.
				getParentFragment().getChildFragmentManager().popBackStack();
			}
		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reading the time here rather than in onCreateView means a time written while another
		// screen was in front shows when the user returns.
		showLastUploadTime();
	}
}
