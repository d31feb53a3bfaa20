/*
 * Shows upload progress while UploadRecordService sends records, and turns the service's
 * broadcasts into on-screen text and a final result dialog. onStart registers the receiver and
 * then either shows the last result at once, when the service's last message code is 10 or its
 * text equals the success string, or binds the service and starts the spinning animation; onStop
 * removes the receiver, the animation and the dialog. Binding state is shared through the static
 * UploadRecordService.serviceBound flag. The host activity, cast to UploadCallbacks, gets
 * onUploadComplete when the service connects, onUploadStopped when a result is shown, and
 * returnToMain from the dialog's OK button.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.UploadActivity;
import com.cyrobex.tdlink.hm.UploadRecordService;

import host.UploadCallbacks;
import app.util.UiUtils;

public class UploadRecordFragment extends BaseFragment {
	private UploadRecordService uploadService;
	private BroadcastReceiver uploadReceiver;
	private RelativeLayout rootLayout;
	private ImageView importCircle;
	private TextView processDescription;
	private UploadCallbacks callbacks;

	private View.OnKeyListener keyBlocker = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_HOME)	return false;
			if (keyCode == KeyEvent.KEYCODE_POWER) return false;
			return true;
		}
	};

	private void bindUploadService() {
		// The static flag prevents a second bind while a connection exists, and binding through
		// the application context ties the binding to the application rather than to this
		// fragment's activity.
		if (!UploadRecordService.serviceBound) {
			Intent intent = new Intent(getActivity(), UploadRecordService.class);
			getActivity().getApplicationContext().bindService(intent,
					serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void bindViews(View view) {
		rootLayout = (RelativeLayout) view.findViewById(R.id.root_layout);
		importCircle = (ImageView) view.findViewById(R.id.import_circle);
		processDescription = (TextView) view.findViewById(R.id.process_description);
	}

	private void registerUploadReceiver() {
		uploadReceiver = new UploadStatusReceiver();
		// Registers every action that the receiver's branches check.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.cyrobex.tdlink.hm.UPLOADING");
		filter.addAction("com.cyrobex.tdlink.hm.ONE_RECORD_UPLOAD_DONE");
		filter.addAction("com.cyrobex.tdlink.hm.UPLOAD_DONE");
		filter.addAction("com.cyrobex.tdlink.hm.UPLOAD_FAIL");
		filter.addAction("com.cyrobex.tdlink.hm.NO_RECORD_TO_UPLOAD");
		filter.addAction("com.cyrobex.tdlink.hm.NO_INTERNET");
		filter.addAction("com.cyrobex.tdlink.hm.UPLOAD_PARAMS_ERROR");
		filter.addAction("com.cyrobex.tdlink.hm.UPLOAD_EXCEPTION");
		filter.addAction("com.cyrobex.tdlink.hm.KEEP_SCREEN_ON");
		filter.addAction("com.cyrobex.tdlink.hm.FINISH_UPLOAD");
		filter.addAction("com.cyrobex.tdlink.hm.CONNECT_FAIL");
		
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; each call creates a
		// new receiver, which onStop later unregisters.
		getActivity().registerReceiver(uploadReceiver, filter,
				Context.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Services connection callback.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			UploadRecordService.LocalBinder binder = (UploadRecordService.LocalBinder) service;
			// Records the binding, hands the service this connection and starts the upload thread,
			// then calls the host's onUploadComplete.
			uploadService = binder.getService();
			UploadRecordService.serviceBound = true;
			uploadService.setServiceConnection(this);

			uploadService.startUploadThread();

			callbacks.onUploadComplete();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Losing the service clears both static flags and stops listening for upload
			// broadcasts.
			UploadRecordService.serviceBound = false;
			UploadActivity.uploadComplete = false;
			unregisterUploadReceiver();
		}
	};

	/*
	 * Consumes all key events in this window except Home and Power.
	 */
	private void blockKeys() {
		rootLayout.setOnKeyListener(keyBlocker);
	}

	/**
	 * Initializes UI.
	 */
	private void showInitialState() {
		// Making the root focusable and focused lets its key listener from blockKeys receive key
		// events; the last service message becomes the starting text.
		rootLayout.setFocusableInTouchMode(true);
		rootLayout.requestFocus();

		processDescription.setVisibility(View.VISIBLE);
		processDescription.setText(UploadRecordService.lastMessageText);
	}

	/**
	 * Displays upload results.
	 */
	private void showResultDialog(String message) {
		// Tells the host the upload stopped, stops the spinner and hides the progress text; the
		// dialog uses the tag that onStop dismisses.
		callbacks.onUploadStopped();
		importCircle.clearAnimation();
		processDescription.setVisibility(View.INVISIBLE);
		UploadMessageDialog dialog = UploadMessageDialog.newInstance(message);
		dialog.show(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");	
	}

	private void unbindUploadService() {
		// Unbinds only when the flag is set and this fragment received the service in
		// onServiceConnected; otherwise it does nothing.
		if (UploadRecordService.serviceBound && uploadService != null) {
			getActivity().getApplicationContext().unbindService(serviceConnection);
			UploadRecordService.serviceBound = false;
		}
	}

	private void unregisterUploadReceiver() {
		// The null check makes repeated calls harmless, for example onServiceDisconnected followed
		// by onStop.
		if (uploadReceiver != null) {
			getActivity().unregisterReceiver(uploadReceiver);
			uploadReceiver = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		registerUploadReceiver();

		// A finished upload skips binding: the service is unbound and the stored message is shown
		// as the result; otherwise the service is bound, unless the flag says it already is, and
		// the spinner runs.
		if (UploadRecordService.lastMessageWhat == 10	||
			getString(R.string.upload_message_upload_successful).equals(UploadRecordService.lastMessageText)) {

			unbindUploadService();
			showResultDialog(UploadRecordService.lastMessageText);
		} else {
			bindUploadService();
			Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_selft);
			importCircle.startAnimation(anim);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Removes the result dialog and receiver so neither outlives the visible fragment; the
		// receiver is registered again on start.
		UiUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
		importCircle.clearAnimation();
		unregisterUploadReceiver();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented the
		// callback interface. If not, it throws an exception
		try {
			// The host activity must implement UploadCallbacks; the rethrown exception names the
			// activity.
			callbacks = (UploadCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement " + UploadCallbacks.class.getName());
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.upload_record, container, false);

		// Views must be bound before showInitialState and blockKeys use rootLayout and
		// processDescription.
		bindViews(view);
		showInitialState();
		blockKeys();

		return view;
	}

	/**
	 * Shows uploading results.
	 */
	public static class UploadMessageDialog extends androidx.fragment.app.DialogFragment {
		private String message;
		private UploadCallbacks callbacks;

		/**
		 * The message travels in the arguments bundle so it is still there when the dialog is
		 * recreated.
		 */
		static UploadMessageDialog newInstance(String message) {
			UploadMessageDialog dialog = new UploadMessageDialog();
			Bundle args = new Bundle();
			args.putString("MESSAGE", message);
			dialog.setArguments(args);

			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.data_upload)
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									// OK is the only way out, because both the builder and the
									// fragment turn off cancelling.
									callbacks.returnToMain();
								}
							});
			return builder.create();
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			try {
				callbacks = (UploadCallbacks) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString()
						+ " must implement "
						+ UploadCallbacks.class.getName());
			}
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// onCreate runs before onCreateDialog, so message is set by the time the builder reads
			// it.
			message = getArguments().getString("MESSAGE");
			setCancelable(false);
		}
	} // end of UploadMessageDialog
	
	public class UploadStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Expects every broadcast to carry extras with an UPLOAD_MESSAGE string.
			String message = intent.getExtras().getString("UPLOAD_MESSAGE");

			// Broadcasts are ignored while the fragment is not added, because the handling below
			// touches its views and child fragment manager.
			if (isAdded()) {
				// logout decides whether processDescription stays visible and showPrompt decides
				// whether the result dialog opens; KEEP_SCREEN_ON leaves logout false, so it hides
				// the text.
				boolean logout = false;
				boolean showPrompt = false;

				if (action.equals("com.cyrobex.tdlink.hm.UPLOADING")
				 || action.equals("com.cyrobex.tdlink.hm.ONE_RECORD_UPLOAD_DONE")) {
					logout = true;
					showPrompt = false;
				} 
				else if (action.equals("com.cyrobex.tdlink.hm.UPLOAD_DONE")
					  || action.equals("com.cyrobex.tdlink.hm.UPLOAD_FAIL")) {
					logout = true;
					showPrompt = true;
				} 
				else if (action.equals("com.cyrobex.tdlink.hm.NO_RECORD_TO_UPLOAD")
					  || action.equals("com.cyrobex.tdlink.hm.UPLOAD_PARAMS_ERROR")
					  || action.equals("com.cyrobex.tdlink.hm.UPLOAD_EXCEPTION")
					  || action.equals("com.cyrobex.tdlink.hm.NO_INTERNET")) {
					logout = false;
					showPrompt = true;
				} 
				else if (action.equals("com.cyrobex.tdlink.hm.KEEP_SCREEN_ON")) {
					showPrompt = false;
				} 
				else if (action.equals("com.cyrobex.tdlink.hm.FINISH_UPLOAD")) {
					logout = false;
					showPrompt = false;
					// FINISH_UPLOAD also releases the service binding.
					unbindUploadService();
				} 
				else if (action.equals("com.cyrobex.tdlink.hm.CONNECT_FAIL")) {
					logout = false;
					showPrompt = true;
				}

				// Visibility changes only when it differs; for example UPLOAD_FAIL sets both
				// flags, so the text becomes visible with the new message and the result dialog
				// then opens with that message.
				int visibility = processDescription.getVisibility();
				if (logout) {
					if (visibility != View.VISIBLE) {
						processDescription.setVisibility(View.VISIBLE);
					}
				} else {
					if (visibility != View.INVISIBLE) {
						processDescription.setVisibility(View.INVISIBLE);
					}
				}

				processDescription.setText(message);
				
				// These are final results of uploading, no matter successful
				// or not.
				if (showPrompt) {
					showResultDialog(message);
				}
			}
		}
	} // end of UploadStatusReceiver
} // end of UploadRecordFragment
